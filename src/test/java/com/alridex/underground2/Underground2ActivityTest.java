package com.alridex.underground2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.os.vibrator.StepSegment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import documents.FolderProvider;
import releases.ReleasesServer;

/** Each feature through the activity as Android starts it, then the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class Underground2ActivityTest {
    private static final String DOCUMENTS = "com.alridex.underground2.test.documents";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private File releases, shared;
    private ActivityController<Underground2Activity> controller;
    private Underground2Activity activity;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.addExternalDir("primary");
        access(false);
        shared = new File(Environment.getExternalStorageDirectory(), Underground2Activity.SHARED);
        releases = new File(temp.newFolder(), UpdateChecker.REPO);
        server = ReleasesServer.start(0, releases.getParentFile().getParentFile());
        System.setProperty("underground2.api", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("underground2.api");
    }

    /* The helpers: storage access, a fresh start, the app's threads, dialogs and native calls. */

    private void access(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private Underground2Activity start() throws InterruptedException {
        ShadowAlertDialog.reset();
        controller = Robolectric.buildActivity(Underground2Activity.class).setup();
        activity = controller.get();
        finish("UpdateCheck");
        return activity;
    }

    private void resumeAgain() {
        ShadowAlertDialog.reset();
        controller.pause().resume();
    }

    /** Waits for the app's worker threads of that name, then runs what they posted. */
    private static void finish(String thread) throws InterruptedException {
        for (Thread running : Thread.getAllStackTraces().keySet())
            if (running.getName().equals(thread))
                running.join(20_000);
        shadowOf(getMainLooper()).idle();
    }

    /** The dialog showing now, or null. */
    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void opens(String url) {
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    private static List<String> natives() {
        return ShadowLog.getLogsForTag("Underground2Native").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /** A mounted removable volume. */
    private File mountCard() throws IOException {
        File card = temp.newFolder("card");
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("card", card, "Card",
                        UserHandle.getUserHandleForUid(Process.myUid()), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).setIsPrimary(false).setIsEmulated(false).build());
        return card;
    }

    private boolean key(int action, int code, int repeat, int source) {
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat, 0, 7, 0, 0, source));
    }

    private static MotionEvent motion(int action, int source, int buttons, float... axes) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axes.length; i += 2)
            coords.setAxisValue((int) axes[i], axes[i + 1]);
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] { pointer },
                new MotionEvent.PointerCoords[] { coords }, 0, buttons, 1, 1, 3, 0, source, 0);
    }

    /* The features. */

    @Test
    public void startMakesAssetsFolderAndLoadsLibraries() throws Exception {
        start();
        assertTrue(new File(app.getExternalFilesDir(null), "assets").isDirectory());
        assertFalse(Underground2Activity.mBrokenLibraries);
    }

    @Test
    public void looseGamepadKeysReachGameOncePerPress() throws Exception {
        start();
        int pad = InputDevice.SOURCE_GAMEPAD;
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, pad));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, pad));   // a repeat
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, pad);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, pad);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, InputDevice.SOURCE_KEYBOARD);
        assertEquals(Arrays.asList("key 96 down", "key 96 up", "key 21 down"), natives());
    }

    @Test
    public void looseGamepadAxesReachGame() throws Exception {
        start();
        int stick = InputDevice.SOURCE_JOYSTICK;
        assertTrue(activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, stick, 0,
                MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -0.5f, MotionEvent.AXIS_Z, 0.25f,
                MotionEvent.AXIS_RZ, -0.25f, MotionEvent.AXIS_LTRIGGER, 0.25f,
                MotionEvent.AXIS_BRAKE, 0.75f, MotionEvent.AXIS_RTRIGGER, 1,
                MotionEvent.AXIS_GAS, 0.5f, MotionEvent.AXIS_HAT_X, -1, MotionEvent.AXIS_HAT_Y, 1)));
        // Only ACTION_MOVE carries axes; other joystick motion goes on to SDL.
        activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, stick, 0));
        assertEquals(Arrays.asList("axes 0.5 -0.5 0.25 -0.25 0.75 1 -1 1"), natives());
    }

    @Test
    public void focusReleasesLooseInputAndHidesSystemBars() throws Exception {
        start();
        activity.onWindowFocusChanged(false);
        assertEquals(Arrays.asList("release"), natives());
        activity.onWindowFocusChanged(true);
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                bars.getSystemBarsBehavior());
    }

    @Test
    public void capturedMouseReachesSdl() throws Exception {
        start();
        // The surface, inside the layout that is the content view.
        View content = ((ViewGroup) shadowOf(activity).getContentView()).getChildAt(0);
        ReflectionHelpers.callInstanceMethod(content.getViewRootImpl(), "handlePointerCaptureChanged",
                ClassParameter.from(boolean.class, true));
        int mouse = InputDevice.SOURCE_MOUSE_RELATIVE;
        MotionEvent move = motion(MotionEvent.ACTION_MOVE, mouse, 0,
                MotionEvent.AXIS_X, 1, MotionEvent.AXIS_Y, 2);
        move.addBatch(1, 3, 4, 1, 1, 0);
        assertTrue(content.dispatchCapturedPointerEvent(move));
        content.dispatchCapturedPointerEvent(motion(MotionEvent.ACTION_BUTTON_PRESS, mouse,
                MotionEvent.BUTTON_PRIMARY));
        content.dispatchCapturedPointerEvent(motion(MotionEvent.ACTION_BUTTON_RELEASE, mouse, 0));
        content.dispatchCapturedPointerEvent(motion(MotionEvent.ACTION_SCROLL, mouse, 0,
                MotionEvent.AXIS_HSCROLL, 1, MotionEvent.AXIS_VSCROLL, -1));
        assertEquals(Arrays.asList("mouse 0 2 1 2 relative", "mouse 0 2 3 4 relative",
                "mouse 1 0 0 0 relative", "mouse 0 1 0 0 relative", "mouse 0 8 1 -1 absolute"),
                natives());
    }

    @Test
    public void realSizeLocksSensorLandscape() throws Exception {
        start();
        activity.setOrientationBis(1, 720, false, "");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        activity.setOrientationBis(1280, 720, false, "");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                activity.getRequestedOrientation());
    }

    private static float amplitude() {
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class,
                "vibrationEffectSegments");
        return ((StepSegment) segments.get(segments.size() - 1)).getAmplitude();
    }

    @Test
    public void rumbleFollowsLevelAndLifecycle() throws Exception {
        start();
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        vibrator.setHasAmplitudeControl(true);
        assertTrue(activity.hasVibrator());
        activity.vibrate(300);
        assertTrue(vibrator.isVibrating());
        assertEquals(1f, amplitude(), 0);
        activity.vibrate(-5);
        assertFalse(vibrator.isVibrating());
        // A level set while paused waits for resume; pausing stops it again.
        controller.pause();
        activity.vibrate(102);
        assertFalse(vibrator.isVibrating());
        controller.resume();
        assertEquals(0.4f, amplitude(), 0.001);
        controller.pause();
        assertFalse(vibrator.isVibrating());
        controller.resume();
        // Without amplitude control the motor is on at default strength from 64, off below.
        vibrator.setHasAmplitudeControl(false);
        activity.vibrate(64);
        assertEquals(-1f, amplitude(), 0);
        activity.vibrate(63);
        assertFalse(vibrator.isVibrating());
        vibrator.setHasVibrator(false);
        assertFalse(activity.hasVibrator());
    }

    @Test
    public void batteryTemperatureInTenthsOrMinusOne() throws Exception {
        start();
        assertEquals(-1, activity.batteryTemperature());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        assertEquals(312, activity.batteryTemperature());
    }

    @Test
    public void creditsButtonsOpenTheirLinksButNotOverAnotherDialog() throws Exception {
        start();                                    // the storage prompt is up
        activity.showCredits();
        assertEquals(app.getString(R.string.storage_access), title());

        gameInPlace();
        start();
        activity.showCredits();
        assertEquals(app.getString(R.string.credits), title());
        ViewGroup buttons = (ViewGroup) shadowOf(dialog()).getView();
        int[] urls = { R.string.donate_url, R.string.github_url, R.string.youtube_url };
        for (int i = 0; i < urls.length; i++) {
            click(buttons.getChildAt(i + 1));
            opens(app.getString(urls[i]));
        }
    }

    @Test
    public void openDonationOpensDonationLink() throws Exception {
        start().openDonation();
        opens(app.getString(R.string.donate_url));
    }

    @Test
    public void storagePromptAllowAccessOpensAllFilesSettings() throws Exception {
        start();
        assertEquals(app.getString(R.string.storage_access), title());
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void gameSearchPromptsOnlyWhereNoFolderHoldsTheGame() throws Exception {
        access(true);
        start();
        assertEquals(app.getString(R.string.game_files), title());
        assertTrue(shadowOf(dialog()).getMessage().toString()
                .contains("/storage/emulated/0/Underground2"));

        File card = mountCard();
        File[] games = { new File(shared, "default.xbe"), new File(shared, "assets/Game.ISO"),
                new File(app.getExternalFilesDir(null), "assets/default.xbe"),
                new File(card, "Underground2/assets/default.xbe") };
        for (File game : games) {
            write(game, "game");
            start();
            assertNull(game.getPath(), dialog());
            assertTrue(game.delete());
        }
    }

    @Test
    public void cardFolderPathsListMountedRemovableVolumes() throws Exception {
        start();
        assertEquals(0, activity.cardFolderPaths().length);
        File card = mountCard();
        assertEquals(Arrays.asList(new File(card, "Underground2").getPath()),
                Arrays.asList(activity.cardFolderPaths()));
    }

    @Test
    public void crashLogsCopiedToSharedStorageOnlyWithAccess() throws Exception {
        File logs = new File(app.getExternalFilesDir(null), "logs");
        write(new File(logs, "crash.txt"), "crash");
        write(new File(logs, "game.log"), "log");
        File copied = new File(shared, "logs");
        start();
        assertFalse(copied.exists());
        access(true);
        start();
        assertEquals("crash", new String(Files.readAllBytes(new File(copied, "crash.txt").toPath())));
        assertTrue(new File(copied, "game.log").isFile());
    }

    /* Import game: the picker's result, a tree of the stand-in provider, is copied. */

    private Uri tree(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = DOCUMENTS;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(DOCUMENTS, folder.getAbsolutePath());
    }

    /** Import game on the dialog showing, then the picker's answer. */
    private void pick(int result, Uri folder) throws InterruptedException {
        click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(35345, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, result,
                folder == null ? null : new Intent().setData(folder));
        finish("GameImport");
    }

    @Test
    public void importGameCopiesPickedFolderIntoSharedFolder() throws Exception {
        File picked = temp.newFolder("picked");
        write(new File(picked, "default.xbe"), "xbe");
        write(new File(picked, "media/intro.bik"), "bik");
        access(true);
        start();
        pick(Activity.RESULT_OK, tree(picked));
        assertEquals("xbe", new String(Files.readAllBytes(new File(shared, "default.xbe").toPath())));
        assertTrue(new File(shared, "media/intro.bik").isFile());
        resumeAgain();
        assertNull(dialog());
    }

    @Test
    public void importGameEndsOrRetriesOnCancelAndFailure() throws Exception {
        access(true);
        start();
        pick(Activity.RESULT_CANCELED, null);
        resumeAgain();
        assertEquals(app.getString(R.string.game_files), title());
        // A folder that is gone fails the copy, and the prompt comes back at once.
        pick(Activity.RESULT_OK, tree(new File(temp.getRoot(), "gone")));
        assertEquals(app.getString(R.string.game_files), title());
    }

    @Test
    public void importGameWithoutAccessGoesToAppAssets() throws Exception {
        File picked = temp.newFolder("picked");
        write(new File(picked, "default.xbe"), "xbe");
        start();
        assertEquals(app.getString(R.string.storage_access), title());
        pick(Activity.RESULT_OK, tree(picked));
        assertTrue(new File(app.getExternalFilesDir(null), "assets/default.xbe").isFile());
        assertFalse(new File(shared, "default.xbe").exists());
        resumeAgain();
        assertNull(dialog());
    }

    /* Updates, from the releases stand-in. */

    private void release(String tag, String date, String body, String... assets) throws Exception {
        JSONArray files = new JSONArray();
        for (String asset : assets)
            files.put(new JSONObject().put("name", asset)
                    .put("browser_download_url", "https://example.org/" + asset));
        write(new File(releases, tag + ".json"), new JSONObject().put("tag_name", tag)
                .put("name", "Release " + tag).put("published_at", date)
                .put("html_url", "https://example.org/" + tag).put("body", body)
                .put("assets", files).toString());
    }

    private void gameInPlace() throws IOException {
        access(true);
        write(new File(shared, "default.xbe"), "game");
    }

    @Test
    public void quietCheckOffersNewerReleaseOnlyWhenNothingElseShows() throws Exception {
        release("v1.1", "2026-02-01T00:00:00Z", "");
        start();                                    // no access: the storage prompt is up
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(app.getString(R.string.update_available), title());
    }

    @Test
    public void quietCheckShowsNothingForSkippedOlderMissingOrUnreachable() throws Exception {
        gameInPlace();
        release("v1.1", "2026-02-01T00:00:00Z", "");
        UpdateChecker.skip(app, "v1.1");
        start();
        assertNull(dialog());
        release("1.0", "2026-03-01T00:00:00Z", "");
        start();
        assertNull(dialog());
        new File(releases, "1.0.json").delete();
        new File(releases, "v1.1.json").delete();
        start();
        assertNull(dialog());
        server.stop(0);
        start();
        assertNull(dialog());
    }

    @Test
    public void checkForUpdatesReportsEveryOutcome() throws Exception {
        gameInPlace();
        start();
        activity.checkForUpdates();
        activity.checkForUpdates();                 // dropped while the first runs
        assertEquals(app.getString(R.string.checking_updates), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        finish("UpdateCheck");
        assertEquals(app.getString(R.string.no_update), title());
        assertEquals(app.getString(R.string.latest_version, "1.0"),
                shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();

        release("v2.0", "2026-02-01T00:00:00Z", "");
        UpdateChecker.skip(app, "v2.0");
        activity.checkForUpdates();
        finish("UpdateCheck");
        assertEquals(app.getString(R.string.update_available), title());
        dialog().dismiss();

        server.stop(0);
        activity.checkForUpdates();
        finish("UpdateCheck");
        assertEquals(app.getString(R.string.update_check_failed), title());
    }

    @Test
    public void updateDialogTellsChangesAndItsButtonsWork() throws Exception {
        gameInPlace();
        StringBuilder body = new StringBuilder("Intro\n## What's Changed\n");
        for (int i = 1; i <= 12; i++)
            body.append("* Fix ").append(i).append(" by @dev in https://example.org/pull/").append(i).append('\n');
        release("v1.1", "2026-02-01T00:00:00Z", body.append("**Full Changelog**: x").toString(),
                "notes.txt", "game.APK");
        start();
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Release v1.1 is available (installed: 1.0).\n\n"
                + "What's Changed:\n• Fix 1\n• Fix 2\n"));
        assertTrue(message, message.contains("• Fix 10\n• …\n\n"));
        assertFalse(message.contains("Fix 11"));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        opens("https://example.org/game.APK");

        release("v1.2", "2026-03-01T00:00:00Z", "");
        start();
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        opens("https://example.org/v1.2");

        start();
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertNull(dialog());
        start();
        click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        start();
        assertNull(dialog());
    }

    @Test
    public void compareReadsTagsAsNumbers() {
        assertTrue(UpdateChecker.compare("v1.10", "1.9") > 0);
        assertEquals(0, UpdateChecker.compare("1.2", "1.2.0"));
        assertEquals(0, UpdateChecker.compare("v2.1-beta", "2.1"));
        assertEquals(0, UpdateChecker.compare("3rc", "3"));
        assertTrue(UpdateChecker.compare("1.0", "v1.1") < 0);
    }
}
