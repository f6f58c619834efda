package com.zoho.cache.util;

import java.util.Map;

import org.json.JSONObject;

public class JSONParser {

    /**
     * A JSON object as nested maps: objects become maps, arrays lists, and numbers, strings and
     * booleans stay as they are. Text that is not a JSON object throws org.json.JSONException.
     */
    public static Map<String, Object> parseJsonToMap(String json) {
        return new JSONObject(json).toMap();
    }
}
