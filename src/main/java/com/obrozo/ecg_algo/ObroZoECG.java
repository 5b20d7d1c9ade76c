/*
 * Wraps the native ECG routines in a stateful analyser that reports results and errors through an
 * ObroZoECGCallback instead of return values or thrown exceptions. After construction,
 * setupSDKProperty must succeed with a valid license and sample rate, because every public method
 * checks the initialized flag first. Samples then go to requestECGAnalysis, which pushes
 * smoothed-wave values for each sample and measurements for each beat to the callback.
 * setUserProfile binds a per-user text file of 128 comma-separated integers. getHeartAge and
 * getStress pass that data to the native code and rewrite the file with its updated version.
 */
package com.obrozo.ecg_algo;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ObroZoECG {
    
    /* MSG interface variables */
    private static ObroZoECGCallback callback;

    public static final int MSG_ECG_RPEAK_DETECTED          = 400;
    public static final int MSG_ECG_ROBUST_HEART_RATE       = 401;
    public static final int MSG_ECG_HEART_RATE              = 402;
    public static final int MSG_ECG_SMOOTHED_WAVE           = 404;
    public static final int MSG_ECG_R2R_INTERVAL            = 405;
    public static final int MSG_ECG_HRV                     = 406;
    public static final int MSG_ECG_R2R_COUNT               = 407;
    public static final int MSG_ECG_SIGNAL_QUALITY          = 408;
    public static final int MSG_ECG_OVERALL_SIGNAL_QUALITY  = 409;
    
    /* Others */
    private Context context;
    private boolean logEnabled = false;
    /**
     * Set true only at the end of a fully successful setupSDKProperty. Every other public entry
     * point reports an exception and bails out while it is false.
     */
    private boolean initialized;
    private int exceptionCode;
    private ConfigurationProfile configProfile;
    private boolean smoothedWaveEnabled;
    
    /**
     * Last R-R interval count read from native code on a beat. getMood, getHeartAge and getStress
     * refuse to compute until it reaches 30.
     */
    private int rrIntCount = 0;
    /**
     * Static, shared by all instances. It sets when the smoothed wave switches from echoing raw
     * input to native output.
     */
    private static int sampleRate;
    
    /*AFIB report*/
    private boolean afibEnabled;
    /**
     * -1 means no detection result yet. Once it becomes 1, detection stops until resetECGAnalysis
     * sets it back to -1.
     */
    private int afibResult = -1;
    
    // User profile for Heart Age & Stress
    private String userName;
    private int userAge;
    private int userGender;
    private int userHeight;
    private int userWeight;
    private boolean profileSet = false;
    /**
     * 128 integers, either loaded from the user's file or zeroed, and handed to the native
     * heart-age and stress calculations.
     */
    private int[] profileData;
    /**
     * True only once the profile file is known to exist, whether found or created; saveProfileFile
     * writes nothing until then.
     */
    private boolean profileDataReady = false;
    private File  profileDir;
    private File profileFile;
    private String profileFileName;
    private String storagePath = "";
    
    /**
     * A null context or callback returns early, leaving configProfile unset and initialized false.
     */
    public ObroZoECG(Context ctx, ObroZoECGCallback resultCallback) {
        
        // Check initialization
        if (ctx == null || resultCallback == null) {
            
            initialized = false;
            afibEnabled = false;
            
            if (ctx == null)
                Log.w("ObroZoECGAlgorithm", "Invalid Context input");
            if (resultCallback == null)
                Log.w("ObroZoECGAlgorithm", "Invalid Callback input");
            
            return;
        }
        
        this.context = ctx;
        
        //****** INIT CALLBACK INTERFACES
        this.callback                 = resultCallback;
        
        //****** INITIALIZE CONFIGURATION PROFILE
        this.configProfile = new ConfigurationProfile(this.context);   
    }
    
    /**
     * Setup SDK properties
     * @param licenseStr    The encrypted customer license string
     * @param fs            The sampling rate of the input ecg data from 150 ~ 1200
     * @param powerlineFreq The power line frequency (50Hz or 60Hz), 1 for filter mode 1, other values disable the smoothed wave
     */
    public void setupSDKProperty (String licenseStr, int fs, int powerlineFreq) {
        
        // Cleared first, so any failed check below leaves the SDK unusable even if an earlier
        // setup had succeeded.
        initialized = false;
        
        // Each call that passes the license pattern check consumes one license use, even when a
        // later sample-rate or library check fails.
        int ret = configProfile.setSDKProfile(licenseStr);
        if (ret == -1) {
            // throw exception
            Log.w("ObroZoECGAlgorithm", "Invalid input license");
            reportException(ObroZoECGCallback.ECG_INVALID_INPUT_LICENSE);
            return;
        } else if (ret == -2) {
            // throw exception
            Log.w("ObroZoECGAlgorithm", "License expired");
            reportException(ObroZoECGCallback.ECG_EXCEPTION_LICENSE_EXPIRED);
            return;
        }
        else if (ret < 0) return;
        
        if (fs < 150 || fs > 1200) {
            // throw exception
            reportException(ObroZoECGCallback.ECG_INVALID_INPUT_SAMPLE_RATE);
            return;
        }
        
        // Check for missing library
        if (NativeECG.loadLibraryException == 1) { 
            initialized = false;
            reportException(ObroZoECGCallback.ECG_MISS_SHARED_LIBRARY);
            Log.w("ObroZoECGAlgorithm", "Missing libObroZoECG.so library");
            return;
        }
        
        /* AFib detection stays enabled only for the ADV license when already enabled */
        if(ret == 1 && afibEnabled==true){
        	afibEnabled = true;
        } else {
        	afibEnabled = false;
        }
        
        // 50 or 60 selects native filter mode 2 together with that power-line frequency, and 1
        // selects mode 1 with no frequency. Any other value leaves the native filter settings
        // untouched and stops smoothed-wave messages.
        if (powerlineFreq == 50 || powerlineFreq ==60) {
            smoothedWaveEnabled = true;
            NativeECG.nskECGSetFilterFlag(2);
            NativeECG.nskECGSetPowerlineFreg(powerlineFreq);
        } else if (powerlineFreq == 1) {
            smoothedWaveEnabled = true;
            NativeECG.nskECGSetFilterFlag(1);
        } else {
            smoothedWaveEnabled = false; 
        }
        
        // initialized must be true before resetECGAnalysis, which checks it. The sample rate is
        // set before nskECGInit, so initialisation sees the new rate.
        initialized = true;
        ObroZoECG.sampleRate = fs;
        NativeECG.nskECGSetRawSampleRate(fs);
        resetECGAnalysis();
    }
    
    /**
     * ObroZo ECG Logging
     * @param enable - true to enable and false to disable log messages
     */
    public void enableLogCatMessages(boolean enable) {
    	if (!checkInitialized()) return;
        logEnabled = enable;
    }
    
    /**
     * ObroZo ECG Application Version
     */
    public String getVersion() {
    	if (!checkInitialized()) return "null";
        return "204";
    }
    
    /**
     * ObroZo ECG Algorithm Version
     * @return ECG algorithm version
     */
    public String getAlgoVersion() {
    	if (!checkInitialized()) return "null";
        return NativeECG.nskECGGetAlgoVersion();
    }

    /**
     * Reports ECG_SDK_HAS_NOT_BEEN_INITIALIZED through the callback on every failed check, so a
     * caller calling repeatedly before setup gets one exception per call.
     */
    private boolean checkInitialized() {
        if (initialized == false) {
            // throw exception
            reportException(ObroZoECGCallback.ECG_SDK_HAS_NOT_BEEN_INITIALIZED);
            Log.w("ObroZoECGAlgorithm", "ObroZoECG Algorithm SDK has not been initialized yet");
            return false;
        }   
        return true;
    }

    
    /**
     * Core functionality:
     * Routine to be called to reset Analysis variables on client side. 
     **/
    public void resetECGAnalysis() {
	
    	if (!checkInitialized()) return;
    	// Resets the native state, the local beat count and the AFib result together, so the
    	// 30-interval thresholds and AFib detection start over.
    	NativeECG.nskECGInit();
        rrIntCount = 0;
        afibResult = -1;
    }
    
    /**
     * Deprecated: has no effect.
     * @param numHeartBeats
     */
    public void setHRVOutputInterval(int numHeartBeats){
    	Log.i("ObroZoECGAlgorithm","Deprecated function - setHRVOutputInterval has been invoked.");
    }
    
    /**
     * Core functionality:
     * This routine will return the most recent Mood result from the algorithm.
     * NOTE: Returns -1 while fewer than 30 R-R intervals have been received.
     **/
    public int getMood() {
    	if(!checkInitialized()) return -1;
    	// Requires at least 30 R-R intervals; with 29 it reports ECG_INSUFFICIENT_DATA and returns
    	// -1.
    	if(rrIntCount<30){
    		reportException(ObroZoECGCallback.ECG_INSUFFICIENT_DATA);
    		return -1;
    	} else {
    		return NativeECG.nskECGComputeMoodNow();
    	}
    }
    
    /**
     * Deprecated: has no effect.
     * @param numHeartBeats
     */
    public void setMoodOutputPoint(int numHeartBeats){
    	Log.i("ObroZoECGAlgorithm","Deprecated function - setMoodOutputPoint has been invoked.");
    }
    
    private void clearProfileData(int startIdx, int endIdx) {
        for (int i = 0; i < profileData.length; i++)
            profileData[i] = 0;
    }
    
    
    /**
     * Uses only the last line of the file, which must hold exactly 128 comma-separated integers. A
     * wrong field count zeroes the data and reports corrupted data, and an empty file reports an
     * empty file. A missing file just zeroes the data with no exception.
     */
    private void loadProfileFile() {
        String line = "";
        FileReader fr = null; 
        BufferedReader br = null;
        
        if (!profileFile.exists()) {
            clearProfileData(0, profileData.length);
            return;
        }    
        
        try {
            fr = new FileReader(profileFile); 
            br = new BufferedReader(fr);
            
            try {
                String temp;
                while((temp = br.readLine()) != null) {
                    line = temp;
                }
            } catch (IOException e) {
                Log.w("ObroZoECGAlgorithm", "file BufferedReader read file error");
            }
            
            if(line.isEmpty()) { 
                Log.w("ObroZoECGAlgorithm", "empty file, fill all 0");
                clearProfileData(0, profileData.length);
                reportException(ObroZoECGCallback.ECG_USER_PROFILE_EMPTY_FILE);
            } else {
                // saveProfileFile ends the line with a trailing comma. String.split drops the
                // trailing empty field, so a saved file reads back as exactly 128 fields.
                String[] strIn = line.split(",");
                int len = strIn.length;
                if (len == profileData.length) {
                    for (int i = 0; i < len; i++)
                        profileData[i] = Integer.parseInt(strIn[i]);
                } else {
                    Log.w("ObroZoECGAlgorithm", "wrong size of data, probably corrupted, fill all 0");
                    clearProfileData(0, profileData.length);
                    reportException(ObroZoECGCallback.ECG_USER_PROFILE_CORRUPTED_DATA);
                }
            } 
        } catch (FileNotFoundException e) {
            Log.w("ObroZoECGAlgorithm", "no such a file exists: " + this.userName);
        }
        
        // br is non-null only if both readers opened, so fr is closed here too.
        if (br != null) {
            try {
                br.close();
                fr.close();
            } catch (IOException e) {
                Log.w("ObroZoECGAlgorithm", "close file reader error");
            }
        }
    }
    
    /**
     * Overwrites the file with the array the native code returns after a heart-age or stress
     * computation. The array is written as one line of comma-terminated integers, such as
     * "0,5,12,...,".
     */
    private void saveProfileFile() {
        FileWriter fw = null;
        BufferedWriter bw = null;
        PrintWriter out = null;
        
        if (profileDataReady) {
            try {
                // false truncates instead of appending, so the file always holds one line and
                // loadProfileFile's last-line read sees the latest data.
                fw = new FileWriter(profileFile, false);
                bw = new BufferedWriter(fw);
                out = new PrintWriter(bw);
                
                // get updated profile data from the native algorithm
                String profileDataStr = "";
                int[] outputData = NativeECG.nskECGGetUpdatedProfileData();
                for (int i : outputData)
                    profileDataStr += String.format("%d,", i);  
                Log.i("ObroZoECGAlgorithm", "Updated profile data: " + profileDataStr);
                out.print(profileDataStr);
            } catch (IOException e) {
                Log.w("ObroZoECGAlgorithm", "init file writer error");
            }
            
            if (out != null) {
                out.flush();
                out.close();
                try {
                    bw.close();
                    fw.close();
                } catch (IOException e) {
                    Log.w("ObroZoECGAlgorithm", "close file writer error");
                }
            }
        } else {
            // profile file is not ready
            if (logEnabled) Log.i("ObroZoECGAlgorithm", "File does not exsit");
            return;
        }
    }
    
    /**
     * Core Functionality:  Method to setup the user's profile. The use of setup values are required for 
     * the HeartAge & Stress calculation.
     * 
     **/
    public void setUserProfile(String uName, boolean gender, int age, int height, int weight, String storagePath) {
        // Checks name, age (16 to 90), height and weight (1 to 300) in that order and stops at the
        // first invalid one, reporting its code. Values already accepted keep their new settings,
        // and profileSet keeps its previous state.
        if(!checkInitialized()) return;
        
        if (uName.isEmpty()) {
            // throw exception
            reportException(ObroZoECGCallback.ECG_INVALID_INPUT_NAME);
            return;
        } else {
            // Update user profile file name & storage path          
            this.userName = uName;
            // The file is named after the user, for example "user1.txt" for name "user1".
            this.profileFileName = this.userName + ".txt";
            
            if (gender == true){
                this.userGender = 1;
            } else {
                this.userGender = 0;
            }
            
            if (age < 16 || age > 90) {
                //Throw exception
                reportException(ObroZoECGCallback.ECG_INVALID_INPUT_AGE);
                return;
            } else {
                this.userAge = age;
            }
            
            if (height <= 0 || height > 300) {
                //Throw exception
                reportException(ObroZoECGCallback.ECG_INVALID_INPUT_HEIGHT);
                return;
            } else {
                this.userHeight = height;
            }
            
            if (weight <= 0 || weight > 300) {
                //Throw exception
                reportException(ObroZoECGCallback.ECG_INVALID_INPUT_WEIGHT);
                return;
            } else {
                this.userWeight = weight;
            }
            
            // An empty path is reported but not fatal. It falls back to a fixed directory on
            // external storage when the storage is mounted; otherwise storagePath keeps its
            // previous value, which starts empty.
            if (!storagePath.isEmpty()) {
                // storagePath is valid
                this.storagePath = storagePath;
            } else {
                // Throw exception
                reportException(ObroZoECGCallback.ECG_INVALID_INPUT_PATH);

                // set storage path to user data folder by default
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    
                    String PATH = "/Android/data/com.obrozo.ecg/files/ECG";
                    this.storagePath = Environment.getExternalStorageDirectory() + PATH;
                }
            }

            if (!this.storagePath.isEmpty()) {
                profileDir = new File(this.storagePath);
                // mkdirs returns false for an existing directory, so isDirectory covers that case.
                // The outcome only affects logging.
                if (profileDir.mkdirs() || profileDir.isDirectory()) { 
                    if (logEnabled) Log.i("ObroZoECGAlgorithm", "Directory created successfully: " + this.storagePath);
                }
            }
            
            // init profile data
            profileData = new int[128];
            profileFile = new File(profileDir, profileFileName);
           
            // A new file starts with all-zero data and is marked ready to save. If creation fails,
            // it is reported and profileDataReady keeps its previous value. An existing file is
            // marked ready and its data loaded.
            if (!profileFile.exists()) {
                try {
                    profileFile.createNewFile();
                    if (logEnabled) Log.i("ObroZoECGAlgorithm", "create new file: " + profileFileName);
                    clearProfileData(0, profileData.length);
                    profileDataReady = true;
                } catch (IOException e) {
                    reportException(ObroZoECGCallback.ECG_INVALID_CREATE_FILE);
                    Log.w("ObroZoECGAlgorithm", "Create new file error: "+ profileFileName);
                }
            } else {
                // file does exists, load data
                if (logEnabled) Log.i("ObroZoECGAlgorithm", "file exsits, load data");
                profileDataReady = true;
                loadProfileFile();
            }   
            // From here getHeartAge and getStress accept calls for this user.
            profileSet = true;
        }
    }
    
    /**
     * Deprecated: has no effect.
     **/
    public void resetHeartAge() {
    	Log.i("ObroZoECGAlgorithm","Deprecated function - resetHeartAge has been invoked.");
    }
    
    /**
     * Deprecated: has no effect.
     */
    public void setHeartAgeOutputPoint(int output){
    	Log.i("ObroZoECGAlgorithm","Deprecated function - setHeartAgeOutputPoint has been invoked.");
    }
    
    /**
     * Core Functionality:  Routine to be called for Heart Age calculation.
     **/
    public int getHeartAge() {
        if(!checkInitialized()) return -1;
        
        if (this.rrIntCount < 30) {
            reportException(ObroZoECGCallback.ECG_INSUFFICIENT_DATA);
            return -1;
        }
        
        if (!profileSet) {
            Log.i("HeartAge", "User profile has not set up yet");
            reportException(ObroZoECGCallback.ECG_USER_PROFILE_HAS_NOT_BEEN_SET_UP);
            return -1;
        }
        
        // The native code reads the age and profileData. The updated data it exposes afterwards is
        // fetched and written to disk by saveProfileFile.
        int ret = NativeECG.nskECGComputeHeartAge(this.userAge, profileData);
        // Save the updated profile data
        saveProfileFile();
        return ret;
    }
    
    /**
     * Deprecated: has no effect.
     */
    public void resetStress() {
    	Log.i("ObroZoECGAlgorithm","Deprecated function - resetStress has been invoked.");
    }
    
    /**
     * Deprecated: has no effect.
     */
    public void setStressParameters(int parameters){
    	Log.i("ObroZoECGAlgorithm","Deprecated function - setStressParameters has been invoked.");
    }
    
    /**
     * Deprecated: has no effect.
     */
    public void setStressOutputPoint(int numHeartBeats){
    	Log.i("ObroZoECGAlgorithm","Deprecated function - setStressOutputPoint has been invoked.");
    }
    
    /**
     * Core Functionality:  Routine to be called to retrieve the most recent Stress calculation.
     **/
    public int getStress() {
        if(!checkInitialized()) return -1;
        
        if(this.rrIntCount < 30) {
            reportException(ObroZoECGCallback.ECG_INSUFFICIENT_DATA);
            return -1;
        }
        
        if (!profileSet) {
            reportException(ObroZoECGCallback.ECG_USER_PROFILE_HAS_NOT_BEEN_SET_UP);
            return -1;
        }
        
        int stressFlag = 0;
        // Passes gender as 1 or 0, plus age, height, weight and the same profileData used for
        // heart age.
        int ret = NativeECG.nskECGComputeStress(stressFlag, this.userGender, this.userAge, this.userHeight, this.userWeight, profileData);
        // Save the updated profile data
        saveProfileFile();
        return ret;
    }
    
    /**
     * Core functionality:
     * Feed one sample to the ECG analysis. 
     * @param data - sample data
     * @param type - 200 for ECG data, 0 to output a zero smoothed wave value
     */
    public void requestECGAnalysis(int data, int type){
        // For a type-200 sample, the steps run in order: update native state, emit the smoothed
        // wave, and on a new beat emit R-peak, R-R interval, heart rate, robust heart rate, signal
        // quality and overall quality. It then runs AFib detection, and if the R-R count changed,
        // emits the count and, above 30, HRV. Type values other than 200 and 0 are ignored.
        if(!checkInitialized()) return;
        
        if (type == 200) {
            NativeECG.nskECGUpdate(data);
            
            if(smoothedWaveEnabled == true) {
               // Until the native sample count exceeds sampleRate × 2.486, the raw input is
               // echoed. For example, at 250 Hz the limit is 621.5, so native smoothed values are
               // used from sample 622 on.
               if (NativeECG.nskECGGetSampleCount() > sampleRate * 2.486)
                   callback.obrozoECGDataReceived(MSG_ECG_SMOOTHED_WAVE, NativeECG.nskECGGetSmoothedRaw());
               else
                   callback.obrozoECGDataReceived(MSG_ECG_SMOOTHED_WAVE, data);
            }
            
            int isNewBeat = NativeECG.nskECGIsNewBeat();
            if(isNewBeat == 1) {
                // Read before any callback runs, so both values belong to this beat.
                int rr = NativeECG.nskECGGetRRint();
                int rrIntCount_tmp = NativeECG.nskECGGetRRintCount();
                
                // isNewBeat is always 1 at this point.
                callback.obrozoECGDataReceived(MSG_ECG_RPEAK_DETECTED, isNewBeat);
                callback.obrozoECGDataReceived(MSG_ECG_R2R_INTERVAL, rr);
                callback.obrozoECGDataReceived(MSG_ECG_HEART_RATE, NativeECG.nskECGComputeHeartRateNow());
                callback.obrozoECGDataReceived(MSG_ECG_ROBUST_HEART_RATE, NativeECG.nskECGGetHRRobust());
                callback.obrozoECGDataReceived(MSG_ECG_SIGNAL_QUALITY, NativeECG.nskECGGetSignalQuality());
                callback.obrozoECGDataReceived(MSG_ECG_OVERALL_SIGNAL_QUALITY, NativeECG.nskECGGetOverallSignalQuality());
                
             
                /* Run AFib detection until a positive result */                    
                if(afibResult!= 1 && afibEnabled==true) {
                	int afibResult_tmp = NativeECG.nskECGAfibDetect(rr);
                	if(afibResult_tmp!=-1){
                		afibResult = afibResult_tmp;
                	}
                }      
                
                
                // HRV is sent only when the count changed and exceeds 30, so from the 31st
                // interval on. The getters above already accept exactly 30.
                if (this.rrIntCount != rrIntCount_tmp) {
                    this.rrIntCount = rrIntCount_tmp;
                    callback.obrozoECGDataReceived(MSG_ECG_R2R_COUNT, this.rrIntCount);

                    if(this.rrIntCount > 30) { 
                        callback.obrozoECGDataReceived(MSG_ECG_HRV, NativeECG.nskECGComputeHRVNow()); 
                    }
                }
            }
        }else if(type == 0) {
        	// Type 0 keeps the smoothed-wave stream going with a 0 value without touching the
        	// native state.
        	if(smoothedWaveEnabled == true) {
        		callback.obrozoECGDataReceived(MSG_ECG_SMOOTHED_WAVE, 0);
        	}
        }
    }
    
    /**
     * Deprecated: R-R interval count is reported through the callback
     * @return always 0
     */
    public int getTotalRRintNum() {
        Log.i("ObroZoECGAlgorithm","Deprecated function - getTotalRRintNum has been invoked.");
        return 0;
    }
    
    /**
     * Deprecated: signal quality is reported through the callback on each beat
     * @return always 0
     */
    public int getSignalQuality(){
    	Log.i("ObroZoECGAlgorithm","Deprecated function - getSinglaQuality has been invoked.");
    	return 0;
    }
    
    /** 
     * Deprecated: overall signal quality is reported through the callback on each beat
     * @return always 0
     */
    public int getOverallSignalQuality(){
    	Log.i("ObroZoECGAlgorithm","Deprecated function - getOverallSignalQuality has been invoked.");
    	return 0;
    }
    
    /**
     * Deprecated: heart rate is reported through the callback on each beat
     * @return always 0
     **/
    public int computeHeartRateNow() {
      	Log.i("ObroZoECGAlgorithm","Deprecated function - computeHeartRateNow has been invoked.");
      	return 0;
    }

    
    /**
     * Deprecated: HRV is reported through the callback
     * @return always 0
     */
    public int computeHRVNow(){
    	Log.i("ObroZoECGAlgorithm","Deprecated function - computeHRVNow has been invoked.");
    	return 0;
    }
    
    private void reportException(int exceptionCode) {
        // The most recent code is kept in exceptionCode; callers learn of errors only through
        // ecgException.
        this.exceptionCode = exceptionCode ;
        callback.ecgException(this.exceptionCode);
    }
}
