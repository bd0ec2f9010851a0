/*
 * Data holder for socket connection settings; each field defaults to empty or zero.
 */
package com.taltarex.uniplugin.push.datas

data class PushSocketInfo(
    val access_token: String? = "",
    val uuid: String? = "",
    val host: String? = "",
    val port: Int = 0,
    val app_id: String? = ""
)
