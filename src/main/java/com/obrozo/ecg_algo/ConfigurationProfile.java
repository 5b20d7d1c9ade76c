/*
 * Keeps a usage-counted license state in the app's default shared preferences. The constructor
 * loads an RSA private key and a DES key, reusing the stored DES key or generating a new one.
 * setSDKProfile then RSA-decrypts a Base64 license, checks it against three accepted keyword
 * patterns and maps it to a tier. It writes back a DES-encrypted copy of the license with the
 * usage counter embedded in it. The constructor must run first, because privateKey, desKey and
 * desUtils are set there and every later call relies on them.
 */
package com.obrozo.ecg_algo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.obrozo.rsa.Base64Utils;
import com.obrozo.rsa.DESUtils;
import com.obrozo.rsa.RSAUtils;

import java.security.PrivateKey;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class ConfigurationProfile {
    
    
    // SDK Profile
    public int sdkFlag;
    public int sdkTimeBound;
    private PrivateKey privateKey; 
    private DESUtils desUtils;
    /**
     * Base64 text of the DES key. It stays only in memory until setSDKProfile saves it under
     * "NSK000-002" in the same commit as the encrypted counter, so the counter is always stored
     * next to the key that can decrypt it.
     */
    private String desKey;
    
    // Shared Preferences
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    
    public ConfigurationProfile(Context context) {
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is kept for the object's lifetime and committed once at the end of
        // setSDKProfile.
        prefsEditor = prefs.edit();
        
        try {
            privateKey = RSAUtils.loadPrivateKey("YOUR_RSA_PRIVATE_KEY");
            
            // Reusing the stored key is required: the counter entry "NSK000-001" was encrypted
            // with it, and a newly generated key could not decrypt that entry.
            if (prefs.contains("NSK000-002")) {
                // DESKey has been saved to shared preference
                desKey = prefs.getString("NSK000-002", "");
            } else {
                // With no stored key, each construction generates a different DES key until
                // setSDKProfile persists one.
                KeyGenerator keyGen = KeyGenerator.getInstance("DES");
                SecretKey desSecret = keyGen.generateKey();
                byte[] raw = desSecret.getEncoded();
                desKey = Base64.encodeToString(raw, Base64.DEFAULT);
            }
            desUtils = new DESUtils(desKey);
            
        } catch (Exception e) {
            // A failure here is only logged, so privateKey or desUtils can stay null for later
            // calls.
            e.printStackTrace();            
            Log.e("ObroZoECGAlgorithm", "Load Key Fail");
        }
    }
    
    /**
     * Returns -1 for an unrecognised license, -2 for an evaluation license past its use limit, and
     * 0, 1 or 2 for the evaluation, advanced and full tiers. Every call that passes the pattern
     * check counts as one use and is saved, whatever the result.
     */
    public int setSDKProfile(String licenseStr) {
        
        byte[] keyEnByte = Base64Utils.decode(licenseStr);
        // decrypt license
        byte[] keyByte = RSAUtils.decryptData(keyEnByte, privateKey);
        String profile = new String(keyByte);
        
        // extract original license keyword
        int licenseStartIdx = profile.indexOf("NSK");
        // Drops any bytes before the first "NSK". When "NSK" is absent, indexOf gives -1 and
        // Math.max keeps the whole string.
        profile = profile.substring(Math.max(licenseStartIdx, 0));
        
        if (profile == null || profile.isEmpty() || 
                (!profile.contains("NSK-CUSTOMER%EVA$2015@") 
                && !(profile.contains("NSK@") && profile.contains("-CUSTOMER$2015%FUL"))
                && !(profile.contains("NSK-CUSTOMER@") && profile.contains("%ADV$2015")))) {
            
            return -1;
        }
        
        // get the usage counter
        int counter = 0;
        if (prefs.contains("NSK000-001")) {
            String decCounter = "";
            try {
                decCounter = desUtils.decrypt(prefs.getString("NSK000-001", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The counter is the four characters right after the first '$'. For example, a stored
            // "...%EVA$0042@" yields 42.
            int idxCounter = decCounter.indexOf('$');
            counter = Integer.parseInt(decCounter.substring(idxCounter + 1, idxCounter + 5));               
        }
        
        int retFlag = -1;
        int idxType = profile.indexOf('%');
        // The four characters starting at the first '%' pick the tier. For example, "%ADV" gives
        // 1; a marker matching no branch keeps -1.
        String profileType = profile.substring(idxType, idxType + 4);
        if (profileType.equals("%EVA")) {
            retFlag = 0;
            // counter + 1 is the use being made now, so uses 1 through 3000 pass and the 3001st
            // returns -2. The counter is still incremented and saved afterwards.
            if (counter + 1 > 3000) {
                //expired
                retFlag = -2;
            }
        } else if (profileType.equals("%ADV")) {
            retFlag = 1;
        } else if (profileType.equals("%FUL")) {
            retFlag = 2;
        }
        
        // Update counter
        counter = counter+1;
        // Every "2015" becomes the zero-padded count. For example, counter 43 turns "$2015" into
        // "$0043", which is where the next call reads the counter back.
        String newProfile = profile.replaceAll("2015", String.format("%04d", counter));
        String encNewProfile = "";
        try {
            encNewProfile = desUtils.encrypt(newProfile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefsEditor.putString("NSK000-001", encNewProfile);
        prefsEditor.putString("NSK000-002", desKey);
        prefsEditor.commit();
        return retFlag;
    }

}
