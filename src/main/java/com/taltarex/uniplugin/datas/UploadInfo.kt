/*
 * Upload result that extends Attachment and adds a list index, a local file path and video
 * detection. Size and snapshot lookups use the nested attachment when it is non-null; otherwise
 * they fall back to the inherited Attachment behaviour. The thumbnail is derived from the
 * snapshot: it is the snapshot's valid URL, or null when there is no snapshot.
 */
package com.taltarex.uniplugin.datas

import android.webkit.MimeTypeMap

import com.taltarex.uniplugin.utils.FileUtil

class UploadInfo : Attachment(), IUploadInfo {
    var index: Int?
        get() = mIndex
        set(index) {
            mIndex = index
        }

    private var mIndex: Int? = null
    private val attachment: Attachment? = null

    fun getMediaExtInfo(): Attachment? {
        return attachment
    }

    private var mLocalPath: String? = null
    private var duration: Float? = null

    /**
     * Prefers the nested attachment's size; when there is no nested attachment it returns
     * Attachment's own getMediaSize().
     */
    override fun getMediaSize(): IntArray {
            val attachmentInfo = getMediaExtInfo()
            return if (attachmentInfo != null) {
                attachmentInfo.getMediaSize()
            } else super.getMediaSize()
        }

    private var mVideoWidth: Int? = null
    private var mVideoHeight: Int? = null
    private var mVideoDuration: Long? = null

    override val isVideo: Boolean
        get() {
            // The MIME type is looked up only from the extension of getValidUrl(), not from the
            // content; an unknown extension gives null and therefore false.
            val mimeType: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                FileUtil.getExtensionName(
                    getValidUrl()
                )
            )
            return mimeType?.contains("video") ?: false
        }

    override var localPath: String?
        get() = mLocalPath
        set(localPath) {
            mLocalPath = localPath
        }

    override val snapshotAttachment: Attachment?
        get() {
            val attachmentInfo: Attachment? = getMediaExtInfo()
            // Null whenever there is no nested attachment, which in turn makes thumbnail null.
            return attachmentInfo?.snapshotAttachment
        }
    override val thumbnail: String?
        get() {
            val attachmentInfo: Attachment? = snapshotAttachment
            return if (attachmentInfo != null) attachmentInfo.getValidUrl() else null
        }
}
