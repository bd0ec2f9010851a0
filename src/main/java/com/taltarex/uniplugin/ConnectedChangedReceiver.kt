/*
 * Turns system connectivity broadcasts into callbacks for registered listeners, using one lazily
 * created receiver instance. register obtains that instance and registers it for
 * CONNECTIVITY_ACTION, and addListener and removeListener reach the same instance through the
 * companion. release clears the listeners and unregisters the receiver. Listeners are held by
 * SoftReference, so entries that have been cleared are dropped whenever the list is walked.
 */
package com.taltarex.uniplugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import com.taltarex.uniplugin.utils.NetworkUtil
import java.lang.ref.SoftReference

/**
 * 网络状态变化监听器.
 */
class ConnectedChangedReceiver : BroadcastReceiver() {

    interface OnConnectivityChangedListener {
        fun onConnectivityChanged(available: Boolean)
    }

    companion object {

        private var mInstance: ConnectedChangedReceiver? = null

        fun register(context: Context) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            get()?.let { helper ->
                ContextCompat.registerReceiver(
                    context,
                    helper,
                    intentFilter,
                    ContextCompat.RECEIVER_EXPORTED
                )
            }
        }

        fun release(context: Context) {
            synchronized(ConnectedChangedReceiver::class.java) {
                mInstance?.let { helper ->
                    try {
                        helper.mListeners.clear()
                        context.unregisterReceiver(helper)
                    } catch (ignore: Exception) {
                    }
                }
            }
            mInstance = null
        }

        /**
         * Double-checked creation under the class lock makes concurrent first calls share one
         * instance.
         */
        private fun get(): ConnectedChangedReceiver? {
            if (mInstance == null)
                synchronized(ConnectedChangedReceiver::class.java) {
                    if (mInstance == null)
                        mInstance = ConnectedChangedReceiver()
                }
            return mInstance
        }

        fun addListener(listener: OnConnectivityChangedListener) {
            get()?.addListener(listener)
        }

        fun removeListener(listener: OnConnectivityChangedListener) {
            get()?.removeListener(listener)
        }
    }

    private val mListeners: MutableList<SoftReference<OnConnectivityChangedListener>> by lazy {
        mutableListOf()
    }

    private var mAvailable: Boolean? = null
    private var mType: Int = -1

    override fun onReceive(context: Context, intent: Intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
            val connected = NetworkUtil.isNetworkConnected(context)
            val type = NetworkUtil.getNetType(context)
            // The first broadcast always fires, because mAvailable starts as null. After that, a
            // change in either connection state or network type fires; for example, staying
            // connected while the type goes from 1 to 0 still notifies listeners with true.
            if (mAvailable == null || mAvailable != connected || type != mType) {
                mType = type
                mAvailable = connected
                fireChanged(context, connected)
            }
        }
    }

    private fun fireChanged(context: Context?, available: Boolean) {
        val removed = mutableListOf<SoftReference<OnConnectivityChangedListener>>()
        mListeners.forEach {
            // A listener whose reference has been cleared is collected and removed after the loop,
            // because removing it during forEach would throw ConcurrentModificationException.
            it.get()?.onConnectivityChanged(available) ?: removed.add(it)
        }
        mListeners.removeAll(removed)
    }

    private fun addListener(listener: OnConnectivityChangedListener) {
        val removed = mutableListOf<SoftReference<OnConnectivityChangedListener>>()
        var existed = false
        // Matching is by identity, so the same object is never stored twice, and dead references
        // are pruned on the same pass.
        mListeners.forEach {
            it.get()?.let { l ->
                if (l === listener) {
                    existed = true
                }
            } ?: removed.add(it)
        }
        // 清理
        mListeners.removeAll(removed)
        // 未存在则添加
        if (!existed) {
            mListeners.add(SoftReference(listener))
        }
    }

    private fun removeListener(listener: OnConnectivityChangedListener) {
        val removed = mutableListOf<SoftReference<OnConnectivityChangedListener>>()
        mListeners.forEach {
            // The matching listener and any cleared references are removed together in one
            // removeAll.
            it.get()?.let { l ->
                if (l === listener) {
                    removed.add(it)
                }
            } ?: removed.add(it)
        }
        // 清理
        mListeners.removeAll(removed)
    }

}
