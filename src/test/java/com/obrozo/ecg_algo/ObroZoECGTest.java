/*
 * Checks ObroZoECG's guard paths under Robolectric: a recording callback collects message types
 * and exception codes, and each test asserts which codes arrive for bad input, for calls made
 * before setup and for deprecated calls.
 */
package com.obrozo.ecg_algo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ObroZoECGTest {

    /**
     * Filled by the callback built in setUp; JUnit makes a new instance per test, so each test
     * starts with both lists empty.
     */
    private final List<Integer> exceptions = new ArrayList<>();
    private final List<Integer> messages = new ArrayList<>();
    private Context context;
    private ObroZoECG ecg;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ecg = new ObroZoECG(context, new ObroZoECGCallback() {
            @Override public void obrozoECGDataReceived(int msgType, Object msg) { messages.add(msgType); }
            @Override public void ecgException(int exception) { exceptions.add(exception); }
        });
    }

    @Test
    public void nullContextOrCallbackOnlyLogsAWarning() {
        // Only the log tagged ObroZoECGAlgorithm shows the null arguments; the constructor itself
        // does not throw.
        new ObroZoECG(null, null);
        String logs = ShadowLog.getLogsForTag("ObroZoECGAlgorithm").toString();
        assertTrue(logs, logs.contains("Invalid Context input") && logs.contains("Invalid Callback input"));
    }

    @Test
    public void licenceThatDoesNotDecryptIsRefusedWith119() {
        // This Base64 string does not decrypt as a licence, so setup reports
        // ECG_INVALID_INPUT_LICENSE once and stores nothing under the preference key checked next.
        ecg.setupSDKProperty("bm90IGEgbGljZW5jZQ==", 512, 50);
        assertEquals(List.of(ObroZoECGCallback.ECG_INVALID_INPUT_LICENSE), exceptions);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("NSK000-001"));

        exceptions.clear();
        // A refused licence leaves the SDK uninitialized: getVersion returns the text "null" and
        // reports ECG_SDK_HAS_NOT_BEEN_INITIALIZED.
        assertEquals("null", ecg.getVersion());
        assertEquals(List.of(ObroZoECGCallback.ECG_SDK_HAS_NOT_BEEN_INITIALIZED), exceptions);
    }

    @Test
    public void callsBeforeSetupReportNotInitialized() throws Exception {
        // An empty temporary directory lets the test prove that setUserProfile writes no file
        // before setup.
        File dir = Files.createTempDirectory("profiles").toFile();
        assertEquals("null", ecg.getAlgoVersion());
        ecg.enableLogCatMessages(true);
        ecg.requestECGAnalysis(1000, 200);
        ecg.resetECGAnalysis();
        assertEquals(-1, ecg.getMood());
        ecg.setUserProfile("anna", true, 30, 170, 60, dir.getPath());
        assertEquals(-1, ecg.getHeartAge());
        assertEquals(-1, ecg.getStress());

        // The eight calls above, getAlgoVersion through getStress, each report the code exactly
        // once, giving eight entries in call order, and none of them produces a data message.
        assertEquals(Collections.nCopies(8, ObroZoECGCallback.ECG_SDK_HAS_NOT_BEEN_INITIALIZED), exceptions);
        assertTrue(messages.isEmpty());
        assertArrayEquals(new String[0], dir.list());
    }

    @Test
    public void deprecatedCallsGiveZeroAndNoCallback() {
        ecg.setHRVOutputInterval(10);
        ecg.setMoodOutputPoint(10);
        ecg.resetHeartAge();
        ecg.setHeartAgeOutputPoint(10);
        ecg.resetStress();
        ecg.setStressParameters(1);
        ecg.setStressOutputPoint(10);
        // The five getters are added so one assertion covers them; the test expects them to total
        // zero with no callback at all.
        int sum = ecg.getTotalRRintNum() + ecg.getSignalQuality() + ecg.getOverallSignalQuality()
                + ecg.computeHeartRateNow() + ecg.computeHRVNow();
        assertEquals(0, sum);
        assertTrue(exceptions.isEmpty() && messages.isEmpty());
    }
}
