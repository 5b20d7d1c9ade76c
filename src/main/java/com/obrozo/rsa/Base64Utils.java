/*
 * Converts between byte arrays and Android's Base64 text with the DEFAULT flag, which is how
 * RSAUtils reads its key string.
 */
package com.obrozo.rsa;

import android.util.Base64;

/**
 * @description:Base64编码与解码
 */
public class Base64Utils {

    /**
     * byte[]编码为base64类型String
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * 解码base64类型String为byte[]
     */
    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
