/*
 * Reports whether the app may read and write shared external storage, and can optionally start the
 * grant flow when it may not. On Android 11 (R) and above it checks all-files access and, when
 * asked, opens the system screen for this package. Below that it checks the WRITE_EXTERNAL_STORAGE
 * runtime permission, then either shows an explanation dialog or requests the permission directly.
 * Each request is asynchronous, so the method returns false right after starting one, and the
 * caller must check again once the user has answered.
 */
package com.taltarex.uniplugin.components

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.taltarex.uniplugin.R
import com.taltarex.uniplugin.ui.dialog.DialogFactory
import com.taltarex.uniplugin.utils.SystemUtil

/**
 * Desc : 具体功能业务相关的权限检测
 **/
object PermissionChecker {
    /**
     * Desc : 检测是否有访问外接存储设备的权限
     *
     * @param context Activity
     * @param request 是否申请存储权限,true:没有权限时申请权限,false:没有权限时不申请权限
     *
     * @return true：有存储的权限
     */
    fun checkAllStorageAccess(context: Activity, request: Boolean): Boolean {
        // Android 11 and above use a separate all-files-access grant instead of the runtime write
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                if (request) {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    // The "package:" URI points the settings screen at this app rather than at the
                    // general list.
                    intent.data = Uri.parse("package:" + context.packageName)
                    context.startActivity(intent)
                }
                // Returns false even when a request was started, because the user has not answered
                // yet.
                return false
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                //如果权限未授予，判断用户之前是否拒权
                if (request) {
                    //再次申请权限
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        // Runs when the system says a rationale should be shown. The listener
                        // paired with R.string.cancel does nothing, and the one paired with
                        // R.string.confirm calls SystemUtil.getAppDetailSettingIntent and then
                        // dismisses the dialog. Because of ?., no dialog appears if
                        // DialogFactory.get() returns null.
                        DialogFactory.get()?.showAlertDialog( context,
                            { _: DialogInterface?, _: Int -> },
                            R.string.cancel,
                            confirmLis@{ dialog: DialogInterface, _: Int ->
                                SystemUtil.getAppDetailSettingIntent(context, 0)
                                dialog.dismiss()
                            },
                            R.string.confirm,
                            context.getString(R.string.default_permission_reason),
                            false
                        )
                    } else {
                        // Request code 0 is the value the Activity receives back in its permission
                        // result callback.
                        ActivityCompat.requestPermissions(
                            context, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            0
                        )
                    }
                }
                return false
            }
        }
        return true
    }
}
