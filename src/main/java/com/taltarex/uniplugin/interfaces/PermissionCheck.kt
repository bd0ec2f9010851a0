package com.taltarex.uniplugin.interfaces

/**
 * Implementations report through both the return value and the Callback, so callers should handle
 * both.
 */
interface PermissionCheck {

    interface Callback {
        /**
         * 权限检测结果
         * @param allGrand 是否允许授权授权
         */
        fun onCheckResult(allGrand: Boolean)
    }

    /**
     * 所有权限是否已授权,由子类实现 
     * @param requestPermission 是否请求授权
     * @param tips 未授权时的提示信息
     * @return 是否授权
     */
    fun checkPermission(permissions: Array<String>, requestPermission: Boolean, callback: Callback, tips: Array<Int?>): Boolean
}
