/*
 * A dialog built with a given theme that reapplies its window size on every show, filling the
 * screen width or wrapping the content while the height always wraps.
 */
package com.taltarex.uniplugin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.StyleRes;

/**
 * 按主题显示的对话框，宽度由 WidthType 决定
 */
public class CustomDialog extends Dialog {

    public enum WidthType {
        WRAP_CONTENT, MATCH_PARENT
    }

    private final WidthType mWidthType;

    public CustomDialog(Context context, @StyleRes int themeResId, WidthType widthType) {
        super(context, themeResId);
        mWidthType = widthType;
    }

    @Override
    public void show() {
        super.show();
        Window win = getWindow();
        if (win != null) {
            // This runs after super.show(), so the width is set again on each show. Any WidthType
            // other than MATCH_PARENT, including null, gives WRAP_CONTENT.
            win.setLayout(mWidthType == WidthType.MATCH_PARENT ? WindowManager.LayoutParams.MATCH_PARENT
                    : WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
