/*
 * Request body holding a tenant ID plus face data and its URL, all nullable.
 */
package com.taltarex.uniplugin.datas

class RequestFaceLogin {
    var tenantId: Long? = null
    var face: String? = null
    var faceUrl: String? = null
}
