/*
 * Loads an RSA private key from Base64 PKCS#8 text and decrypts raw RSA blocks with it, turning
 * every decryption failure into an empty result.
 */
package com.obrozo.rsa;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * @description:RSA算法，解密
 */
public class RSAUtils {

    /**
     * 从base64类型的PKCS#8字符串加载私钥
     */
    public static PrivateKey loadPrivateKey(String privateKeyStr) throws Exception {
        byte[] keyBytes = Base64Utils.decode(privateKeyStr);
        // Bytes that are not a valid PKCS#8 RSA key make generatePrivate throw, and that exception
        // reaches the caller.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }

    /**
     * 用私钥解密，无法解密时返回空数组
     */
    public static byte[] decryptData(byte[] encryptedData, PrivateKey privateKey) {
        try {
            // NoPadding strips nothing, so the output keeps the whole block, any leading zero
            // bytes included.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(encryptedData);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
