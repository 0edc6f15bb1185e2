/*
 * Runs the like-counting pass. A background AsyncTask walks the user's feed through restfb and
 * fetches each post's likers, storing the likers (except the user) and the posts in the database.
 * It reports progress and the posts stored so far, and at the end saves an LMResult and opens
 * ResultsFragment. A ThreadControl shared between the lifecycle methods and the task does three
 * things: onPause pauses the loop while a run is active, onResume releases it, and onDestroy
 * cancels it. The screen also shows a banner ad and keeps the display on while visible.
 */
package com.taltato.likemeter.facebook;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.restfb.Connection;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.types.Post;
import com.restfb.types.User;

import java.util.Date;
import java.util.List;

public class ProgressFragment extends Fragment implements OnBackPressedListener {

    private static final String TAG = "Likemeter.Progress";

    /**
     * Set only when the activity implements the interface; otherwise the cast fails, the exception
     * is swallowed and this stays null, which onButtonPressed checks for.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Created once per fragment in onCreate; onResume starts it only while it is still pending.
     */
    private PostsLoadingTask postsLoadingTask;

    private RecyclerView recyclerView;
    private FBPostAdapter mRecyclerAdapter;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private AdView mAdView;
    private ProgressBar progressBar;

    /**
     * Running totals written by the task, reset to zero when it starts.
     */
    private Long totalLikes;
    private Long totalPosts;

    /**
     * Timestamp of this run, fixed when the fragment is created; posts are stored under it, the
     * list queries by it, and the final result carries it.
     */
    private Date processing_date = new Date();

    /**
     * True while the task runs, so that onPause pauses its loop.
     */
    private Boolean isInProgress = false;

    private DatabaseAdapter mDbAdapter;

    private ThreadControl threadControl = new ThreadControl();

    /**
     * Stores the two strings in the arguments, where onCreate reads them back; the home screen
     * passes two empty strings.
     */
    public static ProgressFragment newInstance(String param1, String param2) {
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        try {
            mListener = (OnFragmentInteractionListener)getActivity();
        } catch (ClassCastException e) {
        }

        // onDestroy sets this to null; a missing one is recreated here.
        if(threadControl == null) {
            threadControl = new ThreadControl();
        }

        postsLoadingTask = new PostsLoadingTask();

        mDbAdapter = ((MainActivity)getActivity()).getDbAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling lets the loop stop at its next post check. After the field is nulled, the
        // loop's own null check ends the run, and onPostExecute skips the results screen.
        threadControl.cancel();
        threadControl = null;

        mDbAdapter = null;
        mListener = null;

        postsLoadingTask = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_progress, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.progress_recycler_view);
        // The first cursor lists up to 50 posts stored under this run's date.
        mRecyclerAdapter = new FBPostAdapter(getActivity(), mDbAdapter.getAllPostsCursor(processing_date, 50L) ,R.layout.post_item_layout);
        recyclerView.setAdapter(mRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);

        RelativeLayout adsContainer = (RelativeLayout)view.findViewById(R.id.progress_ad_container);

        mAdView = new AdView(getActivity());
        // nextInt(11) gives 0 to 10; the six even values pick the first banner unit and the five
        // odd ones pick the second.
        int randomIndex = ((MainActivity)getActivity()).getRandom().nextInt(11);
        String adUnitId = randomIndex % 2 == 0 ? getString(R.string.banner_ad_taltato) : getString(R.string.banner_ad_vladter);
        mAdView.setAdUnitId(adUnitId);
        mAdView.setAdSize(AdSize.BANNER);

        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("A37AD78F271CC31C7431DAC5177C3863")
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);

        // Added before reading its layout params, because the container creates RelativeLayout
        // params for the view when it is added, and the rules below need them.
        adsContainer.addView(mAdView);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mAdView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mAdView.setLayoutParams(params);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        progressBar = null;
        mAdView = null;
        recyclerView = null;
        mRecyclerAdapter = null;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity context) {
        // Registers as the activity's back-press listener while attached; onDetach clears it
        // again.
        super.onAttach(context);
        ((MainActivity) getActivity()).setOnBackPressedListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        ((MainActivity) getActivity()).setOnBackPressedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).setCurrentFragment(MainActivity.ULMFragmentType.Progress);

        // Keeps the display on while this screen is visible; onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // An AsyncTask can execute only once, so only the first resume starts it; a return to this
        // screen after the run finds it finished.
        if(postsLoadingTask.getStatus() == AsyncTask.Status.PENDING) {
            isInProgress = true;
            postsLoadingTask.execute(getActivity());
        }

        // Releases a loop that onPause paused.
        threadControl.resume();

        ULMStats.trackScreenAppearance("Progress Screen");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses only while a run is active, so leaving after the run finished has no effect on
        // the control.
        if(isInProgress) {
            threadControl.pause();
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Intentionally empty: the registered back-press handler takes no action here.
     */
    @Override
    public void doBack() {

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Returns null on success or cancellation and the exception's text on failure; onPostExecute
     * opens the results screen only for null.
     */
    protected class PostsLoadingTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... contexts) {

            try {

                threadControl.waitIfPaused();

                FacebookClient fbClient = ((MainActivity)getActivity()).getFbClient();

                // Feed pages of 25 posts, limited to the fields used below.
                Connection<Post> myFeed =
                        fbClient.fetchConnection("me/feed", Post.class,
                                Parameter.with("limit", 25),
                                Parameter.with("fields", "id,name,caption,icon,picture,type,message,created_time,story")
                        );

                // The users table is emptied each run, so the liker counts come only from this
                // run.
                mDbAdapter.clearTable(DBHelper.TABLE_USERS);

                // The id that the home screen's profile load stored on the activity; the user's
                // own likes are compared against it.
                String profileUserId = ((MainActivity) getActivity()).getCurrentUser().getId();

                // The percentage is computed against the posts of the pages fetched so far.
                int postsCount = 0;
                int current_post = 0;

                totalLikes = 0L;
                totalPosts = 0L;

                // Iterating the connection fetches the next page as the loop advances. postsCount
                // grows with each page, so the bar can drop: after 25 of 25 posts it reads 100,
                // and then post 26 of 50 reads 52.
                for (List<Post> myFeedConnectionPage : myFeed) {
                    postsCount += myFeedConnectionPage.size();
                    for (Post post : myFeedConnectionPage) {

                        // The field is nulled in onDestroy, and the run then stops without storing
                        // a result.
                        if(threadControl == null) {
                            return null;
                        }
                        // Blocks here while the screen is paused.
                        threadControl.waitIfPaused();

                        if(threadControl.isCancelled()) {
                            isInProgress = false;
                            return null;
                        }

                        String path = String.format("/%s/likes/", post.getId());
                        // summary=true makes getTotalCount return the post's total like count.
                        Connection<User> likers = fbClient.fetchConnection(path, User.class, Parameter.with("fields", "id,name,picture"), Parameter.with("summary", "true"));

                        Long likesCount = likers.getTotalCount();

                        for (List<User> likersPage : likers) {
                            for (User liker : likersPage) {
                                // The user's own like is skipped, compared without regard to case.
                                if(!liker.getId().equalsIgnoreCase(profileUserId)) {
                                    mDbAdapter.insertUserOrUpdate(liker.getId(), liker.getName(), liker.getPicture().getUrl(), 1L);
                                }
                            }
                        }

                        //Saving post

                        String title = post.getCaption();
                        // The title falls back from caption to story to message, and stays null if
                        // all three are missing.
                        if(title == null) {
                            title = post.getStory();
                        }
                        if(title == null) {
                            title = post.getMessage();
                        }
                        // Keeps the larger of the summary count and the post's own count; for
                        // example, a summary of 12 with a post count of 15 stores 15.
                        if(post.getLikesCount() != null && post.getLikesCount() > likesCount) {
                            likesCount = post.getLikesCount();
                        }

                        totalLikes += likesCount;
                        totalPosts++;

                        mDbAdapter.insertPostOrUpdate(post.getId(), title, post.getPicture(), processing_date, post.getCreatedTime(), likesCount);

                        current_post++;

                        // For the 3rd post out of 25: 3/25 = 0.12, times 100 gives 12.
                        int progress = (int)(((float)current_post / postsCount) * 100);
                        publishProgress(progress);
                        // Waits 250 ms after each post, adding about 6 seconds to a 25-post page.
                        Thread.sleep(250, 0);
                    }
                }

                // Stored only when the whole loop finishes. Any exception skips this step, and the
                // run then ends as failed.
                LMResult res = new LMResult(null, processing_date, totalLikes, totalPosts);

                mDbAdapter.insertResult(res);

            } catch (Exception e) {
                // Any failure, including an interrupted sleep, is logged and its text returned.
                Log.d(TAG,String.format("Exception: %s", e.getMessage()));
                return e.toString();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            progressBar.setProgress(values[0]);

            // Re-queried so the list shows every post stored so far in this run.
            mRecyclerAdapter.changeCursor(mDbAdapter.getAllPostsCursor(processing_date, 50L));
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);

            // Cleared here so a later onPause no longer pauses the control.
            isInProgress = false;

            // ResultsFragment opens only when the run neither failed nor was cancelled or destroyed.
            if(res == null && threadControl != null && !threadControl.isCancelled()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment, new ResultsFragment());
                ft.addToBackStack(null);
                // The run may end after the activity saved its state, when the user has left it.
                ft.commitAllowingStateLoss();
            }
        }
    }

}
