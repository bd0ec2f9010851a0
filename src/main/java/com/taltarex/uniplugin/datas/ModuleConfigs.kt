/*
 * Serializable settings bag holding a base URL, several app keys and IDs, and a privacy flag that
 * starts as false rather than null.
 */
package com.taltarex.uniplugin.datas

import java.io.Serializable

class ModuleConfigs : Serializable {
    var apiBasicUrl: String? = null
    var umengAppKey:String? = null
    var privacyAccepted: Boolean? = false

    var huaweiAppK: String? = null
    var miAppId: String? = null
    var miAppKey: String? = null
    var oppoAppKey: String? = null
    var oppoAppSecret: String? = null
}
