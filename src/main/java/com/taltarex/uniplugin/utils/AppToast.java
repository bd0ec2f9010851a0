package com.taltarex.uniplugin.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarex.uniplugin.R;

import java.lang.ref.SoftReference;

/**
 * Toast
 */
public class AppToast {
    /**
     * Earliest time, in epoch millis, at which a priority toast may show again. It is static, so
     * every caller shares this one window.
     */
    private static long nextTimeMillis;
    /**
     * Default y offset taken from the most recently built toast. The gravity overload of show
     * reuses it.
     */
    private static int yOffset;

    public static void setOnCreateToastListener(OnCreateToast onCreateToastListener) {
        AppToast.mListener = new SoftReference<>(onCreateToastListener);
    }

    /**
     * Held through a SoftReference, so the listener can be cleared under memory pressure and the
     * callback then silently skipped. Callers that need it must keep their own strong reference.
     */
    private static SoftReference<OnCreateToast> mListener;

    /**
     * 接收系统自带的Toastr
     *
     * @param context 上下文
     * @param gravity 是否显示在底部
     */
    public static Toast getToast(Context context, boolean gravity) {
        if (context == null)
            throw new IllegalArgumentException("Context should not be null!!!");

        // Text is null because the view is replaced with the custom layout right after.
        Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        // 获取LayoutInflater的实例
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_toast, null, false);
        toast.setView(view);

        // Read before any setGravity call, so it still holds the platform default offset.
        yOffset = toast.getYOffset();
        toast.setDuration(Toast.LENGTH_SHORT);
        if (gravity) {
            toast.setGravity(Gravity.BOTTOM, 0, yOffset);
        }
        toast.setMargin(0, 0);

        // Runs for every toast built, after the custom view is attached, so the listener can
        // restyle that view.
        if (mListener != null && mListener.get() != null) {
            mListener.get().onCreateToast(toast.getView());
        }
        return toast;
    }

    public static void show(Context context, String text, boolean isPriority) {
        show(context, text, 0L, isPriority);
    }

    /**
     * show
     *
     * @param context Context
     * @param text    文本内容
     */
    public static void show(Context context, String text) {
        show(context, text, 0L);
    }

    /**
     * show
     *
     * @param context  Context
     * @param text     文本内容
     * @param duration 显示时长 0-短 1-长
     */
    public static void show(Context context, int text, long duration) {
        show(context, context.getString(text), duration);
    }

    /**
     * show
     *
     * @param context  Context
     * @param text     文本内容
     * @param duration 显示时长 0-短 1-长
     */
    public static void show(Context context, String text, long duration, boolean isPriority) {
        long currentTimeMillis = System.currentTimeMillis();
        // A priority call that lands inside the current window is dropped. Non-priority calls
        // never check or move the window.
        if (isPriority && currentTimeMillis < AppToast.nextTimeMillis) {
            return;
        }
        // Uses the application context, so the toast does not hold on to an activity.
        Toast toast = getToast(context.getApplicationContext(), false);
        // The cast requires the root of layout_toast to be a TextView.
        TextView view = (TextView) toast.getView();
        view.setText(text);
        // 0 and 1 line up with Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
        toast.setDuration((int) duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        if (isPriority) {
            // 1：长,其他：短
            AppToast.nextTimeMillis = currentTimeMillis + (duration == 1 ? 3500 : 2000);
        }
        toast.show();
    }

    /**
     * show
     *
     * @param context  Context
     * @param text     文本内容
     * @param duration 显示时长 0-短 1-长
     */
    public static void show(Context context, String text, long duration) {
        show(context, text, duration, false);
    }

    /**
     * show
     *
     * @param context Context
     * @param resId   资源id
     */
    public static void show(Context context, int resId) {
        Resources resources = context.getResources();
        String text = resources.getString(resId);
        show(context, text);
    }

    /**
     * show
     *
     * @param context    Context
     * @param resId      资源id
     * @param isPriority 是否限制展示频率(true：上一次展示的时长内不再展示，false：直接展示)
     */
    public static void show(Context context, int resId, boolean isPriority) {
        Resources resources = context.getResources();
        String text = resources.getString(resId);
        show(context, text, isPriority);
    }

    /**
     * showLong
     *
     * @param context Context
     * @param resId   资源id
     */
    public static void showLong(Context context, int resId) {
        Resources resources = context.getResources();
        String text = resources.getString(resId);
        // Always bottom-aligned, using the offset saved by getToast.
        show(context, text, Gravity.BOTTOM, Toast.LENGTH_LONG);
    }

    /**
     * show
     *
     * @param context  Context
     * @param text     文本内容
     * @param gravity  显示位置
     * @param duration 显示时长 0-短 1-长
     */
    public static void show(Context context, String text, int gravity, int duration) {
        // The bottom flag is only true for Gravity.BOTTOM. Gravity is still applied for every
        // value below.
        Toast toast = getToast(context.getApplicationContext(), Gravity.BOTTOM == gravity);
        TextView view = (TextView) toast.getView();
        view.setText(text);
        toast.setDuration(duration);
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
    }

    public interface OnCreateToast {
        void onCreateToast(View v);
    }
}
