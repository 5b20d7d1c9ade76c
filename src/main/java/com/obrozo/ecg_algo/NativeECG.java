/*
 * Loads the ObroZoECG native library once, when the class is first used, and exposes its static
 * entry points. ObroZoECG calls them in a fixed order: it sets the filter mode, power-line
 * frequency and sample rate, then calls nskECGInit. After that it pushes raw samples one at a time
 * with nskECGUpdate and polls beat, R-R, heart-rate, quality, HRV, mood, heart-age and stress
 * results. None of the methods takes an instance handle, so every ObroZoECG object drives the same
 * native calls.
 */
package com.obrozo.ecg_algo;

import android.app.Activity;

public class NativeECG extends Activity {

    /**
     * Set to 1 when the library cannot be linked. setupSDKProperty checks it and reports a missing
     * library instead of calling any native method.
     */
    public static int loadLibraryException = 0;

    static {
        try {
            System.loadLibrary("ObroZoECG");
        } catch (UnsatisfiedLinkError e) {
            // Catching the link error keeps class initialisation from failing, so the flag itself
            // stays readable.
            loadLibraryException = 1;
        }
    }

    /**
     * Get ObroZo ECG algorithm version
     */
    public static native String nskECGGetAlgoVersion();
    
    /**
     * Core functions
     */
    public static native void nskECGSetRawSampleRate(int sampleRate);
    public static native void nskECGSetFilterFlag(int flag);
    public static native void nskECGSetPowerlineFreg(int freq);
    public static native void nskECGInit();
    public static native void nskECGAfibInit(double d);
    public static native int nskECGAfibDetect(int rrInterval);
    public static native void nskECGUpdate(int raw);
    public static native int nskECGIsNewBeat();
    public static native int nskECGGetSampleCount();
    public static native int nskECGGetRRintCount();
    public static native int nskECGGetSmoothedRaw();
    public static native int nskECGGetHRRobust();
    public static native int nskECGComputeMoodNow();
    public static native int nskECGGetSignalQuality();
    public static native int nskECGGetOverallSignalQuality();
    public static native int nskECGGetRRint();
    public static native int nskECGComputeHeartRateNow();
    public static native int nskECGComputeHRVNow();
    /**
     * ObroZoECG passes its 128-entry profileData array here and to nskECGComputeStress, then reads
     * nskECGGetUpdatedProfileData to save the result.
     */
    public static native int nskECGComputeHeartAge(int age, int[] hrProfile);
    public static native int nskECGComputeStress(int stressFlag, int gender, int age, int height, int weight, int[] stressHrProfile);
    public static native int[] nskECGGetUpdatedProfileData();

}
