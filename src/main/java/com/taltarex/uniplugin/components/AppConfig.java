/*
 * Centralises storage locations and fixed strings. Each directory helper prefers the app-specific
 * external files or cache directory and falls back to internal storage when the external call
 * returns null. The constants hold path fragments, a notification channel id and name, and the
 * suffix for a provider authority string.
 */
package com.taltarex.uniplugin.components;

import android.content.Context;

import java.io.File;

public class AppConfig {

    public static final String TEMP = "/tmp";

    public static final String DATA_CACHE = "/data";

    public static final String TEMP_PIC = TEMP + File.separator + "pics";

    public static final String FILE_PROVIDER_PATH = ".wclPlugin.fileProvider";


    /**
     * One mebibyte: 1024 * 1024 = 1048576 bytes.
     */
    public static final long DEFAULT_LOG_FILE_SIZE = 1024 * 1024;

    public static final String CHANNEL_FOREGROUND_SERVICE_ID ="FOREGROUND_SERVICE_ID";

    public static final String CHANNEL_FOREGROUND_SERVICE_NAME ="FOREGROUND_SERVICE";


    /**
     * Resolves TEMP under the public files dir, giving <filesDir>/tmp; if building the path
     * throws, it returns the files dir itself, or null if that step had not completed.
     */
    public static File getTmpFile(Context context) {
        File file = null;
        try {
            file = new File(getPublicFileDir(context));
            return new File(file, TEMP);
        } catch (Exception ex) {
        }
        return file;
    }

    public static File getCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }


    public static File getAccountCacheDir(Context context) {
        File file =null;
        try {
            File cacheDir = getCacheDir(context);
            file = new File(cacheDir, DATA_CACHE);
            // mkdir creates one level only and its result is ignored, so an already existing
            // directory is fine.
            file.mkdir();
        } catch (Exception e) {
        }
        return file;
    }

    public static File getAudioRecordFile(Context context) {
        return new File(getFileDir(context), "audioRecord");

    }

    public static String getPublicFileDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            return dir.getAbsolutePath();
        }

        return context.getFilesDir().getAbsolutePath();
    }

    public static String getTmpPicDir(Context context) {
        String dir = getFileDir(context);
        // TEMP_PIC is "/tmp/pics", so the result is <filesDir>/tmp/pics; mkdirs creates every
        // missing level.
        File fileDir = new File(dir, TEMP_PIC);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return fileDir.getAbsolutePath();
    }

    public static String getFileDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            return dir.getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getFileProviderStr(Context context) {
        // Appends the suffix to the package name, e.g. com.example.app becomes
        // com.example.app.wclPlugin.fileProvider.
        return String.format("%s%s", context.getPackageName(), FILE_PROVIDER_PATH);
    }

}
