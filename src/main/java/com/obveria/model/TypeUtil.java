/*
 * Static helpers that read loosely typed values from parsed JSON for the models.
 */
package com.obveria.model;

import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 类型转换帮助类
 */
public class TypeUtil {

    // Parses a JSON object. json-simple also takes a trailing comma before "}", as AI replies
    // sometimes hold.
    @SuppressWarnings("unchecked")
    public static Map<String, Object> jsonStrToMap(String s) {
        try {
            return (Map<String, Object>) new JSONParser().parse(s);
        } catch (ParseException e) {
            // The checked ParseException is rethrown unchecked, with its cause kept.
            throw new IllegalArgumentException("Not a JSON object: " + e, e);
        }
    }

    // The value as a list of maps when it is a list, otherwise null.
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> CastToList_SO(Object o) {
        // Element types are not checked, so a list of non-maps fails only when an element is used
        // as a map.
        if (o instanceof List) return (List<Map<String, Object>>) o;
        return null;
    }

    public static String ObjToStr(Object o) {
        // Null stays null instead of becoming "null", so a missing key stays null in saved maps.
        if (o == null) return null;
        return o.toString();
    }
}
