/* Stand-in for the ad SDK's ad sizes, in dp (no ad service here; see README). */
package com.google.ads;

public class AdSize {
    public static final AdSize IAB_MRECT = new AdSize(300, 250);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
