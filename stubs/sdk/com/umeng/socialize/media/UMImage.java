/* Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry); every platform answers as an app that is not installed. */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class UMImage {
    public enum CompressStyle {
        SCALE, QUALITY
    }

    private CompressStyle compressStyle = CompressStyle.SCALE;
    private UMImage thumb;

    /**
     * Like the other two constructors, this drops its image, unlike Umeng's UMImage, which shares
     * it.
     */
    public UMImage(Context context, File file) {
    }

    public UMImage(Context context, Bitmap bitmap) {
    }

    public UMImage(Context context, String url) {
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public CompressStyle getCompressStyle() {
        return compressStyle;
    }

    public void setCompressStyle(CompressStyle compressStyle) {
        this.compressStyle = compressStyle;
    }
}
