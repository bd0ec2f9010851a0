/*
 * Provides file helpers: UTF-8 text writes that can append to a size-capped file with one .bak
 * rollover, a stream copy into a file, name parsing, and size and media-duration lookups that
 * return 0 instead of throwing. Every text write funnels into the synchronized six-argument
 * saveToFile. Because of that, the size check, the rollover and the write of one call are never
 * interleaved with another write made through this class.
 */
package com.taltarex.uniplugin.utils;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 覆盖写入文本
     */
    public static boolean saveToFile(String content, File file) {
        // With append false, the size cap and the backup option never come into play.
        return saveToFile(content, file, false, 0, false, false);
    }

    /**
     * 写入文本
     *
     * @param append  是否追加
     * @param maxSize 文件大小上限(字节)，追加前已达上限时重新开始写，0 为不限
     * @param newLine 内容后是否换行
     * @param backup  达到上限时是否把旧文件保留为 .bak
     */
    public static synchronized boolean saveToFile(String content, File file, boolean append, long maxSize,
                                                  boolean newLine, boolean backup) {
        if (content == null || file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The cap is checked only before writing, so a file can exceed maxSize by one entry. For
        // example, with maxSize 1000, a 990-byte file still takes a 50-byte append and reaches
        // 1040. Only the next append starts over.
        if (append && maxSize > 0 && file.length() >= maxSize) {
            File bak = new File(file.getPath() + ".bak");
            // The previous .bak is removed first, so at most one backup is kept. When backup is
            // off or the rename fails, the full file is deleted and the write starts a new one.
            bak.delete();
            if (!backup || !file.renameTo(bak)) {
                file.delete();
            }
        }
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            if (newLine) {
                out.write('\n');
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 追加文本到 path
     */
    public static boolean appendToFile(String content, String path, long maxSize, boolean newLine, boolean backup) {
        return saveToFile(content, new File(path), true, maxSize, newLine, backup);
    }

    /**
     * 保存流到文件，流由调用方关闭
     */
    public static boolean saveToFile(InputStream in, File file) throws IOException {
        // Unlike the text overloads, a null file throws here and write errors propagate as
        // IOException. True is returned only after the whole stream has been copied.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
        return true;
    }

    /**
     * 扩展名(不含点)，如 "/a/b.mp4" 为 "mp4"；没有扩展名为 ""
     */
    public static String getExtensionName(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        // A dot inside a directory name gives no extension, and so does a dot at the very end:
        // "/a.b/c" and "x." both return "".
        if (dot < 0 || dot < filename.lastIndexOf('/') || dot == filename.length() - 1) {
            return "";
        }
        return filename.substring(dot + 1);
    }

    /**
     * 不含目录与扩展名的文件名，如 "/a/p_12.aac" 为 "p_12"
     */
    public static String getFileNameNoEx(String filename) {
        if (filename == null) {
            return "";
        }
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A dot at index 0 counts as part of the name, so ".nomedia" stays ".nomedia". Only '/' is
        // treated as a separator.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static long getFileSize(File file) {
        // Directories, missing files and null all count as 0 bytes.
        return file != null && file.isFile() ? file.length() : 0;
    }

    public static long getFileSize(String path) {
        return path == null ? 0 : getFileSize(new File(path));
    }

    /**
     * 媒体文件时长(毫秒)，读不到为 0
     */
    public static long getMediaFileDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A null file, an unreadable source or a non-numeric duration all throw
            // RuntimeExceptions here. The catch below turns each of them into 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // Errors while releasing are swallowed, so they never replace the value already
            // returned.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
