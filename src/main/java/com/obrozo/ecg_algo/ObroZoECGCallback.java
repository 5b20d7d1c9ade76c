/*
 * Receives output from ObroZoECG on the caller's own thread, during requestECGAnalysis or any
 * failed check. obrozoECGDataReceived gets one of ObroZoECG's MSG_ECG_ types with its value, and
 * ecgException gets one of the integer codes declared here.
 */
package com.obrozo.ecg_algo;

public interface ObroZoECGCallback {  
    
    /**
     * In every shown call, msg is an int boxed as Integer.
     */
    void obrozoECGDataReceived(int msgType, Object msg);
    /**
     * Used in place of thrown exceptions; the call that reported the code then returns early.
     */
    void ecgException(int exception);
    
    /** Exceptions **/
    /* Load Error */
    public final static int ECG_MISS_SHARED_LIBRARY = 100;
    public final static int ECG_SDK_HAS_NOT_BEEN_INITIALIZED = 101;
    /* Profile Error */
    public final static int ECG_USER_PROFILE_HAS_NOT_BEEN_SET_UP = 102;
    /** Sub-enumeration **/
    public final static int ECG_USER_PROFILE_CORRUPTED_DATA = 104;
    public final static int ECG_USER_PROFILE_EMPTY_FILE = 105;
    
    /* Setup Error */
    public final static int ECG_INVALID_INPUT_AGE = 106;
    public final static int ECG_INVALID_INPUT_NAME = 107;
    public final static int ECG_INVALID_INPUT_HEIGHT = 108;
    public final static int ECG_INVALID_INPUT_WEIGHT = 109;
    public final static int ECG_INVALID_INPUT_PATH = 114;
    public final static int ECG_INVALID_CREATE_FILE = 115;
    /* Analysis Error */
    public final static int ECG_INSUFFICIENT_DATA = 117;
    /**
     * Reported by setupSDKProperty for rates outside 150 to 1200.
     */
    public final static int ECG_INVALID_INPUT_SAMPLE_RATE = 118;
    public final static int ECG_INVALID_INPUT_LICENSE = 119;
    /**
     * Reported when an evaluation license goes past 3000 uses.
     */
    public final static int ECG_EXCEPTION_LICENSE_EXPIRED = 120;
    
}
