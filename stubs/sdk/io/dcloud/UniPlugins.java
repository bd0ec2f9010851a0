/*
 * Part of the uni-app runtime stand-in: reads the plug-in declaration assets/dcloud_uniplugins.json
 * ({"nativePlugins":[{"hooksClass":…,"plugins":[{"type":"module","name":…,"class":…}]}]}).
 */
package io.dcloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class UniPlugins {
    private UniPlugins() {}

    /**
     * The values of key in each native plug-in entry, or, with a type, in each of its plugins of that
     * type.
     */
    public static List<String> read(Context context, String key, String type) {
        List<String> values = new ArrayList<>();
        try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
            JSONArray entries = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (type == null) {
                    if (entry.has(key)) values.add(entry.getString(key));
                    continue;
                }
                JSONArray plugins = entry.optJSONArray("plugins");
                for (int j = 0; plugins != null && j < plugins.length(); j++) {
                    JSONObject plugin = plugins.getJSONObject(j);
                    if (type.equals(plugin.optString("type"))) values.add(plugin.getString(key));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("dcloud_uniplugins.json", e);
        }
        return values;
    }
}
