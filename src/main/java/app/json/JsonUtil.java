/*
 * Copies org.json trees into HashMaps and ArrayLists, recursing through toValue so nested objects
 * and arrays become nested collections. All the public entry points end up in toMap or fillList.
 */
package app.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns parsed JSON into plain collections: objects become HashMaps, arrays ArrayLists and JSON
 * null becomes null. Numbers keep the type the parser gave them (Integer, Long or Double).
 */
public class JsonUtil {

    /**
     * Copies every entry of json into map, except the keys in skipKeys (may be null). A null map
     * is replaced by a new one; the filled map is returned.
     */
    public static Map<String, Object> toMap(JSONObject json, Map map, Collection<String> skipKeys) throws JSONException {
        // A null map is replaced by a new one, so toValue can pass null for each nested object and
        // get a new map back.
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // skipKeys applies at every depth, because toValue passes it down. A skipped key
                // is also left out inside nested objects.
                if (skipKeys == null || !skipKeys.contains(key)) {
                    // A key already in map is overwritten.
                    map.put(key, toValue(json.get(key), skipKeys));
                }
            }
        }
        return map;
    }

    public static Map<String, Object> toMap(JSONObject json, Map map) throws JSONException {
        return toMap(json, map, null);
    }

    /**
     * Appends to list without clearing it. A null array or a null list does nothing.
     */
    public static void fillList(JSONArray array, List list, Collection<String> skipKeys) throws JSONException {
        if (array != null && list != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i), skipKeys));
            }
        }
    }

    /**
     * The same as toMap with its return value dropped. The caller reads the map it passed in, so a
     * null map here loses the new map that toMap creates.
     */
    public static void jsonToMap(JSONObject json, Map map, Collection<String> skipKeys) throws JSONException {
        toMap(json, map, skipKeys);
    }

    public static void parseToMap(JSONObject json, Map map, Collection<String> skipKeys) throws JSONException {
        toMap(json, map, skipKeys);
    }

    public static void parseObject(JSONObject json, Map map, Collection<String> skipKeys) throws JSONException {
        toMap(json, map, skipKeys);
    }

    public static void parseJsonToMap(JSONObject json, Map map) throws JSONException {
        toMap(json, map, null);
    }

    private static Object toValue(Object value, Collection<String> skipKeys) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value, null, skipKeys);
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<Object>();
            fillList((JSONArray) value, list, skipKeys);
            return list;
        }
        // JSONObject.NULL is compared by identity; it is the single sentinel org.json uses for
        // JSON null.
        return value == JSONObject.NULL ? null : value;
    }
}
