/*
 * Keeps the current account UUID under one key in a private preferences file. The file is opened
 * lazily on first use and cached in this process-wide object.
 */
package com.taltarex.uniplugin

import android.content.Context
import android.content.SharedPreferences

object SharedPref {
    private const val TABLE_NAME = "SharePref"
    private const val KEY_CURRENT_ACCOUNT_UUID = "KEY_CURRENT_ACCOUNT_UUID"

    private var mSp: SharedPreferences? = null

    /**
     * Checks mSp again inside the lock, so concurrent first callers open the preferences only
     * once; the first caller's context is the one used.
     */
    private fun getSharedPref(context: Context): SharedPreferences? {
        if (mSp == null) {
            synchronized(SharedPref::class.java) {
                if (mSp == null) {
                    mSp = context.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE)
                }
            }
        }

        return mSp
    }

    /**
     * Returns defaultValue when no UUID has been stored or it was cleared.
     */
    fun getCurAccountUUID(context: Context, defaultValue: String?): String? {
        return getSharedPref(context)?.getString(KEY_CURRENT_ACCOUNT_UUID, defaultValue)
    }

    fun setCurAccountUUID(context: Context, uuid: String) {
        getSharedPref(context)?.edit()?.run {
            putString(KEY_CURRENT_ACCOUNT_UUID, uuid)
            // commit writes synchronously, so the caller blocks until the write finishes.
            commit()
        }
    }

    fun clearCurAccountUUID(context: Context) {
        getSharedPref(context)?.edit()?.run {
            remove(KEY_CURRENT_ACCOUNT_UUID)
            commit()
        }
    }


}
