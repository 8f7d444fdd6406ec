package com.mirolix.jadida2016;

import android.util.Log;

/**
 * Stand-in for the analytics tracker, which cannot be had here: each call only logs what it was
 * given under the tag "Tracker".
 */
public final class Tracker {

    private static final String TAG = "Tracker";

    private Tracker() {
    }

    public static void track(String category, String action, String label) {
        Log.i(TAG, "track " + category + " " + action + " " + label);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "trackEvent " + category + " " + action + " " + label);
    }

    public static void trackCategory(String category) {
        Log.i(TAG, "trackCategory " + category);
    }

    public static void finish() {
        Log.i(TAG, "finish");
    }

    public static void close() {
        Log.i(TAG, "close");
    }
}
