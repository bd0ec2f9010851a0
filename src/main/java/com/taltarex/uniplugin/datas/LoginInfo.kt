package com.taltarex.uniplugin.datas

import java.io.Serializable

/**
 * 返回用户的登陆信息
 */
data class LoginInfo(
    private val uuid: String?,
) : Serializable {
}
