// A plain stand-in for the Flurry analytics agent (the real library is not served): events are
// only written to the log, when logging is enabled.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        if (logEnabled) {
            Log.i(TAG, "init " + apiKey);
        }
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (logEnabled) {
            Log.i(TAG, eventId + " " + parameters);
        }
    }
}
