/*
 * Wraps java.util.Base64's standard encoder and decoder. decode trims surrounding whitespace first
 * and throws IllegalArgumentException on invalid input.
 */
package com.mivivan.sdk.Util;

/**
 * Base64 编解码（本地账号文件）
 */
public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data.trim());
    }
}
