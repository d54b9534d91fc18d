/*
 * Null-tolerant UTF-8 URL encoding and decoding, used to build query strings.
 */
package com.talritix.driver.internet;

import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlCharset {
    private static final String defaultCharset = "utf-8";

    /**
     * Null becomes an empty string, and other values are form-encoded, so a space becomes "+" and
     * "a&b" becomes "a%26b". If encoding throws, the input is returned unchanged.
     */
    public static String encode(String value) {
        if (value == null) {
            value = "";
        } else {
            try {
                value = URLEncoder.encode(value, defaultCharset);
            } catch (Exception e) {
                Log.e("UrlCharset", e.toString());
            }
        }
        return value;
    }

    /**
     * Mirrors encode: null gives "", and a failed decode, such as a malformed % sequence, returns
     * the input unchanged.
     */
    public static String decode(String value) {
        if (value == null) {
            value = "";
        } else {
            try {
                value = URLDecoder.decode(value, defaultCharset);
            } catch (Exception e) {
                Log.e("UrlCharset", e.toString());
            }
        }
        return value;
    }
}
