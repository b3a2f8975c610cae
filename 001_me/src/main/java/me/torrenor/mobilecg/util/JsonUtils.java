/*
 * Converts between plain Java values and org.json trees in both directions and reads single fields
 * without throwing. toJSON walks maps, collections and arrays down to leaf values; toMap and
 * toList walk back, sharing fromJson so nested objects and arrays come out as maps and lists at
 * every depth. One lazily created instance is handed out under a lock.
 */
package me.torrenor.mobilecg.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.torrenor.mobilecg.util.interfaces.IJsonUtils;

/**
 * org.json helpers. The getters never throw: a missing or mistyped key gives "" for strings,
 * 0 for numbers, the given default for booleans and null for arrays.
 */
public class JsonUtils implements IJsonUtils {

    private static JsonUtils instance_;

    private JsonUtils() {
    }

    public static synchronized JsonUtils getInstance_() {
        if (instance_ == null) {
            instance_ = new JsonUtils();
        }
        return instance_;
    }

    /**
     * Maps, collections and arrays become JSONObject/JSONArray, other values stay as they are.
     */
    @Override
    public Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                // Keys pass through String.valueOf, so a null key becomes the text null; values
                // recurse, so {"a": [1, 2]} becomes a JSONObject holding a JSONArray.
                json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return json;
        }
        if (object instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object value : (Collection<?>) object) {
                array.put(toJSON(value));
            }
            return array;
        }
        // Reflection covers primitive arrays as well, such as an int[] that neither the Map nor
        // the Collection branch accepts.
        if (object != null && object.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = java.lang.reflect.Array.getLength(object);
            for (int i = 0; i < length; i++) {
                array.put(toJSON(java.lang.reflect.Array.get(object, i)));
            }
            return array;
        }
        // A null leaf becomes JSONObject.NULL so map entries with null values are kept rather than
        // removed by put.
        return object == null ? JSONObject.NULL : object;
    }

    @Override
    public boolean isEmptyObject(JSONObject json) {
        return json == null || json.length() == 0;
    }

    @Override
    public Map<String, Object> getMap(JSONObject obj, String key) throws JSONException {
        // Unlike the opt getters, this throws JSONException when the key is missing or does not
        // hold an object.
        return toMap(obj.getJSONObject(key));
    }

    @Override
    public Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    @Override
    public List toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private Object fromJson(Object json) throws JSONException {
        // JSON null turns back into Java null, the reverse of the last step of toJSON.
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        }
        return json;
    }

    @Override
    public String getString(JSONObject obj, String key) {
        // Checking isNull first keeps a missing key or a JSON null from coming back through
        // optString as the text null.
        if (obj == null || key == null || obj.isNull(key)) {
            return "";
        }
        return obj.optString(key, "");
    }

    @Override
    public int getInt(JSONObject obj, String key) {
        // optInt coerces a numeric string such as "5" to 5; anything it can't convert gives 0.
        return obj == null || key == null ? 0 : obj.optInt(key, 0);
    }

    @Override
    public long getLong(JSONObject obj, String key) {
        return obj == null || key == null ? 0L : obj.optLong(key, 0L);
    }

    @Override
    public double getDouble(JSONObject obj, String key) {
        return obj == null || key == null ? 0d : obj.optDouble(key, 0d);
    }

    @Override
    public boolean getBoolean(JSONObject obj, String key, boolean defaultValue) {
        return obj == null || key == null ? defaultValue : obj.optBoolean(key, defaultValue);
    }

    @Override
    public JSONArray getJsonArray(JSONObject obj, String key) {
        return obj == null || key == null ? null : obj.optJSONArray(key);
    }
}
