/*
 * Robolectric tests of the signed-in home screen. The profile name is fetched from the served
 * Graph user and replaces the name given at sign-in. The stats line comes from the result stored
 * in the database.
 */
package com.taltato.likemeter.facebook;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import graph.FacebookSignIn;

@RunWith(RobolectricTestRunner.class)
public class SignedInHomeTest extends GraphTestSupport {

    @Test
    public void signedInOnlineShowsFetchedNameAndStoredStats() throws Exception {
        serve(USER);
        MainActivity activity = launch();
        activity.getDbAdapter().insertResult(new LMResult(null, new Date(), 340L, 12L));
        // Signing in under a different name lets the test tell the fetched name from the local
        // one.
        FacebookSignIn.signIn("1001", "Someone Else", "T");
        setOnline(activity, true);
        TextView name = (TextView) activity.findViewById(R.id.profile_name);
        waitFor("the profile name", () -> "Alice Sample".equals(name.getText().toString()));
        // Posts come first, then three tabs, then likes, both taken from the stored 12-post,
        // 340-like result.
        assertEquals("p 12\t\t\t* 340", text(activity, R.id.profile_stats));
        assertEquals("1001", activity.getCurrentUser().getId());
    }

    @Test
    public void aProfileWithoutACoverStillNamesTheCurrentUser() throws Exception {
        // The user record's last field, the cover, is empty, so the served profile has no cover.
        serve("user|1001|Alice Sample|\ntoken|T\n");
        MainActivity activity = launch();
        FacebookSignIn.signIn("1001", "Someone Else", "T");
        setOnline(activity, true);
        waitFor("the profile name", () -> "Alice Sample".equals(text(activity, R.id.profile_name)));
        assertEquals("Alice Sample", activity.getCurrentUser().getName());
    }
}
