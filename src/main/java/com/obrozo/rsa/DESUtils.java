/*
 * Encrypts UTF-8 text to a Base64 string and back, using two ciphers built once from a
 * Base64-encoded key in the constructor. Each call to encrypt or decrypt is a complete doFinal
 * operation, so calls do not depend on one another.
 */
package com.obrozo.rsa;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * @description:DES算法，加密
 */
public class DESUtils {
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public DESUtils(String str) {
        byte[] key = Base64.decode(str, Base64.DEFAULT);
        // 生成密匙对象
        SecretKeySpec dks = new SecretKeySpec(key, 0, key.length, "AES");
        try {
            encryptCipher = Cipher.getInstance("DES");
            decryptCipher = Cipher.getInstance("DES");
            // Both ciphers must be initialised with the same key before any doFinal call; any
            // GeneralSecurityException is rethrown unchecked.
            encryptCipher.init(Cipher.ENCRYPT_MODE, dks);
            decryptCipher.init(Cipher.DECRYPT_MODE, dks);
        } catch (GeneralSecurityException e) {
            // 不声明地重新抛出受检异常
            throw sneakyThrow(e);
        }
    }

    /**
     * 加密
     */
    public String encrypt(String str) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        byte[] ptext = str.getBytes("UTF8");
        // DES算法
        byte[] ctext = encryptCipher.doFinal(ptext);
        // byte[]编码为base64类型String
        String str2 = Base64Utils.encode(ctext);
        return str2;
    }

    /**
     * 解密
     */
    public String decrypt(String str) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        // 解码base64类型String为byte[]
        byte[] ctext = Base64Utils.decode(str);
        // DES算法
        byte[] ptext = decryptCipher.doFinal(ctext);
        return new String(ptext, "UTF8");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
