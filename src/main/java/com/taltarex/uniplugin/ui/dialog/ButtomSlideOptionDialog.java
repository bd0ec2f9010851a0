/*
 * A dialog that slides up from the bottom of the screen at full width, built from an inflated
 * layout whose confirm, cancel, close and outer-frame views share one click handler. Cancel and
 * confirm ask an optional listener whether to close, while close and the frame always close.
 * Callers can fill the ViewStub with their own layout, hide the title or the confirm button, tint
 * the cancel text and attach any params to read back later.
 */
package com.taltarex.uniplugin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.taltarex.uniplugin.R;

import java.lang.ref.SoftReference;

/**
 *描述：自定义一个从底部滑出的Dialog
 */

public class ButtomSlideOptionDialog extends Dialog {

    private View mRoot;
    /**
     * Held softly, so under memory pressure the listener can be cleared; cancel then still closes
     * the dialog, and confirm does nothing.
     */
    private SoftReference<OnViewClickListener> mOnViewClickListenerSoftReference;
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int getId = v.getId();
            if (getId == R.id.btn_cancel) {
                // Cancel closes the dialog unless a listener is present and returns false from
                // onNegativeClick.
                if (mOnViewClickListenerSoftReference != null
                        && mOnViewClickListenerSoftReference.get() != null) {
                    if (!mOnViewClickListenerSoftReference.get().onNegativeClick(v, ButtomSlideOptionDialog.this)) {
                        return;
                    }
                    dismiss();
                }
                dismiss();
            } else if (getId == R.id.confirm_btn) {
                // Confirm closes the dialog only when a listener is present and returns true.
                if (mOnViewClickListenerSoftReference != null && mOnViewClickListenerSoftReference.get() != null) {
                    if (mOnViewClickListenerSoftReference.get().onPosiviteClick(v, ButtomSlideOptionDialog.this)) {
                        dismiss();
                    }
                }

            } else if (getId == R.id.ios_frame_stub
                    || getId == R.id.btn_close) {
                // ios,关闭按钮的关闭
                dismiss();
            }
        }
    };
    private Object[] mParams;

    /**
     * Each of the four views is optional here, and only the ones found in the layout get the click
     * handler. The content view is set last, so the dialog's findViewById calls in the other
     * methods work once construction ends.
     */
    public ButtomSlideOptionDialog(Context context, int layoutId, int themeId) {
        super(context, themeId);
        //create content view
        mRoot = LayoutInflater.from(context).inflate(layoutId, null, false);
        //attach listener
        View confirmBtn = mRoot.findViewById(R.id.confirm_btn);
        if (confirmBtn != null) confirmBtn.setOnClickListener(mOnClickListener);
        View stub = mRoot.findViewById(R.id.ios_frame_stub);
        if (stub != null) stub.setOnClickListener(mOnClickListener);
        View close = mRoot.findViewById(R.id.btn_close);
        if (close != null) close.setOnClickListener(mOnClickListener);
        View cancel = mRoot.findViewById(R.id.btn_cancel);
        if (cancel != null) cancel.setOnClickListener(mOnClickListener);
        setContentView(mRoot);
    }

    public ButtomSlideOptionDialog(Context context, int layoutId) {
        this(context, layoutId, R.style.BottomSlideDialogNormal);
    }

    /**
     * This form expects dialog_ios_frame to contain confirm_btn and ios_frame_stub, since both are
     * used without a null check; the cancel button is not wired here.
     */
    public ButtomSlideOptionDialog(@NonNull Context context) {
        super(context, R.style.BottomSlideDialogNormal);
        mRoot = LayoutInflater.from(context).inflate(R.layout.dialog_ios_frame, null, false);
        mRoot.findViewById(R.id.confirm_btn).setOnClickListener(mOnClickListener);
        mRoot.findViewById(R.id.ios_frame_stub).setOnClickListener(mOnClickListener);
        View close = mRoot.findViewById(R.id.btn_close);
        if (close != null) {
            close.setOnClickListener(mOnClickListener);
        }
        setContentView(mRoot);
    }

    /**
     * set the dialog background
     *
     * @param backgroundId
     */
    public void setBackground(int backgroundId) {
        // Does nothing when the layout has no dialog_root.
        View root = this.findViewById(R.id.dialog_root);
        if (root != null) {
            root.setBackgroundResource(backgroundId);
        }
    }

    /**
     * @param layoutId
     * @param title
     * @return the content view that is used to show user content layout
     */
    public View inflateContent(int layoutId, int title) {
        // A zero title id means no title, so the whole title bar is hidden rather than left empty.
        if (title != 0) {
            TextView tv = this.findViewById(R.id.title);
            tv.setText(title);
        } else {
            this.findViewById(R.id.dialog_ios_title_lay).setVisibility(View.GONE);
        }
        ViewStub vs = (ViewStub) this.findViewById(R.id.view_stub);
        vs.setLayoutResource(layoutId);
        // A ViewStub replaces itself in the view tree when inflated, so a second call finds no
        // view_stub; fill the content only once per dialog.
        return vs.inflate();
    }

    public void setCancelBtnColorRes(@ColorRes int colorId) {
        Button btn = findViewById(R.id.btn_cancel);
        if (btn != null) {
            btn.setTextColor(ContextCompat.getColor(getContext(), colorId));
        }
    }

    /**
     * 隐藏“确定”按钮
     */
    public void hideConfirmBtn() {
        this.findViewById(R.id.confirm_btn).setVisibility(View.GONE);
    }

    /**
     * 隐藏“标题栏”
     */
    public void hideTitle() {
        this.findViewById(R.id.dialog_ios_title_lay).setVisibility(View.GONE);
    }

    public void setParams(Object... params) {
        mParams = params;
    }

    /**
     * Returns null for a null array or an out-of-range index; the cast is unchecked, so a wrong
     * type fails where the caller assigns it.
     */
    public <T> T getParams(int index) {
        if (mParams != null && index >= 0 && index < mParams.length) {
            return (T) mParams[index];
        }
        return null;
    }

    @Override
    public void show() {
        // The window is set up after super.show(), once the dialog is displayed. It is pinned to
        // the bottom, full width, as tall as its content, and uses the slide animation.
        super.show();
        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        win.setWindowAnimations(R.style.BottomSlideAnim);
    }

    /**
     * 确定与取消的事件监听
     *
     * @param listener
     */
    public void setOnViewClickListener(OnViewClickListener listener) {
        mOnViewClickListenerSoftReference = new SoftReference<>(listener);
    }

    /**
     * 点击事件返回True时，则关闭Dialog
     */
    public interface OnViewClickListener {
        boolean onNegativeClick(View v, ButtomSlideOptionDialog dialog);

        boolean onPosiviteClick(View v, ButtomSlideOptionDialog dialog);
    }
}
