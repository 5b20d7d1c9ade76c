/*
 * Shows a host app driving ObroZoECG under Robolectric: it builds the object with a callback that
 * prints data messages and exception codes, sets it up with a licence taken from the "license"
 * system property, feeds eight samples one at a time and prints the mood.
 */
package com.obrozo.ecg_algo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: a host app's part, run under Robolectric (not a test, it asserts nothing).
 * mvn -B test -Dtest=ObroZoECGExample -Dlicense=...
 */
@RunWith(RobolectricTestRunner.class)
public class ObroZoECGExample {

    @Test
    public void run() {
        ObroZoECG ecg = new ObroZoECG(RuntimeEnvironment.getApplication(), new ObroZoECGCallback() {
            @Override
            public void obrozoECGDataReceived(int msgType, Object msg) {
                System.out.println("data message " + msgType + ": " + msg);
            }

            @Override
            public void ecgException(int exception) {
                System.out.println("ecgException " + exception);
            }
        });
        ecg.setupSDKProperty(System.getProperty("license", ""), 512, 50);
        // Each sample goes in by its own call, always with 200 as the second argument.
        for (int sample : new int[] {512, 530, 610, 900, 640, 520, 505, 498}) {
            ecg.requestECGAnalysis(sample, 200);
        }
        System.out.println("getMood() = " + ecg.getMood());
    }
}
