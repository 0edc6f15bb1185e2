/*
 * Robolectric tests of the results screen against served Graph data. openStoredResults signs a
 * user in and writes a post, two likers and a result of 340 likes on 12 posts straight into the
 * activity's database. It then opens that result through the last-results button and waits until
 * the results container is visible. The tests check the saved image, the share intent, going back,
 * logging out, and the dialog shown when no result is stored.
 */
package com.taltato.likemeter.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import graph.FacebookSignIn;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest extends GraphTestSupport {

    /**
     * Stores a result of 12 posts and 340 likes with a top post and two likers, then opens it with
     * btn_last_results and waits for the image.
     */
    private static MainActivity openStoredResults() throws Exception {
        MainActivity activity = launch();
        FacebookSignIn.signIn("1001", "Alice Sample", "T");
        DatabaseAdapter db = activity.getDbAdapter();
        db.insertPostOrUpdate("P1", "Top post", "https://graph.facebook.com/image/cc3300", new Date(), new Date(), 300L);
        db.insertUserOrUpdate("3001", "Bob Friend", "https://graph.facebook.com/3001/picture", 12L);
        // Carol has no picture URL, so the stored likers include one without a picture.
        db.insertUserOrUpdate("3002", "Carol Friend", null, 4L);
        // The result row, not the post or liker rows, supplies the 340 likes and 12 posts that the
        // share text is expected to repeat.
        db.insertResult(new LMResult(null, new Date(), 340L, 12L));
        activity.findViewById(R.id.btn_last_results).performClick();
        // The null check covers the time before the results layout exists, when findViewById finds
        // no container.
        waitFor("the results image", () -> activity.findViewById(R.id.results_container) != null
                && activity.findViewById(R.id.results_container).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void resultsImageIsSavedAsA640JpegAndShown() throws Exception {
        serve(USER);
        MainActivity activity = openStoredResults();
        // The progress overlay must be hidden by the time the image is visible.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_container).getVisibility());
        File file = new File(activity.getDocumentsDirectory(), LMResult.RES_IMAGE_NAME);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // The bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the file was written as JPEG
        // rather than in another format.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, image.getWidth());
        assertEquals(640, image.getHeight());
        // The blurred picture, the likers' boxes and the bottom box differ in colour.
        assertNotEquals(image.getPixel(5, 320), image.getPixel(100, 200));
        assertNotEquals(image.getPixel(5, 320), image.getPixel(320, 620));
    }

    @Test
    public void shareSendsTheTextAndTheSavedImage() throws Exception {
        serve(USER);
        MainActivity activity = openStoredResults();
        activity.findViewById(R.id.button_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals("I got 340 likes on my last 12 posts!\nCount yours: " + activity.getString(R.string.share_url),
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Only the presence of the attached stream is checked, not which file it points to.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backFromResultsReturnsHome() throws Exception {
        serve(USER);
        MainActivity activity = openStoredResults();
        activity.findViewById(R.id.button_back).performClick();
        // The second round leaves by the system back key instead of the button and also requires
        // an empty back stack, so the results screen was not left stacked under home.
        assertTrue(currentScreen(activity) instanceof MainActivityFragment);

        activity.findViewById(R.id.btn_last_results).performClick();
        waitFor("the results screen", () -> currentScreen(activity) instanceof ResultsFragment);
        activity.onBackPressed();
        assertTrue(currentScreen(activity) instanceof MainActivityFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void loggingOutOnTheResultsScreenClearsTheDataAndLeavesTheHomeScreenWhole() throws Exception {
        serve(USER);
        MainActivity activity = openStoredResults();
        // While signed in, the auth menu item logs out, and the 300 ms of idle time lets that
        // finish before the database is read.
        shadowOf(activity).clickMenuItem(R.id.action_auth);
        idleFor(300);
        // A null from getResult(null) shows that the stored result was deleted.
        assertNull(activity.getDbAdapter().getResult(null));
        activity.onBackPressed();
        assertTrue(currentScreen(activity) instanceof MainActivityFragment);
        // After returning home, the options menu must have been rebuilt with the signed-out title.
        assertEquals("Log in", optionsMenu(activity).findItem(R.id.action_auth).getTitle().toString());
    }

    @Test
    public void lastResultWithNothingStoredOffersACalculation() throws Exception {
        // Posts enough that the calculation is still running when the test looks.
        serve(USER + "post|P1|2016-01-01T10:00:00+0000|One|||\n"
                + "post|P2|2016-01-02T10:00:00+0000|Two|||\npost|P3|2016-01-03T10:00:00+0000|Three|||\n");
        MainActivity activity = launch();
        FacebookSignIn.signIn("1001", "Alice Sample", "T");
        setOnline(activity, true);
        activity.findViewById(R.id.btn_last_results).performClick();
        // With no result stored, the button opens an alert instead of the results screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_no_result),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button dismisses the alert and keeps the home screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(currentScreen(activity) instanceof MainActivityFragment);

        activity.findViewById(R.id.btn_last_results).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(currentScreen(activity) instanceof ProgressFragment);
    }
}
