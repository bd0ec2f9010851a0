/* Stand-in for LibVLC (org.videolan.android:libvlc-all is served, but new LibVLC(ctx) loads native code and kills the JVM here). It plays by handing on to media3's ExoPlayer. */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri mUri;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public void release() {
    }
}
