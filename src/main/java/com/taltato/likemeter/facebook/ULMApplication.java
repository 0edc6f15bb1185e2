package com.taltato.likemeter.facebook;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application that the manifest names. It holds the one analytics tracker that ULMStats sends
 * through.
 */
public class ULMApplication extends Application {
    private static Tracker mTracker;

    public static Tracker getTracker() {
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTracker = ULMStats.initTracker(this);
    }
}
