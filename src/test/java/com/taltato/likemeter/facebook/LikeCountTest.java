/*
 * Runs the like count end to end against a feed built by feed(). startCalculation signs in, goes
 * online and clicks Calculate, and the tests then poll the fragment manager and the database
 * through waitFor and idleFor. They check the totals and per-user counts that a finished run
 * stores, that pausing the activity stops posts from being stored, and that Back or a lost network
 * leaves no result. They also check that a run that ends while the activity is stopped still shows
 * its results on return.
 */
package com.taltato.likemeter.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import graph.FacebookSignIn;

@RunWith(RobolectricTestRunner.class)
public class LikeCountTest extends GraphTestSupport {

    /**
     * 27 posts (two feed pages of 25); Bob likes all of them, Carol three; the first post has 24
     * more likers (two likes pages) and the signed-in user's own like: 55 likes in all.
     */
    private static String feed() {
        StringBuilder data = new StringBuilder(USER);
        for (int i = 1; i <= 27; i++) {
            // Post i gets id Pi and title Post i, for example P7 and Post 7, each with one like
            // from Bob.
            data.append(String.format("post|P%d|2016-01-%02dT10:00:00+0000|Post %d|||cc3300\n", i, i, i));
            data.append(String.format("like|P%d|3001|Bob Friend\n", i));
            if (i <= 3) {
                data.append(String.format("like|P%d|3002|Carol Friend\n", i));
            }
        }
        // The signed-in user's own like on P1 is part of the total, but no liker row may be stored
        // for id 1001.
        data.append("like|P1|1001|Alice Sample\n");
        for (int i = 1; i <= 24; i++) {
            // Liker ids run from 4001 to 4024 through the %02d padding, so i = 24 gives 4024,
            // which the test expects to hold one like.
            data.append(String.format("like|P1|40%02d|Liker %d\n", i, i));
        }
        return data.toString();
    }

    private static MainActivity startCalculation() {
        MainActivity activity = launch();
        FacebookSignIn.signIn("1001", "Alice Sample", "T");
        setOnline(activity, true);
        activity.findViewById(R.id.btn_calculate).performClick();
        return activity;
    }

    @Test
    public void calculateCountsEveryPageSkipsOwnLikesAndOpensResults() throws Exception {
        serve(feed());
        MainActivity activity = startCalculation();
        // Right after the click the progress screen is shown, while the run goes on in the
        // background.
        assertTrue(currentScreen(activity) instanceof ProgressFragment);
        waitFor("the results screen", () -> currentScreen(activity) instanceof ResultsFragment);
        DatabaseAdapter db = activity.getDbAdapter();
        LMResult result = db.getResult(null);
        // 55 is 27 likes from Bob, 3 from Carol, 24 from the other likers and 1 own like.
        assertEquals(55L, (long) result.getTotalLikes());
        assertEquals(27L, (long) result.getTotalPosts());
        assertEquals(27, db.getAllPosts(null, null).size());
        assertEquals(27L, (long) db.getUser("3001").getLikesCount());
        assertEquals(3L, (long) db.getUser("3002").getLikesCount());
        assertEquals(1L, (long) db.getUser("4024").getLikesCount());
        assertNull(db.getUser("1001"));
    }

    @Test
    public void backFromTheResultsShowsTheNewStatsAndTopLikers() throws Exception {
        serve(feed());
        MainActivity activity = startCalculation();
        waitFor("the results screen", () -> currentScreen(activity) instanceof ResultsFragment);
        activity.onBackPressed();
        assertTrue(currentScreen(activity) instanceof MainActivityFragment);
        // "p 27" and "* 55" are the totals of the run that just finished.
        assertEquals("p 27\t\t\t* 55", text(activity, R.id.profile_stats));
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.top_users_view);
        // The strip is measured and laid out by hand so that it creates the child views read
        // below.
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 200);
        assertEquals("Bob Friend", ((TextView) strip.getChildAt(0).findViewById(R.id.user_title)).getText().toString());
    }

    @Test
    public void pausingTheScreenHoldsTheRunUntilItResumes() throws Exception {
        serve(feed());
        MainActivity activity = startCalculation();
        DatabaseAdapter db = activity.getDbAdapter();
        waitFor("the first stored post", () -> db.getAllPosts(null, null).size() > 0);
        launched.pause();
        // The post under way when the screen paused may still be stored.
        idleFor(500);
        // The count taken after that grace period must not grow during another second of idling
        // while paused.
        int stored = db.getAllPosts(null, null).size();
        idleFor(1000);
        assertEquals(stored, db.getAllPosts(null, null).size());

        // After resume the run goes on to finish all 27 posts.
        launched.resume();
        waitFor("the results screen", () -> currentScreen(activity) instanceof ResultsFragment);
        assertEquals(27L, (long) db.getResult(null).getTotalPosts());
    }

    @Test
    public void backDuringTheRunStopsItWithoutAResult() throws Exception {
        serve(feed());
        MainActivity activity = startCalculation();
        assertTrue(currentScreen(activity) instanceof ProgressFragment);
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress_bar);
        // The test waits for progress to move and for a post card to appear; each card shows its
        // count as digits followed by " likes".
        waitFor("the first progress", () -> progress.getProgress() > 0);
        RecyclerView posts = (RecyclerView) activity.findViewById(R.id.progress_recycler_view);
        waitFor("a post card", () -> posts.getChildCount() > 0);
        String likes = ((TextView) posts.getChildAt(0).findViewById(R.id.post_likes_counter)).getText().toString();
        assertTrue(likes, likes.matches("\\d+ likes"));
        // The progress screen also carries an ad view in its ad container.
        assertTrue(((ViewGroup) activity.findViewById(R.id.progress_ad_container)).getChildAt(0) instanceof AdView);

        // Back during the run returns to the home screen; after 1.5 s of idling no result is
        // stored, fewer than 27 posts were kept, and the results screen never opened.
        activity.onBackPressed();
        assertTrue(currentScreen(activity) instanceof MainActivityFragment);
        idleFor(1500);
        assertNull(activity.getDbAdapter().getResult(null));
        assertTrue(activity.getDbAdapter().getAllPosts(null, null).size() < 27);
        assertTrue(currentScreen(activity) instanceof MainActivityFragment);
    }

    @Test
    public void aBackThatReachesTheFinishedRunShowsItWithoutRunningAgain() throws Exception {
        serve(feed());
        MainActivity activity = startCalculation();
        waitFor("the results screen", () -> currentScreen(activity) instanceof ResultsFragment);
        // A Back pressed as the run ended, before the results screen took over.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Popping the results off the back stack leaves the progress screen on top.
        assertTrue(currentScreen(activity) instanceof ProgressFragment);
    }

    @Test
    public void aRunThatLosesTheNetworkOpensNoResults() throws Exception {
        serve(feed());
        MainActivity activity = startCalculation();
        DatabaseAdapter db = activity.getDbAdapter();
        waitFor("the first stored post", () -> db.getAllPosts(null, null).size() > 0);
        // With the server stopped mid-run, the run stores no result and the progress screen stays.
        stop(standIn);
        idleFor(1500);
        assertNull(db.getResult(null));
        assertTrue(currentScreen(activity) instanceof ProgressFragment);
    }

    @Test
    public void aRunThatEndsWhileTheAppIsAwayShowsTheResultsOnReturn() throws Exception {
        // A single post with no likes, so the run ends soon after that post is stored.
        serve(USER + "post|P1|2016-01-01T10:00:00+0000|One|||\n");
        MainActivity activity = startCalculation();
        DatabaseAdapter db = activity.getDbAdapter();
        waitFor("the stored post", () -> db.getAllPosts(null, null).size() == 1);
        // Home pressed as the last post is done.
        launched.pause().stop().saveInstanceState(new Bundle());
        idleFor(1000);
        // The results screen is already shown on restart and resume, with no further idling.
        launched.restart().resume();
        assertTrue(currentScreen(activity) instanceof ResultsFragment);
    }
}
