/*
 * Declares helpers that read typed values out of org.json objects and convert JSON objects and
 * arrays into Java maps and lists and back. The conversion methods declare JSONException, while
 * the single-key getters do not.
 */
package me.torrenor.mobilecg.util.interfaces;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface IJsonUtils {
    public Object toJSON(Object object) throws JSONException;

    public boolean isEmptyObject(JSONObject json);

    public Map<String, Object> getMap(JSONObject obj, String key)
            throws JSONException;

    public Map<String, Object> toMap(JSONObject object) throws JSONException;

    public List toList(JSONArray array) throws JSONException;

    public String getString(JSONObject obj, String key);

    public int getInt(JSONObject obj, String key);

    public long getLong(JSONObject obj, String key);

    public double getDouble(JSONObject obj, String key);

    /**
     * Only the boolean getter takes a fallback value from the caller.
     */
    public boolean getBoolean(JSONObject obj, String key, boolean defaultValue);

    public JSONArray getJsonArray(JSONObject obj, String key);
}
