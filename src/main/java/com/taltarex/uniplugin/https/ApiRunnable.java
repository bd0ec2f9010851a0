/*
 * Runs call() on a private HandlerThread while onStart and onComplete run on the main thread, and
 * the two threads pass control by messages. start() starts the worker, then onStart decides on the
 * main thread whether any attempt runs. Each failed attempt with retries left waits 100 to 3099 ms
 * and runs again. The final result goes to onComplete before the worker quits; it is null if no
 * attempt ever succeeded.
 */
package com.taltarex.uniplugin.https;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.Random;
import java.util.concurrent.Callable;

/**
 * api请求抽象类
 * 内部创建线程进行请求数据的获取
 *
 */
public abstract class ApiRunnable<T> implements Runnable, Callable<T> {

    private static final int MSG_ONSTART = 0;
    private static final int MSG_ONCOMPLETE = 1;
    private static final int MSG_DO_JOB = 2;
    private static final int MSG_RETRY = 3;

    private Object[] mParams;
    private boolean mRunning; //正在请求中...
    private HandlerThread mHandlerThread;
    private Handler mThreadHandler;
    private T mResult;
    /**
     * Volatile because the main thread sets and decrements it while the worker reads it after a
     * failure.
     */
    private volatile int mTryLeft = 0; //尝试次数
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_ONCOMPLETE: //请求完成
                    mRunning = false;
                    // The worker has no more requests to run.
                    mHandlerThread.quitSafely();
                    onComplete(mResult); //回调
                    break;
                case MSG_ONSTART://请求开始
                    if (onStart()) {
                        // The count is set before the worker can fail its first attempt.
                        mRunning = true;
                        mTryLeft = getRetryNum();
                        mThreadHandler.sendEmptyMessage(MSG_DO_JOB);
                    }
                    break;
                case MSG_RETRY:
                    mTryLeft--;
                    mThreadHandler.sendEmptyMessage(MSG_DO_JOB);
                    break;
            }
        }
    };

    public ApiRunnable(Object... params) {
        mParams = params;
        // The thread is named with the current time and is not started until start().
        mHandlerThread = new HandlerThread("ApiRunnable" + String.valueOf(System.currentTimeMillis()));
    }

    public void setParams(Object[] params) {
        mParams = params;
    }

    public Object[] getParams() {
        return mParams;
    }

    /**
     * This method's own T hides the class's T, and the cast is unchecked, so a wrong type fails
     * only where the caller assigns it. A null array or an out-of-range index gives null.
     */
    public <T> T getParam(int index) {
        if (mParams != null && index >= 0 && index < mParams.length) {
            return (T) mParams[index];
        }
        return null;
    }

    public ApiRunnable<T> start() {
        // A thread can be started only once, so a second start() throws
        // IllegalThreadStateException.
        mHandlerThread.start();
        mThreadHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_DO_JOB) {
                    run();
                }
            }
        };
        mHandler.sendEmptyMessage(MSG_ONSTART);
        return this;
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public final void run() {
        //获取数据
        try {
            mResult = call();
        } catch (Exception e) {
            e.printStackTrace();
            if (mTryLeft > 0) {
                // Example: a getRetryNum of 2 gives three attempts in all. After the first and
                // second failures the count goes from 2 to 1 to 0, and the third failure
                // completes.
                mHandler.sendEmptyMessageDelayed(MSG_RETRY, new Random().nextInt(3000) + 100);
                return;
            }
        }
        mHandler.sendEmptyMessage(MSG_ONCOMPLETE);
    }

    protected int getRetryNum() {
        return 0;
    }

    /**
     * 在执行run方法前有一次回调，可以获取页面数据
     *
     * @return true 才会执行后续逻辑
     */
    protected boolean onStart() {
        return true;
    }

    public abstract void onComplete(T result);

}
