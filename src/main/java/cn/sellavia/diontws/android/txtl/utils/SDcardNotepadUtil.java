/*
 * Appends one time-stamped line per call to a named file in the app-specific external "log"
 * folder, and skips the write when that folder is unavailable.
 */
package cn.sellavia.diontws.android.txtl.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.sellavia.diontws.android.txtl.lib.AppGlobalUtil;

/**
 * Appends log lines to a file in the app's external files folder "log".
 */
public class SDcardNotepadUtil {
    public static synchronized void write(String fileName, String content) {
        File dir = AppGlobalUtil.getApplication().getExternalFilesDir("log");
        // getExternalFilesDir gives null when shared storage is unavailable.
        if (dir == null) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + content + "\n";
        // The true flag opens the file for append; synchronized keeps lines from concurrent
        // callers whole.
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only printed, and the caller is not told.
            e.printStackTrace();
        }
    }
}
