/*
 * Keeps the push session state in one serializable object stored in ObjectCache under a fixed key:
 * account and device tokens, uuid, host, port and app id. Every change goes through the companion.
 * get loads the cached instance or creates and stores an empty one, a setter changes fields on it,
 * and commit writes the whole object back under the same key.
 */
package com.taltarex.uniplugin.push

import android.content.Context

import com.taltarex.uniplugin.components.ObjectCache

import java.io.Serializable

class RunningInfo : Serializable {
    internal var uuid: String? = null
    private var mAppId: String = ""

    internal var accountToken: String? = null // 账号会话信息
    internal var accessToken: String? = null // 设备会话信息

    /**
     * Host, port and app id are private with read-only views, so only the companion functions can
     * change them.
     */
    private var mHost: String = ""
    private var mPort: Int = 0

    internal val appId: String
        get() = mAppId

    internal val host: String
        get() = mHost

    internal val port: Int
        get() = mPort

    companion object {
        private const val CACHE_RUNNING_INFO = "CACHE_RUNNING_INFO"
        /**
         * Declared as operator so callers can write RunningInfo[context]; the class lock keeps two
         * first calls from each creating and caching their own instance.
         */
        operator fun get(context: Context): RunningInfo {
            return synchronized(RunningInfo::class.java) {
                var run: RunningInfo? = ObjectCache.getCache<RunningInfo>(context, CACHE_RUNNING_INFO)
                if (run == null) {
                    run = RunningInfo()
                    ObjectCache.addCache(context, CACHE_RUNNING_INFO, run)
                }
                run
            }
        }

        /**
         * Resets every field to the value a new instance starts with.
         */
        fun onLogout(context: Context) {
            val run: RunningInfo = get(context)
            run.uuid = null
            run.accessToken = null
            run.accountToken = null
            run.mHost = ""
            run.mPort = 0
            run.mAppId = ""
            commit(context, run)
        }

        fun setAccountInfo(context: Context, accountToken: String, uuid: String, host: String, port: Int, appId: String) {
            val run: RunningInfo = get(context)
            run.accountToken = accountToken
            run.uuid = uuid
            run.mHost = host
            run.mPort = port
            run.mAppId = appId
            run.accessToken = null // 切换账号后，本地会话信息设为空
            commit(context, run)
        }

        fun setAccessToken(context: Context, token: String) {
            val run: RunningInfo = get(context)
            run.accessToken = token
            commit(context, run)
        }

        /**
         * Each setter ends here so its change is written back to ObjectCache under
         * CACHE_RUNNING_INFO.
         */
        private fun commit(context: Context, run: RunningInfo) {
            ObjectCache.addCache(context, CACHE_RUNNING_INFO, run)
        }

        private const val serialVersionUID = 6600487092124470200L
    }
}
