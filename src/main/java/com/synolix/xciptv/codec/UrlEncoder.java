/*
 * A single static helper that reverses form-style URL escaping, reading the escaped bytes as
 * UTF-8.
 */
package com.synolix.xciptv.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Stored account values are kept URL-encoded; decode gives them back before they are joined into
 * a request URL.
 */
public class UrlEncoder {
    public static String decode(String value) {
        try {
            // Percent escapes are read as UTF-8 bytes and '+' becomes a space, so "a%2Fb+c" gives
            // "a/b c".
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
