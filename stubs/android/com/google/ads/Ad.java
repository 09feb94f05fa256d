/* Stand-in for the ad SDK's Ad type (no ad service here; see README). */
package com.google.ads;

public interface Ad {
}
