/* Stand-in for the ad SDK's request (no ad service here; see README). */
package com.google.ads;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public enum ErrorCode { NO_FILL }

    /**
     * Does nothing here; the real SDK records test devices.
     */
    public void addTestDevice(String device) {
    }
}
