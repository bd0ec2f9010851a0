/*
 * Part of the uni-app runtime stand-in: a callback that hands each value on, as JSON (a string as
 * it is, an object through Gson), to whoever made it.
 */
package io.dcloud.feature.uniapp.bridge;

import com.google.gson.Gson;

import java.util.function.Consumer;

public class JsonCallback implements UniJSCallback {
    private static final Gson GSON = new Gson();
    private final Consumer<String> mReceiver;

    public JsonCallback(Consumer<String> receiver) {
        mReceiver = receiver;
    }

    @Override
    public void invoke(Object data) {
        mReceiver.accept(data instanceof String ? (String) data : GSON.toJson(data));
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
