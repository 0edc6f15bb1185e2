/*
 * Static helpers that send Google Analytics hits through the tracker held by ULMApplication;
 * initTracker builds such a tracker from a Context. Each track method catches and drops any
 * Exception, so a missing tracker or send failure does not reach callers.
 */
package com.taltato.likemeter.facebook;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ULMStats {

    public static Tracker initTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // Turning dry-run off means hits are actually sent instead of only logged locally.
        analytics.setDryRun(false);
        return analytics.newTracker("UA-00000000-0");
    }

    private static Tracker getTracker() {
        return ULMApplication.getTracker();
    }

    public static void trackAppLaunch() {
        try {
            getTracker().send(new HitBuilders.AppViewBuilder().build());
        }
        catch (Exception ignored) {}
    }


    public static void trackScreenAppearance(String screenName) {
        try {
            Tracker mTracker = getTracker();

            // The screen name stays set on the shared tracker, so later hits sent through it carry
            // this name too.
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        catch (Exception ignored) {}
    }

    public static void trackAction(String action, String label) {
        try {
            getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).setLabel(label).build());
        }
        catch (Exception ignored) {}
    }

    public static void trackShare(String label) {
        try {
            getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Share").setLabel(label).build());
        }
        catch (Exception ignored) {}
    }

    public static void trackWarning(String description) {
        try {
            getTracker().send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(false).build());
        }
        catch (Exception ignored) {}
    }

}
