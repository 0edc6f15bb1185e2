package com.taltato.likemeter.facebook;

import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends GraphTestSupport {

    @Test
    public void signedOutLaunchShowsButtonsAndLogIn() {
        MainActivity activity = launch();
        // The stats line fills once someone signs in or out; signed out from the start it stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.profile_stats)).getText().toString());
        assertEquals("Calculate", ((TextView) activity.findViewById(R.id.btn_calculate)).getText().toString());
        assertEquals("Last result", ((TextView) activity.findViewById(R.id.btn_last_results)).getText().toString());
        Menu menu = optionsMenu(activity);
        assertEquals("Log in", menu.findItem(R.id.action_auth).getTitle().toString());
    }
}
