/*
 * Drives the home screen through sign-in, sign-out, network changes and the top likers strip. Each
 * test launches MainActivity through launch and, where profile or Graph data is needed, first
 * serves USER. Sign-in goes through FacebookSignIn.signIn, or through setting the SDK's current
 * AccessToken directly, and the main looper is then idled so that the app's callbacks run before
 * the assertions. loginPermissions reads the next started activity, so it must come after the
 * action that starts the Facebook login.
 */
package com.taltato.likemeter.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.ProfilePictureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import graph.FacebookSignIn;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends GraphTestSupport {

    /**
     * The Facebook login that the app started, with the permissions that it asked for.
     */
    private static Object loginPermissions(MainActivity activity) throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call sees
        // the next start rather than this one.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // The request's getPermissions is read by reflection, with access checks turned off before
        // the call.
        Object request = login.getParcelableExtra("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        return permissions.invoke(request);
    }

    @Test
    public void signedOutLaunchShowsButtonsAndLogIn() {
        MainActivity activity = launch();
        // The stats line fills once someone signs in or out; signed out from the start it stays empty.
        assertEquals("", text(activity, R.id.profile_stats));
        assertEquals("Calculate", text(activity, R.id.btn_calculate));
        assertEquals("Last result", text(activity, R.id.btn_last_results));
        assertEquals("Log in", optionsMenu(activity).findItem(R.id.action_auth).getTitle().toString());
        // A plain launch already asks for storage access, even while signed out.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void authMenuLogsInWithTheReadPermissionsAndLogsOutClearingTheData() throws Exception {
        serve(USER);
        MainActivity activity = launch();
        // Signed out, the auth item starts the login, and its permissions are compared as a set,
        // so their order does not matter.
        shadowOf(activity).clickMenuItem(R.id.action_auth);
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "user_friends", "user_posts", "user_likes")),
                loginPermissions(activity));

        FacebookSignIn.signIn("1001", "Alice Sample", "T");
        assertEquals("Log out", optionsMenu(activity).findItem(R.id.action_auth).getTitle().toString());
        DatabaseAdapter db = activity.getDbAdapter();
        // One row is seeded in each of posts, users and results, so that the second auth click can
        // be shown to empty all three tables and to drop the token and the Graph client.
        db.insertPostOrUpdate("P1", "Post", null, new Date(), new Date(), 3L);
        db.insertUserOrUpdate("3001", "Bob Friend", null, 3L);
        db.insertResult(new LMResult(null, new Date(), 3L, 1L));
        shadowOf(activity).clickMenuItem(R.id.action_auth);
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(activity.getFbClient());
        assertEquals(0, db.getAllPosts(null, null).size());
        assertEquals(0, db.getTopUsers(10L).size());
        assertNull(db.getResult(null));
        assertEquals("Log in", optionsMenu(activity).findItem(R.id.action_auth).getTitle().toString());
    }

    @Test
    public void networkChangesStartLoginAndShowTheOfflineDialogOnce() throws Exception {
        MainActivity activity = launch();
        // Going online while signed out starts the login; loginPermissions here checks only that
        // the Facebook login was started.
        setOnline(activity, true);
        assertEquals(MainActivity.ULMFNetworkState.Online, activity.getNetworkState());
        loginPermissions(activity);

        setOnline(activity, false);
        assertEquals(MainActivity.ULMFNetworkState.Offline, activity.getNetworkState());
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_connection),
                ((TextView) offline.findViewById(android.R.id.message)).getText().toString());
        // A second offline broadcast must not stack another dialog: the latest dialog is still the
        // same instance.
        setOnline(activity, false);
        assertSame(offline, ShadowDialog.getLatestDialog());
    }

    @Test
    public void declinedPermissionsAskAgainAndLoadNoProfile() throws Exception {
        serve(USER);
        MainActivity activity = launch();
        // This token lists user_posts as declined, so the dialog's text is the permissions error
        // followed by a newline and user_posts.
        AccessToken.setCurrentAccessToken(new AccessToken("T", FacebookSdk.getApplicationId(), "1001",
                Arrays.asList("public_profile"), Arrays.asList("user_posts"), null,
                new Date(System.currentTimeMillis() + 3600000L), new Date()));
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals(activity.getString(R.string.error_permissions) + "\nuser_posts", message);
        // The pause gives any profile request time to answer before the check that the name stayed
        // empty.
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("", text(activity, R.id.profile_name));

        // Accepting the dialog clears the token and starts the login again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertNull(AccessToken.getCurrentAccessToken());
        loginPermissions(activity);
    }

    @Test
    public void signingOutClearsTheHeaderButKeepsTheStoredStats() throws Exception {
        serve(USER);
        MainActivity activity = launch();
        // A stored result of 340 likes over 12 posts; the stats line shows it as "p 12" and "*
        // 340" and keeps it after sign-out.
        activity.getDbAdapter().insertResult(new LMResult(null, new Date(), 340L, 12L));
        FacebookSignIn.signIn("1001", "Alice Sample", "T");
        setOnline(activity, true);
        waitFor("the profile", () -> text(activity, R.id.profile_name).equals("Alice Sample"));
        ProfilePictureView picture = (ProfilePictureView) activity.findViewById(R.id.profile_picture);
        assertEquals("1001", picture.getProfileId());

        // With the token cleared, the name and the picture's profile id are emptied, while the
        // stats line stays as it was.
        AccessToken.setCurrentAccessToken(null);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("", text(activity, R.id.profile_name));
        assertNull(picture.getProfileId());
        assertEquals("p 12\t\t\t* 340", text(activity, R.id.profile_stats));
    }

    @Test
    public void aTokenThatGraphRefusesLeavesTheHeaderEmpty() throws Exception {
        serve(USER);
        MainActivity activity = launch();
        FacebookSignIn.signIn("1001", "Alice Sample", "EXPIRED");
        setOnline(activity, true);
        idleFor(1500);
        assertEquals("", text(activity, R.id.profile_name));
        // Once a sign-in has happened, the stats line is filled even with no stored result, with
        // -- for each count, unlike the empty line of a launch that stays signed out.
        assertEquals("p --\t\t\t* --", text(activity, R.id.profile_stats));
    }

    @Test
    public void aProfileArrivingAfterTheAppClosedIsDropped() throws Exception {
        serve(USER);
        MainActivity activity = launch();
        FacebookSignIn.signIn("1001", "Alice Sample", "T");
        setOnline(activity, true);
        // The test passes if nothing throws while the late answer reaches the destroyed activity.
        launched.pause().stop().destroy();
        // The me request's answer arrives with the activity gone.
        idleFor(1500);
    }

    @Test
    public void topLikersStripListsOthersMostLikedFirstOnResume() {
        MainActivity activity = launch();
        FacebookSignIn.signIn("1001", "Alice Sample", "T");
        View strip = activity.findViewById(R.id.container_top_users);
        // Signed in but not yet resumed, the strip is still hidden.
        assertEquals(View.INVISIBLE, strip.getVisibility());

        DatabaseAdapter db = activity.getDbAdapter();
        db.insertUserOrUpdate("3001", "Bob Friend", null, 2L);
        db.insertUserOrUpdate("3002", "Carol Friend", null, 9L);
        // The signed-in user's row has the most likes, yet only two rows are listed, so it is left
        // out; Carol's 9 likes put her ahead of Bob's 2.
        db.insertUserOrUpdate("1001", "Alice Sample", null, 20L);
        // The pause and resume cycle is what reloads the strip from the store.
        launched.pause().resume();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, strip.getVisibility());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.top_users_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Carol Friend", ((TextView) list.getChildAt(0).findViewById(R.id.user_title)).getText().toString());
    }
}
