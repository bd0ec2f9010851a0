/*
 * Compresses a bitmap to JPEG at quality 100 and returns the bytes as Base64 on one line, with no
 * line breaks. It can also recycle the bitmap.
 */
package com.taltarex.uniplugin.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片工具
 */
public class BitmapUtil {

    /**
     * 图片转 JPEG 的 base64 字符串，失败返回 null
     *
     * @param recycle 转换后是否回收图片
     */
    public static String bitmap2JpegBase64(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // The bitmap is recycled whether or not compress succeeded. With recycle set, the caller
        // must not touch the bitmap again, even when null comes back.
        if (recycle) {
            bitmap.recycle();
        }
        return ok ? Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) : null;
    }
}
