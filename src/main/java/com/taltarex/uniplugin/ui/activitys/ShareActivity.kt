/*
 * Shares one serialized Share through the Umeng social SDK, or through the WeChat Work API for
 * WXWORK web links, and then finishes with a result. Callers start it with one of the companion
 * helpers, which pack the Share and any optional credentials into intent extras. onCreate may
 * configure WeChat keys, sets the layout, reads the Share and passes share.media to showShare.
 * showShare branches on shareType to build an image, web or mini program payload. Umeng results
 * come back either to this activity as the listener or to mWXCallback for WEIXIN and
 * WEIXIN_CIRCLE, and success paths set RESULT_OK with the original Share under EXTRA_DATA.
 */
package com.taltarex.uniplugin.ui.activitys

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity

import com.tencent.wework.api.IWWAPI
import com.tencent.wework.api.WWAPIFactory
import com.tencent.wework.api.model.WWMediaLink
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMMin
import com.umeng.socialize.media.UMWeb
import com.taltarex.uniplugin.R
import com.taltarex.uniplugin.datas.Share

import java.io.File

import kotlin.jvm.JvmStatic

open class ShareActivity : AppCompatActivity(), UMShareListener {

    companion object {

        @JvmStatic
        val EXTRA_SHARE = "EXTRA_SHARE"
        const val EXTRA_DATA = "EXTRA_DATA"
        const val EXTRA_WX_APP_ID = "EXTRA_WX_APP_ID"
        const val EXTRA_WX_APP_SECRET = "EXTRA_WX_APP_SECRET"

        const val EXTRA_APP_ID = "EXTRA_APP_ID"
        const val EXTRA_AGENT_ID = "EXTRA_AGENT_ID"
        const val EXTRA_SCHEME = "EXTRA_SCHEME"

        const val REQUEST_CODE = 18991

        /**
         * Starts ShareActivity itself with the older startActivityForResult API and REQUEST_CODE,
         * so the caller gets the outcome in its own onActivityResult.
         */
        fun shareForWWork(
            context: Activity,
            share: Share,
            appId: String,
            agentId: String,
            scheme: String
        ) {
            val intent = Intent(context, ShareActivity::class.java)
            intent.putExtra(EXTRA_SHARE, share)
            intent.putExtra(EXTRA_APP_ID, appId)
            intent.putExtra(EXTRA_AGENT_ID, agentId)
            intent.putExtra(EXTRA_SCHEME, scheme)
            context.startActivityForResult(intent, REQUEST_CODE)
        }

        /**
         * Puts the same extras as shareForWWork but launches through an ActivityResultLauncher.
         * The reified T lets a subclass, such as one overriding getLayoutRes, be started instead.
         */
        inline fun <reified T : ShareActivity> shareWXWork(
            context: Activity,
            launcher: ActivityResultLauncher<Intent>,
            share: Share,
            appId: String,
            agentId: String,
            scheme: String
        ) {
            val intent = Intent(context, T::class.java)
            intent.putExtra(EXTRA_SHARE, share)
            intent.putExtra(EXTRA_APP_ID, appId)
            intent.putExtra(EXTRA_AGENT_ID, agentId)
            intent.putExtra(EXTRA_SCHEME, scheme)
            launcher.launch(intent)
        }

        inline fun <reified T : ShareActivity> share(
            context: Activity,
            launcher: ActivityResultLauncher<Intent>,
            share: Share,
            appId: String? = null,
            appSecret: String? = null,
        ) {
            val intent = Intent(context, T::class.java)
            intent.putExtra(EXTRA_SHARE, share)
            // Adds the WeChat credentials only when both are non-null. onCreate also skips
            // PlatformConfig if either one is missing or empty.
            if (appId != null && appSecret != null) {
                intent.putExtra(EXTRA_WX_APP_ID, appId)
                intent.putExtra(EXTRA_WX_APP_SECRET, appSecret)
            }
            launcher.launch(intent)
        }


    }

    class ShareFileBuilder(private val activity: Activity, private val themeResId: Int) {
        private var title: String? = null
        private var description: String? = null
    }

    /**
     * Created lazily, so registration only happens the first time the WXWORK web branch uses it,
     * when the intent is already available. A missing EXTRA_SCHEME registers an empty string.
     */
    private val wwapi: IWWAPI by lazy {
        WWAPIFactory.createWWAPI(this).apply {
            this.registerApp(intent.getStringExtra(EXTRA_SCHEME) ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The portrait lock is applied on every API level except 26 and 27, which keep their
        // default orientation.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        intent.getStringExtra(EXTRA_WX_APP_ID)?.let { wxAppId ->
            intent.getStringExtra(EXTRA_WX_APP_SECRET)?.let { wxAppSecret ->
                if (!TextUtils.isEmpty(wxAppId) && !TextUtils.isEmpty(wxAppSecret)) {
                    PlatformConfig.setWeixin(wxAppId, wxAppSecret)
                }
            }
        }
        setContentView(getLayoutRes())
        // EXTRA_SHARE must be present and hold a Share, or this cast throws before anything is
        // shared.
        mShare = intent.getSerializableExtra(EXTRA_SHARE) as Share
        // The Share's own media field picks the target platform, and showShare runs directly from
        // onCreate.
        mShare!!.media.let { showShare(this, it, mShare!!, "") }
    }

    protected open fun getLayoutRes(): Int {
        return R.layout.activity_empty
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to Umeng so platform flows that return through activity results can
        // reach the share listeners.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)

    }

    private fun showShare(
        activity: Activity,
        shareMedia: SHARE_MEDIA,
        share: Share,
        params: String
    ) {
        when (share.shareType) {
            Share.ShareType.TYPE_IMAGE -> {
                // A null path, a missing file or an undecodable bitmap all fall through to the
                // invalid_data toast below, and the activity stays open.
                share.getImageFilePath()?.run {
                    val file = File(this)
                    if (file.exists()) {
                        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                        if (bitmap != null) {
                            // The thumbnail is 120 pixels wide and keeps the aspect ratio with
                            // integer math. For example, a 1080x1920 bitmap gives 120 * 1920 /
                            // 1080 = 213, so the thumbnail is 120x213.
                            var thumb =
                                ThumbnailUtils.extractThumbnail(bitmap, 120, 120 * bitmap.height / bitmap.width)
                            val image = UMImage(activity, file)
                            thumb?.run {
                                image.setThumb(UMImage(activity, this))
                            }
                            image.compressStyle = UMImage.CompressStyle.SCALE
                            ShareAction(activity)
                                .withText(share.content)
                                .withMedia(image)
                                .setPlatform(shareMedia)
                                .setCallback(if (shareMedia == SHARE_MEDIA.WEIXIN || shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) mWXCallback else this@ShareActivity)
                                .share()
                            // Returning here skips the invalid_data toast that follows the run
                            // block.
                            return
                        }
                    }
                }
                Toast.makeText(activity, R.string.invalid_data, Toast.LENGTH_SHORT).show()
            }
            Share.ShareType.TYPE_WEB -> {
                // WXWORK skips Umeng entirely. There is no listener, so the outcome is decided
                // synchronously and the activity finishes right away.
                if (shareMedia == SHARE_MEDIA.WXWORK) {
                    val mediaLink = WWMediaLink().apply {
                        thumbUrl = share.imageUrl
                        webpageUrl = share.url
                        title = share.title
                        description = share.content
                        appPkg = packageName
                        appName = getString(applicationInfo.labelRes)
                        appId = intent.getStringExtra(EXTRA_APP_ID) ?: ""
                        agentId = intent.getStringExtra(EXTRA_AGENT_ID) ?: ""
                    }

                    // A true result returns RESULT_OK with the original Share. A false result
                    // shows share_fail and finishes without calling setResult.
                    val result = wwapi.sendMessage(mediaLink)
                    if (result) {
                        setResult(
                            Activity.RESULT_OK,
                            Intent().apply {
                                putExtra(EXTRA_DATA, intent.getSerializableExtra(EXTRA_SHARE))
                            }
                        )
                    } else {
                        Toast.makeText(this, R.string.share_fail, Toast.LENGTH_SHORT).show()
                    }

                    finish()

                } else {
                    val web = UMWeb(share.url).apply {
                        setTitle(share.title)
                        // A thumbnail is attached only when imageUrl is non-null and non-empty.
                        // Without one, the web card is sent with just its title and description.
                        share.imageUrl?.run {
                            if (!TextUtils.isEmpty(this)) {
                                val thumbImage = UMImage(activity, this)
                                thumbImage.compressStyle = UMImage.CompressStyle.SCALE
                                setThumb(thumbImage)
                            }
                        }
                        setDescription(share.content)
                    }

                    ShareAction(activity)
                        .withText(share.content)
                        .withMedia(web)
                        .setPlatform(shareMedia)
                        .setCallback(if (shareMedia == SHARE_MEDIA.WEIXIN || shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) mWXCallback else this)
                        .share()
                }
            }
            Share.ShareType.TYPE_MIN -> {
                // A mini program share is built from url, minPath and minUserName. Unlike the
                // image and web branches, it adds no withText.
                val min = UMMin(share.url).apply {
                    share.imageUrl?.run {
                        if (!TextUtils.isEmpty(this)) {
                            val thumbImage = UMImage(activity, this).apply {
                                compressStyle = UMImage.CompressStyle.SCALE
                            }
                            setThumb(thumbImage)
                        }
                    }
                    title = share.title
                    description = share.content
                    setPath(share.minPath)
                    userName = share.minUserName
                }
                ShareAction(activity)
                    .withMedia(min)
                    .setPlatform(shareMedia)
                    .setCallback(if (shareMedia == SHARE_MEDIA.WEIXIN || shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) mWXCallback else this)
                    .share()
            }
        }

    }

    /**
     * Assigned once in onCreate from EXTRA_SHARE. Later result intents re-read the extra rather
     * than using this field.
     */
    private var mShare: Share? = null

    // Set once a WeChat share has started; the next resume finishes with a result.
    private var mWXStart = false

    override fun onResume() {
        super.onResume()
        // The first resume after onCreate sees false and does nothing. Once mWXCallback.onStart
        // has set the flag, returning from WeChat lands here and finishes with RESULT_OK, even if
        // onResult is never delivered.
        if (mWXStart) {
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra(EXTRA_DATA, intent.getSerializableExtra(EXTRA_SHARE))
            })
            finish()
        }
    }

    /**
     * Used only for WEIXIN and WEIXIN_CIRCLE. Unlike this activity's own callbacks, it shows no
     * success or cancel toast.
     */
    private val mWXCallback: UMShareListener = object : UMShareListener {

        override fun onStart(share_media: SHARE_MEDIA?) {
            // Arms onResume so that the resume after WeChat returns closes the activity with a
            // result.
            mWXStart = true
        }

        override fun onResult(share_media: SHARE_MEDIA?) {
            // Either this or onResume may finish the activity first. Both set the same result, so
            // the caller sees RESULT_OK either way.
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra(EXTRA_DATA, intent.getSerializableExtra(EXTRA_SHARE))
            })
            finish()
        }

        override fun onError(share_media: SHARE_MEDIA?, throwable: Throwable?) {
            Toast.makeText(this@ShareActivity, R.string.share_fail, Toast.LENGTH_SHORT).show()
            finish()
        }

        override fun onCancel(share_media: SHARE_MEDIA?) {
            // Finishes without setting a result, so the caller gets the default cancelled result.
            finish()
        }

    }

    /**
     * Nothing needs to happen when a non-WeChat share starts. Only the WeChat listener tracks the
     * start.
     */
    override fun onStart(share_media: SHARE_MEDIA) {

    }

    /**
     * This is the success path for every non-WeChat Umeng platform, and it also shows the
     * share_success toast.
     */
    override fun onResult(share_media: SHARE_MEDIA) {
        Toast.makeText(this, R.string.share_success, Toast.LENGTH_SHORT).show()
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra(EXTRA_DATA, intent.getSerializableExtra(EXTRA_SHARE))
        })
        finish()
    }

    /**
     * Shows share_fail and finishes with no result set, the same way onCancel below behaves apart
     * from its toast.
     */
    override fun onError(share_media: SHARE_MEDIA, throwable: Throwable?) {
        Toast.makeText(this, R.string.share_fail, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onCancel(share_media: SHARE_MEDIA) {
        Toast.makeText(this, R.string.share_cancel, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases Umeng's per-activity state after super.onDestroy has run.
        UMShareAPI.get(this).release()
    }


}
