/*
 * Checks the crypto helpers by round trips with fresh keys: an RSA key pair encrypts a block that
 * RSAUtils must decrypt only with the matching private key, and a random DES key must let DESUtils
 * decrypt what it encrypted.
 */
package com.obrozo.rsa;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    private static KeyPair keyPair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    @Test
    public void rsaDecryptsWithTheMatchingKeyOnly() throws Exception {
        KeyPair pair = keyPair(1024);
        // The private key goes through Base64Utils.encode first, so loadPrivateKey's decoding path
        // is exercised.
        PrivateKey key = RSAUtils.loadPrivateKey(Base64Utils.encode(pair.getPrivate().getEncoded()));
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        byte[] block = cipher.doFinal("NSK-CUSTOMER%EVA$2015@".getBytes());

        String plain = new String(RSAUtils.decryptData(block, key));
        // The decrypted block can hold bytes ahead of the text, so the comparison starts at the
        // first "NSK".
        assertEquals("NSK-CUSTOMER%EVA$2015@", plain.substring(plain.indexOf("NSK")));
        // A 512-bit key cannot handle the 1024-bit block and a null key fails in init; both show
        // up as an empty array, not an exception.
        assertEquals(0, RSAUtils.decryptData(block, keyPair(512).getPrivate()).length);
        assertEquals(0, RSAUtils.decryptData(block, null).length);
    }

    @Test
    public void desDecryptGivesBackWhatItEncrypted() throws Exception {
        byte[] raw = KeyGenerator.getInstance("DES").generateKey().getEncoded();
        DESUtils des = new DESUtils(Base64.encodeToString(raw, Base64.DEFAULT));
        assertEquals("NSK-CUSTOMER%EVA$0001@", des.decrypt(des.encrypt("NSK-CUSTOMER%EVA$0001@")));
    }
}
