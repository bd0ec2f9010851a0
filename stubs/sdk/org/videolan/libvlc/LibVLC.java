/* Stand-in for LibVLC (org.videolan.android:libvlc-all is served, but new LibVLC(ctx) loads native code and kills the JVM here). It plays by handing on to media3's ExoPlayer. */
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    final Context mContext;

    public LibVLC(Context context) {
        mContext = context.getApplicationContext();
    }

    public void release() {
    }
}
