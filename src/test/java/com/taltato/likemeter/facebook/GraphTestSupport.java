package com.taltato.likemeter.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: starts the app as its launcher does, against the Graph stand-in, and
 * waits for its background work.
 */
public abstract class GraphTestSupport {
    protected static ActivityController<MainActivity> launched;

    public static final String USER = "user|1001|Alice Sample|3f51b5\ntoken|T\n";

    protected Process standIn;

    /**
     * Starts the Graph stand-in with data for this test; the test's end stops it.
     */
    protected void serve(String data) throws Exception {
        standIn = startStandIn(data);
    }

    /**
     * Ends the test's activity, so that it hears nothing of the SDK's static state in later tests,
     * then the stand-in.
     */
    @After
    public void finish() throws InterruptedException {
        if (launched != null && !launched.get().isDestroyed()) {
            launched.pause().stop().destroy();
        }
        launched = null;
        if (standIn != null) {
            stop(standIn);
        }
    }

    /**
     * Starts stubs/graph/GraphStandIn in a process of its own, serving data; close the process's
     * standard input (or destroy it) to stop it.
     */
    public static Process startStandIn(String data) throws Exception {
        File file = File.createTempFile("graph", ".txt");
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
                "graph.GraphStandIn", file.getPath(), "target/graph/graph.jks").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String ready = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertEquals("ready", ready);
        return process;
    }

    public static void stop(Process standIn) throws InterruptedException {
        standIn.destroy();
        standIn.waitFor();
    }

    public static MainActivity launch() {
        // The SDK keeps its token and profile in static state, which outlives a test.
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
        }
        // As on a device without Google Play services: the SDK's advertising id service can't bind.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.taltato.likemeter.facebook");
        launched = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        return launched.get();
    }

    /**
     * Sets the network up or down and sends the connectivity broadcast.
     */
    public static void setOnline(MainActivity activity, boolean online) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(manager).setActiveNetworkInfo(null);
        }
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The screen shown in the container: the last fragment added.
     */
    public static Fragment currentScreen(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        List<Fragment> screens = activity.getSupportFragmentManager().getFragments();
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /**
     * The action bar's menu, as prepared for the overflow that a user opens.
     */
    public static Menu optionsMenu(MainActivity activity) {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return findMenuView(activity.getWindow().getDecorView()).getMenu();
    }

    private static ActionMenuView findMenuView(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = findMenuView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Lets the app's background work and its callbacks run for a while, the app's clock moving on
     * with them.
     */
    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
