/*
 * Asks the releases API for the latest release on a background thread, reads its tag, name, page,
 * first .apk asset and a short change list into a Release, and posts the outcome to the main
 * thread. A release counts only when its tag compares newer than the installed version name; for
 * quiet checks, it must also differ from the tag skip stored in preferences. failed is true only
 * when an exception interrupted the check, and a non-200 answer counts as no update. Versions are
 * compared number by number.
 */
package com.alridex.underground2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateChecker {
    /** The public release repository these builds are published from. */
    static final String REPO = "ExampleDev/Underground-2-Android";
    /** The releases API's address comes from this system property at each check. */
    private static final String API = "underground2.api";
    private static final String LATEST = "/repos/" + REPO + "/releases/latest";
    private static final String PREFS = "updates", SKIPPED = "skipped_tag";
    private static final String TAG = "Underground2Update";
    /**
     * Both connecting and each read give up after 8 seconds.
     */
    private static final int TIMEOUT_MS = 8_000;

    /** A newer release. {@link #apk} is null when the release has no .apk asset. */
    static final class Release {
        /**
         * changes is an empty string when the body has no change section.
         */
        String name, tag, changes, page, apk;
    }

    interface Listener {
        void onResult(Release release, boolean failed);
    }

    private UpdateChecker() { }

    /**
     * Looks for a newer release off the main thread and reports on the main thread;
     * failed is true when the check could not be made.
     */
    static void check(Context context, boolean explicit, Listener listener) {
        // Uses the application context, so the thread does not keep the activity alive.
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String installed = installedVersion(app);
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean failed = false;
            Release release = null;
            try {
                Release found = fetch();
                // An explicit check ignores the skipped tag.
                boolean skipped = found != null && !explicit
                        && found.tag.equals(prefs.getString(SKIPPED, null));
                // Only a strictly newer tag counts; an equal tag is no update.
                if (found != null && !skipped && compare(found.tag, installed) > 0) {
                    Log.i(TAG, "update " + found.tag + " over " + installed);
                    release = found;
                }
            } catch (Exception error) {
                // Any exception, including a missing tag_name, reports failed with no release.
                failed = true;
                Log.w(TAG, "no update check: " + error);
            }
            // Copied into final locals so the posted lambda can capture them.
            Release result = release;
            boolean missed = failed;
            handler.post(() -> listener.onResult(result, missed));
        }, "UpdateCheck").start();
    }

    static void skip(Context context, String tag) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(SKIPPED, tag).apply();
    }

    /** The installed version name; "0" when it cannot be read. */
    static String installedVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException unused) {
            return "0";
        }
    }

    /** Null when the server does not answer with HTTP 200. */
    private static Release fetch() throws Exception {
        // When the property is unset, the public API base is used; the release path is added to it
        // either way.
        URL latest = new URL(System.getProperty(API, "https://api.github.com") + LATEST);
        HttpURLConnection connection = (HttpURLConnection) latest.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setRequestProperty("User-Agent", "Underground2-Android");
        try {
            // A non-200 answer, for example when the repository has no release, means no update
            // rather than a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            JSONObject json = new JSONObject(read(connection.getInputStream()));
            Release release = new Release();
            release.tag = json.getString("tag_name");
            // A missing, null or empty name falls back to the tag.
            release.name = json.optString("name", release.tag);
            // isNull catches an explicit JSON null, which optString would not replace with the
            // fallback.
            if (release.name.isEmpty() || json.isNull("name"))
                release.name = release.tag;
            release.page = json.optString("html_url", "https://github.com/" + REPO + "/releases/latest");
            JSONArray assets = json.optJSONArray("assets");
            for (int i = 0; assets != null && i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                // The first asset whose name ends in .apk, ignoring case, is used.
                if (asset.optString("name").toLowerCase().endsWith(".apk")) {
                    release.apk = asset.optString("browser_download_url", null);
                    break;
                }
            }
            release.changes = changes(json.optString("body", ""));
            return release;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws Exception {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] chunk = new byte[8192]; ; ) {
                int read = in.read(chunk);
                // read returns -1 at the end of the stream, which ends the loop.
                if (read <= 0)
                    break;
                out.write(chunk, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The "What's Changed" section, at most ten items. */
    private static String changes(String body) {
        // The section runs from its heading to a Full Changelog line or to the next level-two
        // heading after items have been collected; the heading itself does not end it, because out
        // is still empty then.
        int start = body.indexOf("## What's Changed");
        if (start < 0)
            return "";
        StringBuilder out = new StringBuilder();
        int lines = 0;
        for (String raw : body.substring(start).split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("**Full Changelog**")
                    || line.startsWith("## ") && out.length() > 0)
                break;
            if (line.startsWith("* ") || line.startsWith("- ")) {
                // Drop the trailing " by @who in https://..." or " in https://..."
                String item = line.substring(2)
                        .replaceAll(" by @\\S+ in https://\\S+$", "")
                        .replaceAll(" in https://\\S+$", "");
                // With 12 items, the result is 10 bullets followed by a single ellipsis line.
                if (++lines > 10) {
                    out.append("• …\n");
                    break;
                }
                out.append("• ").append(item).append('\n');
            }
        }
        // trim removes the final newline.
        return out.toString().trim();
    }

    /** Negative when {@code a} is older than {@code b}. Tolerates odd tags. */
    static int compare(String a, String b) {
        // Missing parts count as zero: 1.2 equals 1.2.0, and v1.10 is newer than 1.9.
        int[] x = parts(a), y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int left = i < x.length ? x[i] : 0, right = i < y.length ? y[i] : 0;
            if (left != right)
                return Integer.compare(left, right);
        }
        return 0;
    }

    private static int[] parts(String version) {
        if (version == null)
            return new int[0];
        String value = version.trim();
        if (value.startsWith("v") || value.startsWith("V"))
            value = value.substring(1);
        // Everything from the first hyphen is dropped, so 1.3-beta compares equal to 1.3.
        int suffix = value.indexOf('-');
        String[] pieces = (suffix >= 0 ? value.substring(0, suffix) : value).split("\\.");
        int[] result = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            try {
                // Everything from the first non-digit is removed, so 3rc1 becomes 3; a piece with
                // no leading digit becomes empty and is read as 0.
                result[i] = Integer.parseInt(pieces[i].replaceAll("\\D.*", ""));
            } catch (NumberFormatException ignored) {
                result[i] = 0;
            }
        }
        return result;
    }
}
