/*
 * Builds and shows the plugin's dialogs: a face-check failure tip with a retry button, alert
 * dialogs with optional negative and positive buttons, a translucent wait indicator, and a bottom
 * sheet of camera, gallery and video choices. Each method creates the dialog and wires its clicks
 * so that a tap runs the caller's listener and then dismisses the dialog. It then shows the dialog
 * and returns it so the caller can close it later. One shared instance is reached through get().
 */
package com.taltarex.uniplugin.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.taltarex.uniplugin.R

class DialogFactory {
    /**
     * Returns the dialog even when the activity is finishing or destroyed and it was never shown,
     * so callers always get a handle; with a non-Activity context it is always shown.
     */
    fun showFaceCheckFailTip(context: Context, retryClick: View.OnClickListener?): CustomDialog {

        val dialog: CustomDialog =
            CustomDialog(context, R.style.dialogNoPaddingDim, CustomDialog.WidthType.WRAP_CONTENT)
        dialog.setContentView(R.layout.dialog_face_record_fail)
        // The !! makes a layout without btn_retry throw here; the retry listener is optional, but
        // the button dismisses the dialog either way.
        dialog.findViewById<View>(R.id.btn_retry)!!.setOnClickListener {
            retryClick?.onClick(it)
            dialog.dismiss()
        }
        if ((context is Activity) && (context.isFinishing || context.isDestroyed)) {
            //if activity is destroyed, we should not show dialog.
        } else {
            dialog.show()
        }
        return dialog
    }

    /**
     * Throws if context is null. A button is added only when its listener is non-null, so txtNeg
     * or txtPos is ignored without its listener; with both null, only cancelable decides whether
     * the user can close the dialog.
     */
    fun showAlertDialog(
        context: Context?, listenerNeg: DialogInterface.OnClickListener?, txtNeg: Int,
        listenerPos: DialogInterface.OnClickListener?, txtPos: Int, content: Spannable
        , cancelable: Boolean
    ): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context!!, R.style.AlertDialog)
            .setMessage(content)
            .setCancelable(cancelable)

        if (listenerNeg != null) {
            builder.setNegativeButton(txtNeg, listenerNeg)
        }
        if (listenerPos != null) {
            builder.setPositiveButton(txtPos, listenerPos)
        }
        val dialog = builder.create()
        dialog.show()
        return dialog
    }

    /**
     * Wraps plain text in a SpannableString and delegates, so both overloads build the same
     * dialog.
     */
    fun showAlertDialog(
        context: Context?, listenerNeg: DialogInterface.OnClickListener?, txtNeg: Int,
        listenerPos: DialogInterface.OnClickListener?, txtPos: Int, content: String
        , cancelable: Boolean
    ): Dialog {
        return showAlertDialog(
            context, listenerNeg, txtNeg,
            listenerPos, txtPos, SpannableString(content), cancelable
        )
    }

    /**
     * Nothing here dismisses the indicator: the caller owns the returned dialog and must close it
     * when its work ends.
     */
    fun showSimpleProgressDialog(context: Context?): CustomDialog {
        val progressDialog = CustomDialog(
            context,
            R.style.translucent_progress_dialog_theme_normal,
            CustomDialog.WidthType.WRAP_CONTENT
        )
        progressDialog.setContentView(R.layout.simple_wait_lay)
        if ((context is Activity) && (context.isFinishing || context.isDestroyed)) {
            //if activity is destroyed, we should not show dialog.
        } else {
            progressDialog.show()
        }
        return progressDialog
    }

    /**
     * Option buttons are touched only when their listener is non-null; each wired tap runs the
     * listener and then dismisses the sheet.
     */
    fun selectPicDialog(
        context: Context?,
        viewId: Int,
        onCameraClick: View.OnClickListener?,
        onGalleryClick: View.OnClickListener?,
        onCaptureVideoClick: View.OnClickListener? = null,
        onPickVideoClick: View.OnClickListener? = null
    ): ButtomSlideOptionDialog {
        val dialog: ButtomSlideOptionDialog = ButtomSlideOptionDialog(context, R.layout.dialog_gallery_capture)
        if (onCameraClick != null) {
            val cameraBtn: View = dialog.findViewById(R.id.dialog_camera_btn)!!
            cameraBtn.setOnClickListener {
                onCameraClick.onClick(it)
                dialog.dismiss()
            }
            cameraBtn.visibility = View.VISIBLE
        }
        if (onCaptureVideoClick != null) {
            val pickVideoBtn: View = dialog.findViewById(R.id.dialog_capture_video_btn)!!
            pickVideoBtn.visibility = View.VISIBLE
            pickVideoBtn.setOnClickListener {
                onCaptureVideoClick.onClick(it)
                dialog.dismiss()
            }
        }
        if (onPickVideoClick != null) {
            val pickVideoBtn: TextView = dialog.findViewById(R.id.dialog_pick_video_btn)!!
            pickVideoBtn.visibility = View.VISIBLE
            pickVideoBtn.setOnClickListener {
                onPickVideoClick.onClick(it)
                dialog.dismiss()
            }
        }
        if (onGalleryClick != null) {
            val galleryBtn: TextView = dialog.findViewById(R.id.dialog_gallery_btn)!!
            galleryBtn.setOnClickListener {
                onGalleryClick.onClick(it)
                dialog.dismiss()
            }
            // The gallery label depends on whether a video-pick option sits beside it, so the two
            // choices read differently from a lone gallery choice.
            if (onPickVideoClick != null) {
                galleryBtn.setText(R.string.gallery_pic)
            } else {
                galleryBtn.setText(R.string.pic_gallery)
            }
            galleryBtn.visibility = View.VISIBLE
        }

        // Cancel is wired unconditionally, so every sheet can be closed without choosing an
        // option.
        dialog.findViewById<View>(R.id.cancel_btn)!!.setOnClickListener { dialog.dismiss() }
        dialog.setParams(viewId)
        dialog.show()
        return dialog
    }

    companion object {
        private var mInstance: DialogFactory? = null
        /**
         * Creates the shared instance lazily; the second null check inside the class lock stops a
         * thread that waited on the lock from creating another instance after one was made.
         */
        fun get(): DialogFactory {
            if (null == mInstance) {
                synchronized(DialogFactory::class.java) {
                    if (mInstance == null) {
                        mInstance = DialogFactory()
                    }
                }
            }
            return (mInstance)!!
        }
    }
}
