/*
 * Converts between JSON text and objects or lists through one shared Gson instance. HTML escaping
 * is disabled, so characters such as <, > and & are written as they are. Failures are handled
 * differently by direction: fromJsonObjectString returns null on any exception, the two toJson
 * methods return "" on JsonParseException, and fromJsonArrayString lets JsonParseException reach
 * the caller.
 */
package com.taltarex.uniplugin.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gson解析工具
 */
public class JsonUtil {

    /**
     * One Gson instance is shared by every call; Gson instances can be used from several threads
     * at once.
     */
    private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * 从json字符串转，返回对应的Object，失败返回null
     */
    public static <T> T fromJsonObjectString(String json, Class<T> cls) {
        try {
            // Any exception, including malformed JSON or a type mismatch, gives null.
            return gson.fromJson(json, cls);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 从Object转，返回对应的json字符串
     */
    public static <T> String toJsonObjectString(T t) {
        String result = "";
        try {
            result = gson.toJson(t);

        } catch (JsonParseException e) {
        }
        return result;
    }

    /**
     * 从List转，返回对应的Json字符串
     */
    public static <T> String toJsonArrayString(List<T> tList) {
        String result = "";
        try {
            Type type = new TypeToken<List<T>>() {
            }.getType();
            result = gson.toJson(tList, type);
        } catch (JsonParseException e) {
        }
        return result;
    }

    /**
     * 从Json字符串转，返回对应的List<T>
     *
     * @throws JsonParseException
     */
    public static <T> List<T> fromJsonArrayString(String jsonList, Class<T[]> cls) throws JsonParseException {
        T[] list = gson.fromJson(jsonList, cls);
        // Gson gives null for a null, empty or blank string: that is an empty list.
        if (list == null) {
            return new ArrayList<>();
        }
        // Arrays.asList returns a fixed-size list backed by the parsed array, so add or remove
        // throws UnsupportedOperationException.
        List<T> arrayList = Arrays.asList(list);
        return arrayList;
    }
}
