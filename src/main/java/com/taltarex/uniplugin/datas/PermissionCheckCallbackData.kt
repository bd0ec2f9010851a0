/*
 * Mutable holder for one nullable integer success value.
 */
package com.taltarex.uniplugin.datas

class PermissionCheckCallbackData {
    var success: Int? = null
}
