/* Stand-in for the analytics SDK: there is no analytics service here, so an event is only logged. */
package com.flurry.android;

import android.util.Log;

public final class FlurryAgent {
    public static void logEvent(String event) {
        Log.i("FlurryAgent", event);
    }
}
