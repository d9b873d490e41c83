/*
 * Splits a URL query string into a TreeMap sorted by key, URL-decoding values but not keys.
 */
package com.taltarel.shangkeduo.util;

import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;

public class UrlUtils {
	/**
	 * 解析URL参数
	 *
     * @param query eg: code=111&a=b
     * @return eg: Map<String, String> {{code=111}, {a=b}}
     */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new TreeMap<String, String>();
        if (!TextUtils.isEmpty(query)) {
            String[] pairs = query.split("&");
            for (String s : pairs) {
                if (!TextUtils.isEmpty(s)) {
                    // split drops trailing empty strings, so "a=" gives one part and maps a to "".
                    // "a=b=c" gives three parts and is skipped, and a repeated key keeps its last
                    // value.
                    String[] keyValue = s.split("=");
                    if (keyValue.length == 2)
                        map.put(keyValue[0], decode(keyValue[1]));
                    else if (keyValue.length == 1)
                        map.put(keyValue[0], "");
                }
            }
        }

        return map;
    }

    public static String decode(String s) {
        // Turns '+' into a space and %XX escapes into characters, using the platform default
        // charset.
        return URLDecoder.decode(s);
    }
}
