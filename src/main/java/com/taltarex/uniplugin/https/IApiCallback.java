package com.taltarex.uniplugin.https;

import android.content.Context;

/**
 * Each step receives the caller's Context and the request's params array.
 */
public interface IApiCallback<T> {
    /**
     * 请求开始
     */
    boolean onStart(Context context, Object[] params);

    /**
     * 请求结束
     *
     * @param context
     * @param data
     * @param params
     */
    void onComplete(Context context, T data, Object[] params);


    void onPostDone(Context context, int postId, T params);


}
