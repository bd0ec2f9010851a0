/*
 * Serializable login and lock settings. Each nullable time or count is read through a getter that
 * returns 0 when it is unset, and the face similarity threshold is returned as Any.
 */
package com.taltarex.uniplugin.datas

import java.io.Serializable

class LoginConfig : Serializable {
    private val isNeedLock:Int? = 0

    /**
     * True only when the value is exactly 1, so the default 0 or null means no lock.
     */
    fun isNeedLock(): Boolean = isNeedLock != null && isNeedLock == 1

    /**屏幕息屏后多久锁屏*/
    private var restingScreenLockTime:Int? = null

    val appScreenOffLockWaitLoginTime:Int
        get() = restingScreenLockTime ?: 0

    /**屏幕熄屏情况下多久登录失效*/
    private var restingScreenTime:Int? = null

    val appScreenOffLockLimitTime:Int
        get() = restingScreenTime ?: 0

    /**应用切后台后多久锁屏*/
    private var mobileBackgroundLockTime:Int? = null

    val appBackgroundLockWaitLoginTime:Int
        get() = mobileBackgroundLockTime ?: 0

    /**应用切后台后多久登录失效*/
    private var mobileBackgroundTime:Int? = null

    val appBackgroundLockLimitTime:Int
        get() = mobileBackgroundTime ?: 0

    /**应用未操作时锁屏*/
    private var inactiveLockTime:Int? = null

    val appLockInactiveWaitLoginTime:Int
        get() = inactiveLockTime ?: 0

    /**应用未操作时登录失效*/
    private var inactiveTime:Int? = null

    val appLockInactiveLimitTime:Int
        get() = inactiveTime ?: 0

    /**人脸认证失败最大次数*/
    private var failTimes:Int? = null

    val faceFailLimitTimes:Int
        get() = failTimes ?: 0

    /**人脸认证失败锁定时间*/
    private var failIntervalTime:Int? = null

    val faceFailInterval:Int
        get() = failIntervalTime ?: 0

    /**人脸认证通过阈值*/
    private var faceSimilarity:Float? = null

    /**
     * Returns the Float when it is set and otherwise the Int 0, so callers get Any and must handle
     * both types.
     */
    fun getFaceSimilarity(): Any = faceSimilarity ?: 0

    /**
     * This reconfirm flag is the only setting here with a public setter, and it defaults to false.
     */
    private var mIsReconfirm:Boolean = false

    fun setIsReconfirm(isReconfirm: Boolean) {
        mIsReconfirm = isReconfirm
    }

    fun isReconfirm(): Boolean = mIsReconfirm
}
