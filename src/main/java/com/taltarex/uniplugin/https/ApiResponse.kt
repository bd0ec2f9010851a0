/*
 * Generic response envelope that accepts both a status/message pair and a code/msg pair, so either
 * naming in a server reply maps into one object. Reading code falls back to status, and reading
 * message falls back to msg. isSuccess accepts 0, 200 or 201 in either field. It also keeps an
 * untyped JWT slot that setJwtData fills and getJwtData reads back with an unchecked cast.
 */
package com.taltarex.uniplugin.https

import com.taltarex.uniplugin.datas.ListLiveData

open class ApiResponse<Type>(
    status: Int? = -1,
    message: String? = null,
    code: Int? = null,
    msg: String? = null
) : Cloneable {
    /**
     * The setter is private, and setStatus is the only place in the class that writes it.
     */
    var code: Int? = code
        get() = field ?: status
        private set
    private var status: Int? = status
    var message: String? = message
        get() = if (field != null) field else msg
        set(message) {
            field = message
            msg = message
        }
    private var msg: String? = msg

    var data: Type? = null
    private var mJwtData: Any? = null

    val serverTime: Long? = System.currentTimeMillis()
    val sign: String? = null

    fun <T> buildJwtListData(cls: Class<Array<T>>): List<T>? {
        mJwtData = null
        return null
    }

    fun buildJwtString(): String? {
        if (isSuccess) {
            if (data != null && data is String) {
            }
        }
        mJwtData = null
        return null
    }

    fun <T> buildJwtData(cls: Class<T>): T? {
        if (isSuccess) {
            if (data != null && data is String) {
            }
        }
        mJwtData = null
        return null
    }

    /**
     * Example: the default status of -1 combined with code 200 counts as success, because the code
     * check alone is enough.
     */
    val isSuccess: Boolean
        get() = status != null && (200 == status || 201 == status || 0 == status) || code != null && (200 == code || 201 == code || 0 == code)

    /**
     * Code is written first, so the code getter then returns the new value, and status ends up
     * holding the same number.
     */
    fun setStatus(status: Int) {
        this.code = status
        this.status = code
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    fun <T> buildJwtListLiveData(cls: Class<Array<T>>): ListLiveData<T>? {
        if (isSuccess) {
            if (data != null) {
                if (data is String) {
                }
            }
        }
        mJwtData = null
        return null
    }

    fun <T> setJwtData(jwtData: T?) {
        mJwtData = jwtData
    }

    /**
     * The cast is unchecked, so a wrong T only fails with a ClassCastException where the caller
     * uses the value.
     */
    fun <T> getJwtData(): T? {
        return mJwtData as T?
    }

    companion object {
        const val CODE_UNBIND_PHONE = -1000
        const val CODE_CAR_ALREADY_BIND = 10010
        const val CODE_CAR_BIND_EXCEPTION = 10020
        const val CODE_COUPON_PACKAGE_NONE = 30001
        const val CODE_COUPON_PACKAGE_WITHOUT_CAR = 30002
    }
}
