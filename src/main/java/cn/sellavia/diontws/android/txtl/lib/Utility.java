/*
 * Static helpers for copying an asset to the cache directory to get a file path, truncating float
 * arrays to ints, and formatting with the default locale.
 */
package cn.sellavia.diontws.android.txtl.lib;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Utility {
    /**
     * 将assets下文件复制到缓存目录，返回其路径
     */
    public static String getAssetsCacheFile(String fileName) {

        Context context = AppGlobalUtil.getApplication();
        // The copy overwrites any earlier file of the same name on each call.
        File cacheFile = new File(context.getCacheDir(), fileName);

        try {

            InputStream inputStream = context.getAssets().open(fileName);

            try {

                FileOutputStream outputStream = new FileOutputStream(cacheFile);

                try {

                    byte[] buf = new byte[1024];

                    int len;

                    while ((len = inputStream.read(buf)) > 0) {

                        outputStream.write(buf, 0, len);

                    }

                } finally {

                    outputStream.close();

                }

            } finally {

                inputStream.close();

            }

        } catch (IOException e) {

            // On an I/O failure the trace is printed and the path is still returned, whether or
            // not the file was written.
            e.printStackTrace();

        }

        return cacheFile.getAbsolutePath();
    }

    public static int[] floatArr2IntArr(float[] fArr) {
        int[] iArr = new int[fArr.length];
        for (int i = 0; i < fArr.length; i++) {
            // Truncates toward zero: 35.9 becomes 35 and -2.7 becomes -2.
            iArr[i] = (int) fArr[i];
        }
        return iArr;
    }

  public static String myFormat(String format, Object... args) {
    return String.format(Locale.getDefault(), format, args);
  }
}
