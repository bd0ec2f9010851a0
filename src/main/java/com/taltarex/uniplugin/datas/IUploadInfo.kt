/*
 * An attachment being uploaded, adding a video flag, a local path and a thumbnail.
 */
package com.taltarex.uniplugin.datas

interface IUploadInfo: IAttachment {
   val isVideo: Boolean
    var localPath:String?
    val thumbnail:String?
}
