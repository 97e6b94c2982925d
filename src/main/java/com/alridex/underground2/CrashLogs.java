package com.alridex.underground2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies the game's crash logs where a file manager can find them. */
final class CrashLogs {
    private static final String TAG = "Underground2Logs";

    private CrashLogs() { }

    /**
     * Copies each file of source into target, made as needed, replacing an older copy. A missing or
     * empty source does nothing.
     */
    static void save(Context context, File target, File source) {
        File[] logs = source.listFiles(File::isFile);
        if (logs == null || logs.length == 0)
            return;
        // mkdirs returns false for a folder that already exists, which is fine here.
        //noinspection ResultOfMethodCallIgnored
        target.mkdirs();
        for (File log : logs) {
            try {
                Files.copy(log.toPath(), new File(target, log.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException error) {
                Log.w(TAG, "cannot copy " + log + ": " + error);
            }
        }
    }
}
