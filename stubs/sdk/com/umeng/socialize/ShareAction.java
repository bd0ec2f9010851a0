/* Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry); every platform answers as an app that is not installed. */
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private SHARE_MEDIA mPlatform;
    private UMShareListener mCallback;

    public ShareAction(Activity activity) {
    }

    /**
     * The text is dropped here, unlike Umeng's ShareAction, which shares it; only the platform and
     * the callback are kept.
     */
    public ShareAction withText(String text) {
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        return this;
    }

    public ShareAction withMedia(UMMin min) {
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        mCallback = callback;
        return this;
    }

    /** The platform's app is not installed: the share fails at once. */
    public void share() {
        if (mCallback != null) {
            mCallback.onError(mPlatform, new IllegalStateException(mPlatform + " is not installed"));
        }
    }
}
