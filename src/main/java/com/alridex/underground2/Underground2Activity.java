/*
 * Runs the native game through SDL and adds the Android side around it: gamepad events from
 * devices SDL does not open as joysticks, and events from pointer capture, are sent to native
 * code, and the game's rumble level becomes vibration. On each resume it reapplies the held
 * vibration level, looks for the game files in app storage, the shared folder and removable
 * volumes, copies crash logs, and shows any pending update. The dialog field tracks the one dialog
 * on screen; askForGame, tellOfUpdate, showCredits and the update-check result hold back while it
 * is showing. Importing starts with GameImporter.pick, and onActivityResult hands the chosen
 * folder to GameImporter.copy.
 */
package com.alridex.underground2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;

public class Underground2Activity extends SDLActivity {
    /**
     * Folder name used at the root of shared storage and of each removable volume; cardFolders is
     * static and package-visible, so other classes can use the same name.
     */
    static final String SHARED = "Underground2";
    /**
     * Request code for the read and write permission prompt on API levels below 30.
     */
    private static final int STORAGE_REQUEST = 17004;
    /**
     * From API 30, storage access means the all-files grant and removable volumes come from
     * StorageManager; below 30 it means the two runtime permissions, and volumes come from
     * getExternalFilesDirs.
     */
    private static final boolean ALL_FILES_ACCESS = Build.VERSION.SDK_INT >= 30;
    private final GameImporter importer = new GameImporter(this);
    /**
     * importing is true from a pick that started until the copy ends or the pick is cancelled, and
     * it holds back game and update dialogs. storageAsked records that the permission prompt has
     * been shown, so a later tap can go to the settings page instead.
     */
    private boolean importing, storageAsked;
    /** Requested vibration intensity, 0 to 255 (from the game's controller rumble). */
    private int vibration;
    /** True between onResume and onPause: an open-ended effect only lives there. */
    private volatile boolean resumed;
    private AlertDialog dialog;
    /**
     * Release waiting to be shown; tellOfUpdate clears it when it shows the dialog, so each found
     * release is offered once.
     */
    private UpdateChecker.Release update;
    /**
     * Stops a second manual check while one is running; it is read and written only on the UI
     * thread.
     */
    private boolean checking;
    /** One-shot vibration longer than any stall, replaced and stopped as intensities change. */
    private static final long VIBRATION_MS = 30_000;

    /**
     * SDL loads these libraries in array order, so SDL3 is listed before the game's library.
     */
    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Either view may be null, hence the check; a captured pointer's events on either view go
        // to onCapturedPointer.
        for (View view : new View[] { mSurface, mLayout } ) {
            if (view != null)
                view.setOnCapturedPointerListener(Underground2Activity::onCapturedPointer);
        }

        /* Make sure the app-specific assets folder exists. */
        File appFiles = getExternalFilesDir(null);
        // mkdirs returns false when the folder already exists, which is fine here.
        if (appFiles != null) //noinspection ResultOfMethodCallIgnored
            new File(appFiles, "assets").mkdirs();

        /* Looking for a release is quiet: no dialog when there is no update. */
        UpdateChecker.check(this, false, (release, failed) -> {
            // A failed or empty quiet check shows nothing at startup.
            if (release == null)
                return;
            // Stored first so tellOfUpdate can wait until the activity is resumed and no other
            // dialog is open.
            update = release;
            tellOfUpdate();
        });
    }

    /* Gamepad input from devices SDL does not handle as joysticks goes straight to the game.
       Broken native libraries fall through to SDL's own handlers. */

    private static boolean loose(InputEvent event, int mask) {
        // True only when the native libraries loaded, the event's source matches the mask, and SDL
        // has not opened the device as a joystick; in every other case SDL's own handling applies.
        return !mBrokenLibraries && (event.getSource() & mask) != 0
                && !SDLControllerManager.isDeviceSDLJoystick(event.getDeviceId());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The D-pad key codes from UP to RIGHT form one consecutive range, so the two comparisons
        // cover all four directions.
        if ((KeyEvent.isGamepadButton(event.getKeyCode())
                || event.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP
                && event.getKeyCode() <= KeyEvent.KEYCODE_DPAD_RIGHT)
                && loose(event, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) {
            // Auto-repeated downs are consumed but not sent, so native code gets one event per
            // press and one per release.
            if (event.getRepeatCount() == 0)
                nativeLooseKey(event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only ACTION_MOVE carries joystick axis changes; other joystick actions go to SDL.
        if (loose(event, InputDevice.SOURCE_JOYSTICK)
                && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Each trigger sends the larger of two axes because a controller may report it on
            // either one; for example, LTRIGGER 0 and BRAKE 0.7 send 0.7 as the left trigger.
            nativeLooseAxes(event.getAxisValue(MotionEvent.AXIS_X),
                    event.getAxisValue(MotionEvent.AXIS_Y),
                    event.getAxisValue(MotionEvent.AXIS_Z),
                    event.getAxisValue(MotionEvent.AXIS_RZ),
                    Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                            event.getAxisValue(MotionEvent.AXIS_BRAKE)),
                    Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                            event.getAxisValue(MotionEvent.AXIS_GAS)),
                    event.getAxisValue(MotionEvent.AXIS_HAT_X),
                    event.getAxisValue(MotionEvent.AXIS_HAT_Y));
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    private static native void nativeLooseKey(int keyCode, boolean down);
    private static native void nativeLooseAxes(float leftX, float leftY, float rightX,
            float rightY, float leftTrigger, float rightTrigger, float hatX, float hatY);
    /**
     * Called when the window loses focus.
     */
    private static native void nativeLooseRelease();

    /**
     * Under pointer capture, X and Y are relative movements, so moves are sent with the relative
     * flag set; scroll sends its two scroll axes with the flag cleared.
     */
    private static boolean onCapturedPointer(View view, MotionEvent event)
    {
        final int action = event.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_SCROLL:
            onNativeMouse(0, action, event.getAxisValue(MotionEvent.AXIS_HSCROLL), event.getAxisValue(MotionEvent.AXIS_VSCROLL), false);
            return true;

        case MotionEvent.ACTION_HOVER_MOVE:
        case MotionEvent.ACTION_MOVE:
            // Batched samples go out oldest first, before the current one, so no part of the
            // movement is lost.
            for (int i = 0; i < event.getHistorySize(); i++) {
                onNativeMouse(0, MotionEvent.ACTION_MOVE, event.getHistoricalX(i), event.getHistoricalY(i), true);
            }
            onNativeMouse(0, MotionEvent.ACTION_MOVE, event.getX(), event.getY(), true);
            return true;

        case MotionEvent.ACTION_BUTTON_PRESS:
            // Press and release send the whole button state with zero coordinates.
            onNativeMouse(event.getButtonState(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, true);
            return true;

        case MotionEvent.ACTION_BUTTON_RELEASE:
            onNativeMouse(event.getButtonState(), MotionEvent.ACTION_UP, 0.0f, 0.0f, true);
            return true;

        // Every other captured action is consumed so it does not reach the default handlers.
        default:
            return true;
        }
    }

    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // hint and resizable are not used; any size above 1×1 locks the screen to landscape, which
        // the sensor can turn either way.
        if (w > 1 && h > 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /* Rumble requested by the game. */

    public void vibrate(int level) {
        synchronized (this) {
            // Clamped under the lock that applyVibration takes; for example, 300 becomes 255 and
            // -5 becomes 0.
            vibration = Math.max(0, Math.min(255, level));
        }
        // While paused, the level is only stored; onResume applies it.
        if (resumed)
            applyVibration();
    }

    public boolean hasVibrator() { return vibrator() != null; }

    private Vibrator vibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Returns null when there is no service or no vibrator, so callers check a single value.
        return vibrator != null && vibrator.hasVibrator() ? vibrator : null;
    }

    private synchronized void applyVibration() {
        Vibrator vibrator = vibrator();
        if (vibrator == null)
            return;
        int amplitude = vibration;
        // Without amplitude control, levels below 64 turn vibration off and levels of 64 or more
        // use the default strength; for example, 100 becomes DEFAULT_AMPLITUDE and 40 cancels.
        if (!vibrator.hasAmplitudeControl())
            amplitude = amplitude >= 64 ? VibrationEffect.DEFAULT_AMPLITUDE : 0;
        // Zero cancels instead of building an effect, because createOneShot rejects an amplitude
        // of 0.
        if (amplitude == 0) {
            vibrator.cancel();
            return;
        }
        /* A game effect, not a notification or a tap. */
        AudioAttributes game = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build();
        // Each call replaces the running effect, so one long shot stands in for continuous rumble
        // until the next level or onPause ends it.
        vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, amplitude), game);
    }

    /** Checks for an update on request and always reports the outcome. */
    public void checkForUpdates() {
        // Posted to the UI thread, so checking, dialog and update are touched only there.
        runOnUiThread(() -> {
            if (checking)
                return;
            checking = true;
            Toast.makeText(this, R.string.checking_updates, Toast.LENGTH_SHORT).show();
            // explicit is true, so a version the user skipped is still reported.
            UpdateChecker.check(this, true, (release, failed) -> {
                checking = false;
                // A found release still goes through tellOfUpdate, which waits while the activity
                // is paused or another dialog is open.
                if (release != null) {
                    update = release;
                    tellOfUpdate();
                    return;
                }
                // The no-update or failure notice is dropped if another dialog is showing or the
                // activity is closing.
                if (isFinishing() || dialog != null && dialog.isShowing())
                    return;
                String message = failed ? getString(R.string.update_unreachable)
                        : getString(R.string.latest_version,
                                UpdateChecker.installedVersion(this));
                dialog = new AlertDialog.Builder(this)
                        .setTitle(failed ? R.string.update_check_failed : R.string.no_update)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            });
        });
    }


    public void showCredits() {
        runOnUiThread(() -> {
            // Credits are not shown over an open dialog.
            if (isFinishing() || dialog != null && dialog.isShowing())
                return;

            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(16, 16, 16, 16);

            TextView credits = new TextView(this);
            credits.setText(getString(R.string.port_credit));
            credits.setTextSize(18);
            credits.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            textParams.setMargins(0, 0, 0, 24);
            container.addView(credits, textParams);

            Button btnDonate = new Button(this);
            btnDonate.setText(R.string.donate);
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            btnParams.setMargins(0, 0, 0, 8);
            // Each button goes through open, which does nothing when no app can handle the link.
            btnDonate.setOnClickListener(v ->
                open(getString(R.string.donate_url))
            );
            container.addView(btnDonate, btnParams);

            Button btnGithub = new Button(this);
            btnGithub.setText(R.string.github);
            LinearLayout.LayoutParams gitParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            gitParams.setMargins(0, 0, 0, 8);
            btnGithub.setOnClickListener(v ->
                open(getString(R.string.github_url))
            );
            container.addView(btnGithub, gitParams);

            Button btnYoutube = new Button(this);
            btnYoutube.setText(R.string.youtube);
            LinearLayout.LayoutParams ytParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            btnYoutube.setOnClickListener(v ->
                open(getString(R.string.youtube_url))
            );
            container.addView(btnYoutube, ytParams);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.credits)
                    .setView(container)
                    .setPositiveButton(R.string.close, null)
                    .show();
        });
    }

    public void openDonation() {
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            // Unlike showCredits, this does not check for an open dialog.
            open(getString(R.string.donate_url));
        });
    }

    /** Battery temperature in tenths of a degree Celsius, or -1 when unknown. */
    public int batteryTemperature() {
        // Registering a null receiver only returns the last sticky battery broadcast, so nothing
        // needs unregistering; for example, 312 means 31.2 °C.
        Intent battery = registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null ? battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) : -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before applyVibration so that a later vibrate call also applies its level at once.
        resumed = true;
        applyVibration();                 // a held level wakes with the game
        // askForGame runs before tellOfUpdate, so a dialog about the game files takes priority and
        // the update waits until that dialog is dismissed.
        askForGame();
        saveCrashLogs();
        tellOfUpdate();
    }

    /** Copies the game's crash logs into the logs folder beside the game in shared storage. */
    private void saveCrashLogs() {
        // Copying needs access to shared storage.
        if (!hasStorageAccess())
            return;

        // Falls back to internal storage when external app storage is unavailable.
        File folder = getExternalFilesDir(null);
        if (folder == null)
            folder = getFilesDir();

        File source = new File(folder, "logs");

        File target = new File(
                new File(Environment.getExternalStorageDirectory(), SHARED),
                "logs"
        );

        CrashLogs.save(this, target, source);
    }

    @Override
    protected void onPause() {
        // Cleared first, so a vibrate call that arrives during the pause only stores its level.
        resumed = false;
        Vibrator vibrator = vibrator();   // an open-ended effect must not outlive us
        if (vibrator != null)
            vibrator.cancel();
        super.onPause();
    }

    /* Immersive while the game is in charge. */

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Regaining focus hides the bars again, because the system may have shown them; losing
        // focus calls the native release, unless the libraries failed to load.
        if (focused)
            hideSystemBars();
        else if (!mBrokenLibraries)
            nativeLooseRelease();
    }

    @SuppressWarnings("deprecation")
    private void hideSystemBars() {
        // Below API 30 the legacy flags are used; the sticky immersive flag makes swiped-in bars
        // hide again by themselves.
        if (Build.VERSION.SDK_INT < 30) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            return;
        }
        WindowInsetsController controller = getWindow().getInsetsController();
        // getInsetsController can return null, for example before the window is attached.
        if (controller == null)
            return;
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /* Keep the game where a file manager can find it. */

    private boolean hasStorageAccess() {
        // API 30 and later need only the all-files grant; earlier versions need both the read and
        // the write permission.
        return ALL_FILES_ACCESS ? Environment.isExternalStorageManager()
                : checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void askForGame() {
        // Only one dialog at a time, and none while an import runs.
        if (importing || dialog != null && dialog.isShowing())
            return;
        File appFiles = getExternalFilesDir(null);
        // App-specific storage needs no permission, so it is checked first.
        if (appFiles != null && hasGame(new File(appFiles, "assets")))
            return; // Already installed in app-specific storage.
        // Without storage access it asks for access instead of looking further for the game.
        if (!hasStorageAccess()) {
            // The access dialog also offers import, which copies into app storage when access is
            // not granted.
            askAllFilesAccess();
            return;
        }

        File folder = new File(Environment.getExternalStorageDirectory(), SHARED);
        // Created so the user can find the folder in a file manager; the result is ignored.
        folder.mkdirs();
        // The game may sit directly in the folder or in its assets subfolder.
        if (hasGame(folder) || hasGame(new File(folder, "assets")))
            return;
        /* Then the same folder on removable storage. */
        for (File card : cardFolders())
            if (hasGame(card) || hasGame(new File(card, "assets")))
                return;
        // Reached only when no location held the game.
        tellWhereTheGameGoes();
    }

    /** Game folders on every mounted removable volume. */
    private List<File> cardFolders() {
        return cardFolders(this);
    }

    static List<File> cardFolders(Context context) {
        List<File> folders = new ArrayList<>();
        if (!ALL_FILES_ACCESS) {
            /* Index 0 is primary storage; the others lie on removable volumes. */
            File[] appFolders = context.getExternalFilesDirs(null);
            // Starts at 1 to skip index 0, the primary volume.
            for (int i = 1; i < appFolders.length; i++) {
                File folder = appFolders[i];
                /* Four levels above .../Android/data/<package>/files is the volume root. */
                for (int depth = 0; folder != null && depth < 4; depth++)
                    folder = folder.getParentFile();
                // A missing parent leaves folder null, and that volume is skipped.
                if (folder != null)
                    folders.add(new File(folder, SHARED));
            }
            return folders;
        }
        // StorageVolume.getDirectory exists only from API 30, which this branch requires.
        StorageManager manager = context.getSystemService(StorageManager.class);
        if (manager == null)
            return folders;
        for (StorageVolume volume : manager.getStorageVolumes()) {
            File root = volume.getDirectory();
            // Only mounted, non-primary volumes that have a directory are kept.
            if (!volume.isPrimary() && root != null
                    && Environment.MEDIA_MOUNTED.equals(volume.getState()))
                folders.add(new File(root, SHARED));
        }
        return folders;
    }

    /**
     * Same folders and order as cardFolders, as path strings.
     */
    public String[] cardFolderPaths() {
        List<File> folders = cardFolders();
        String[] paths = new String[folders.size()];
        for (int i = 0; i < paths.length; i++)
            paths[i] = folders.get(i).getPath();
        return paths;
    }

    private void tellOfUpdate() {
        // When held back, update stays stored, and a later call shows it: onResume, the dismissal
        // of a game dialog, or the end of an import.
        if (update == null || importing || !resumed || isFinishing()
                || dialog != null && dialog.isShowing())
            return;
        UpdateChecker.Release release = update;
        update = null;                  // ask once; dismissing drops it entirely

        // An empty version leaves out the installed-version sentence.
        String installed = "";
        try { installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) { /* Unknown current version is acceptable. */ }

        // Built as: the available sentence, the installed part if known, a period, then the change
        // list if there is one, then the install note.
        StringBuilder message = new StringBuilder(getString(R.string.update_is_available, release.name));
        if (!installed.isEmpty())
            message.append(' ').append(getString(R.string.update_installed, installed));
        message.append('.');
        if (!release.changes.isEmpty())
            message.append("\n\n").append(getString(R.string.update_whats_new))
                    .append('\n').append(release.changes);
        message.append("\n\n").append(getString(R.string.update_install_over));

        // Download opens the APK link when the release has one, and otherwise the release page.
        // Skip stores the tag, so quiet checks ignore it. Later just closes the dialog, and since
        // update is already cleared, the release comes back only after a new check.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_available)
                .setMessage(message)
                .setPositiveButton(R.string.download, (dialog, which) ->
                        open(release.apk != null ? release.apk : release.page))
                .setNeutralButton(R.string.skip_version, (dialog, which) ->
                        UpdateChecker.skip(this, release.tag))
                .setNegativeButton(R.string.later, null)
                .show();
    }

    private void open(String url) {
        try {
            // A missing handler is ignored, so the tap has no effect.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** A folder holds the game if it has default.xbe or any .iso image. */
    private static boolean hasGame(File folder) {
        // default.xbe is a quick check; listFiles returns null when the folder is missing or
        // unreadable.
        if (new File(folder, "default.xbe").exists())
            return true;
        File[] files = folder.listFiles();
        if (files == null)
            return false;
        for (File file : files) {
            // The match ignores case, so GAME.ISO counts.
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(".iso"))
                return true;
        }
        return false;
    }

    private void askAllFilesAccess() {
        // The dialog cannot be cancelled, so the user must press a button. Its dismissal then
        // shows any pending update.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.storage_access)
                .setMessage(getString(R.string.storage_text,
                        "/storage/emulated/0/Underground2",
                        getString(ALL_FILES_ACCESS ? R.string.storage_all_files
                                : R.string.storage_permission)))
                .setCancelable(false)
                .setPositiveButton(R.string.allow_access, (dialog, which) ->
                        openAccessSettings())
                .setNeutralButton(R.string.import_game, (dialog, which) -> startImport())
                .setOnDismissListener(dialog -> tellOfUpdate())
                .show();
    }

    private void tellWhereTheGameGoes() {
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.game_files)
                .setMessage(getString(R.string.game_files_text,
                        "/storage/emulated/0/Underground2"))
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.import_game, (dialog, which) -> startImport())
                .setOnDismissListener(dialog -> tellOfUpdate())
                .show();
    }

    private void startImport() {
        // importing is set only if the picker started, so a failed pick leaves dialogs free to
        // show.
        importing = importer.pick();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int request, int result, Intent data) {
        // Other request codes belong to SDL.
        if (request != GameImporter.PICK_REQUEST) {
            super.onActivityResult(request, result, data);
            return;
        }
        // A cancelled pick or empty result clears importing and does nothing else.
        Uri folder = result == RESULT_OK && data != null ? data.getData() : null;
        if (folder == null) {
            importing = false;
            return;
        }
        boolean shared = hasStorageAccess();
        // The destination is the shared folder when access exists, and otherwise app assets;
        // askForGame searches both.
        File destination = shared
                ? new File(Environment.getExternalStorageDirectory(), SHARED)
                : new File(getExternalFilesDir(null), "assets");
        // If the copy fails, the game prompt is shown again, and then any pending update gets its
        // turn.
        importer.copy(folder, destination, ok -> {
            importing = false;
            if (!ok)
                askForGame();
            tellOfUpdate();
        });
    }

    private void openAccessSettings() {
        if (!ALL_FILES_ACCESS) {
            // If the user has already been asked and no rationale is due, the system will not show
            // the prompt again, so the app settings page opens instead.
            if (storageAsked && !shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } else {
                storageAsked = true;
                requestPermissions(new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, STORAGE_REQUEST);
            }
            return;
        }
        // Tries the app's own all-files page first, then the general all-files list, then the app
        // details page.
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException ignored) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (ActivityNotFoundException nestedIgnored) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            }
        }
    }
}
