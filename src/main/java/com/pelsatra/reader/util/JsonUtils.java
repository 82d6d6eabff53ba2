/*
 * Null-tolerant helpers over org.json. Each getter first checks for a non-null container and a
 * non-empty, present key, or an index in range. When that check fails, it returns 0, "", false,
 * null or the given default. Parsing returns null instead of throwing, and the write helpers
 * ignore a null container.
 */
package com.pelsatra.reader.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * JSONObject.has is true even when the key maps to JSON null, so the getters then fall through
     * to org.json's own fallback for that value.
     */
    private static boolean hasKey(JSONObject jsonObj, String key) {
        return jsonObj != null && !TextUtils.isEmpty(key) && jsonObj.has(key);
    }

    private static boolean isValidIndex(JSONArray jsonArray, int index) {
        return jsonArray != null && index >= 0 && index < jsonArray.length();
    }

    public static JSONObject newJsonObject() {
        return new JSONObject();
    }

    /**
     * Returns null for malformed JSON or a null string, after printing the stack trace.
     */
    public static JSONObject parseObject(String jsonStr) {
        try {
            return new JSONObject(jsonStr);
        } catch (Exception e) {
            e.fillInStackTrace().printStackTrace();
            return null;
        }
    }

    public static JSONArray newJsonArray() {
        return new JSONArray();
    }

    public static JSONArray parseArray(String jsonStr) {
        try {
            return new JSONArray(jsonStr);
        } catch (Exception e) {
            e.fillInStackTrace().printStackTrace();
            return null;
        }
    }

    public static int optInt(JSONObject jsonObj,String key){
        if(hasKey(jsonObj,key)){
            return jsonObj.optInt(key);
        }
        return 0;
    }

    /**
     * The default applies only when the key is absent. A key that is present with a non-numeric
     * value makes optInt return 0: for {"a":"x"}, optIntOrDefault(obj, "a", 5) gives 0.
     */
    public static int optIntOrDefault(JSONObject jsonObj,String key,int defaultValue){
        if(hasKey(jsonObj,key)){
            return jsonObj.optInt(key);
        }
        return defaultValue;
    }

    /**
     * For a present key whose value is not a number, org.json's optDouble yields NaN, not 0.
     */
    public static double optDouble(JSONObject jsonObj,String key){
        if(hasKey(jsonObj,key)){
            return jsonObj.optDouble(key);
        }
        return 0;
    }

    public static String optString(JSONObject jsonObj,String key){
        if(hasKey(jsonObj,key)){
            return jsonObj.optString(key);
        }
        return "";
    }

    public static boolean optBoolean(JSONObject jsonObj,String key){
        if(hasKey(jsonObj,key)){
            return jsonObj.optBoolean(key);
        }
        return false;
    }

    public static Object opt(JSONObject jsonObj,String key){
        if(hasKey(jsonObj,key)){
            return jsonObj.opt(key);
        }
        return null;
    }

    public static JSONObject optJSONObject(JSONObject jsonObj,String key){
        if(hasKey(jsonObj,key)){
            return jsonObj.optJSONObject(key);
        }
        return null;
    }

    public static JSONArray optJSONArray(JSONObject jsonObj, String key){
        if(hasKey(jsonObj,key)){
            return jsonObj.optJSONArray(key);
        }
        return null;
    }

    /**
     * The index must satisfy 0 <= index < length; for example, index 3 on a 3-element array
     * returns "".
     */
    public static String optArrayString(JSONArray jsonArray,int index){
        if(isValidIndex(jsonArray,index)){
            return jsonArray.optString(index,"");
        }
        return "";
    }

    public static int optArrayInt(JSONArray jsonArray,int index){
        if(isValidIndex(jsonArray,index)){
            return jsonArray.optInt(index,0);
        }
        return 0;
    }

    public static JSONObject optArrayObject(JSONArray jsonArray,int index){
        if(isValidIndex(jsonArray,index)){
            return jsonArray.optJSONObject(index);
        }
        return null;
    }

    /**
     * A null object or empty key is ignored. Errors from put, such as a non-finite number, are
     * printed, and the object is left unchanged.
     */
    public static void putValue(JSONObject jsonObj, String key, Object value){
        try {
            if(jsonObj != null && !TextUtils.isEmpty(key)){
                jsonObj.put(key, value);
            }
        } catch (Exception e) {
            e.fillInStackTrace().printStackTrace();
        }
    }

    public static void appendValue(JSONArray jsonArray, Object object) {
        if (jsonArray != null) {
            jsonArray.put(object);
        }
    }

}
