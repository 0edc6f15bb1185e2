/*
 * Home screen that shows the signed-in Facebook user's picture, name and cover, a stats line taken
 * from the last stored result, and a horizontal row of top likers read from the local database.
 * Its two buttons either start a new calculation by swapping in ProgressFragment or open
 * ResultsFragment for the stored result. On every resume it registers itself with MainActivity as
 * the token listener, then either starts a login or loads the profile, depending on network state
 * and token. It also re-queries the top-users cursor. Token, profile and network callbacks from
 * the activity reload or clear the profile. The views are nulled in onDestroyView, so the
 * asynchronous profile code checks them before touching them.
 */
package com.taltato.likemeter.facebook;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.ProfilePictureView;
import com.koushikdutta.ion.Ion;
import com.restfb.util.StringUtils;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityFragment extends Fragment implements TokenChangeListener{

    private static final String TAG = "HomeFragment";

    TextView lblProfileName;
    TextView lblProfileStats;
    ImageView imgCover;

    ProfilePictureView profilePictureView;
    Button btnCalculate;
    Button btnLastResult;

    LinearLayout topUsersContainer;
    RecyclerView topUsersView;
    private FBUsersAdapter mTopUsersAdapter;

    /**
     * Cached copy of the stored result, re-read from the database on each Last-results click and
     * each stats update.
     */
    LMResult lastResult;
    /**
     * Starts as Offline, so a first offline report does not show a dialog: Offline compared with
     * Offline counts as no change. After an Online report, the next Offline one does show it.
     */
    MainActivity.ULMFNetworkState lastNetworkState = MainActivity.ULMFNetworkState.Offline;

    /**
     * Borrowed from MainActivity in onCreate and released in onDestroy; the top-users cursor in
     * onCreateView depends on it being set first.
     */
    DatabaseAdapter mDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDb = ((MainActivity)getActivity()).getDbAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mDb = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_main, container, false);

        profilePictureView = (ProfilePictureView) view.findViewById(R.id.profile_picture);
        if(profilePictureView != null) {
            // "me" lets the picture view show the current user before the Graph request supplies
            // the real id.
            profilePictureView.setProfileId("me");
        }

        lblProfileName = (TextView)view.findViewById(R.id.profile_name);
        lblProfileName.setText(null);

        lblProfileStats = (TextView)view.findViewById(R.id.profile_stats);
        // The font is loaded from the app's assets each time the view is built; updateStats writes
        // its text with this typeface.
        Typeface lblFont = Typeface.createFromAsset(getActivity().getAssets(),"fonts/icons.ttf");
        lblProfileStats.setTypeface(lblFont);
        lblProfileStats.setText(null);

        imgCover = (ImageView)view.findViewById(R.id.image_cover);
        imgCover.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.placeholder_post));

        btnCalculate = (Button)view.findViewById(R.id.btn_calculate);
        btnCalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A calculation needs both a connection and a token; ProgressFragment replaces
                // this screen on the back stack, so Back returns here.
                if(((MainActivity)getActivity()).getNetworkState() == MainActivity.ULMFNetworkState.Online) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment, ProgressFragment.newInstance("", ""));
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        // With no token, confirming the dialog logs out of the SDK first and then
                        // asks the activity for a fresh login.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.error_auth))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        LoginManager.getInstance().logOut();
                                        ((MainActivity)getActivity()).logIn();
                                    }
                                })
                                .show();
                    }
                } else {
                    // Offline: the dialog only informs; its button does nothing beyond closing it.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.offline))
                            .setMessage(getString(R.string.error_connection))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .show();
                }
            }
        });

        btnLastResult = (Button)view.findViewById(R.id.btn_last_results);

        btnLastResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read again on every click, so a result stored by a run that has just finished is
                // found.
                lastResult = mDb.getResult(null);
                if(lastResult == null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.error_no_result))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Both branches run the calculate listener, so answering "yes"
                                    // starts a new calculation. callOnClick exists from API level
                                    // 15; the levels before it take performClick.
                                    if(Build.VERSION.SDK_INT < 15) {
                                        btnCalculate.performClick();
                                    } else {
                                        btnCalculate.callOnClick();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .show();
                } else {
                    showLastResults();
                }
            }
        });

        topUsersContainer = (LinearLayout)view.findViewById(R.id.container_top_users);

        topUsersView = (RecyclerView)view.findViewById(R.id.top_users_view);

        // Stays null when the SDK has no current profile; it is passed as-is, with a limit of 50,
        // to the top-users query.
        String userId = null;
        if(com.facebook.Profile.getCurrentProfile() != null) {
            userId = com.facebook.Profile.getCurrentProfile().getId();
        }

        // The adapter gets a first cursor here; onResume swaps in a fresh one each time the screen
        // returns.
        mTopUsersAdapter = new FBUsersAdapter(getActivity(), mDb.getTopUsersCursor(50L,userId) ,R.layout.user_item_layout);
        topUsersView.setAdapter(mTopUsersAdapter);
        topUsersView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        topUsersView.setItemAnimator(new DefaultItemAnimator());


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling these lets late callbacks see that the views are gone; loadUserProfile,
        // clearUserProfile and updateStats all test for null before using them.
        topUsersView = null;
        topUsersContainer = null;
        mTopUsersAdapter = null;
        profilePictureView = null;

        lblProfileStats = null;
        lblProfileName = null;
        imgCover = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).setCurrentFragment(MainActivity.ULMFragmentType.Home);
        ((MainActivity)getActivity()).setTokenChangeListener(this);

        // Online with no token starts a login, and online with a token reloads the profile.
        // Offline does nothing here, so the views keep what they last showed.
        if(((MainActivity)getActivity()).getNetworkState() == MainActivity.ULMFNetworkState.Online) {
            if (AccessToken.getCurrentAccessToken() == null) {
                ((MainActivity)getActivity()).logIn();
            } else {
                loadUserProfile();
            }
        }

        String userId = null;
        if(com.facebook.Profile.getCurrentProfile() != null) {
            userId = com.facebook.Profile.getCurrentProfile().getId();
        }

        // Re-queried on each resume, so likers stored by a run that has just finished show up;
        // changeCursor replaces the old cursor in the adapter.
        mTopUsersAdapter.changeCursor(mDb.getTopUsersCursor(50L,userId));

        // With no likers the row is hidden; INVISIBLE keeps its space in the layout, so nothing
        // below shifts.
        if(mTopUsersAdapter.getItemCount() == 0) {
            topUsersContainer.setVisibility(View.INVISIBLE);
        } else {
            topUsersContainer.setVisibility(View.VISIBLE);
        }

        ULMStats.trackScreenAppearance("Home Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onTokenChanged(AccessToken accessToken) {
        // A new token loads the profile only if no permission was declined; a null token means
        // logout and clears the screen.
        if(accessToken != null) {
            if(checkFacebookPermissions(accessToken)) {
                loadUserProfile();
            }
        } else {
            clearUserProfile();
        }
    }

    @Override
    public void onProfileChanged(Profile userProfile) {
        if(userProfile != null) {
            loadUserProfile();
        } else {
            clearUserProfile();
        }
    }

    @Override
    public void onNetworkStateChanged() {
        // Online repeats the onResume logic: log in without a token, otherwise reload the profile.
        MainActivity.ULMFNetworkState newNetworkState = ((MainActivity)getActivity()).getNetworkState();
        if(newNetworkState == MainActivity.ULMFNetworkState.Online) {
            if(AccessToken.getCurrentAccessToken() == null) {
                ((MainActivity)getActivity()).logIn();
            } else {
                loadUserProfile();
            }
        } else {
            if(lastNetworkState != newNetworkState) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Offline")
                        .setMessage(getString(R.string.error_connection))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
            }
        }
        // Recorded after both branches so the next call can tell a real change from a repeated
        // report.
        lastNetworkState = newNetworkState;
    }

    /**
     * Returns true only when the token's declined set is empty. Otherwise it shows a dialog
     * listing the declined permissions and returns false at once, without waiting for the answer;
     * confirming logs out and back in so the permissions are asked for again.
     */
    private boolean checkFacebookPermissions(AccessToken accessToken) {
        boolean granted = false;

        Set<String> declinedPermissions = accessToken.getDeclinedPermissions();
        if(declinedPermissions.size() > 0) {
            // Permissions were declined
            String declinedPermissionsString = StringUtils.join(new ArrayList<String>(declinedPermissions));
            String errorMessage = getString(R.string.error_permissions);
            // The joined permission names go on their own line under the localized error text.
            errorMessage = errorMessage.concat(String.format("\n%s", declinedPermissionsString));

            new AlertDialog.Builder(getActivity())
                    .setTitle("Permissions required")
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((MainActivity)getActivity()).logOut();
                            ((MainActivity)getActivity()).logIn();
                        }
                    })
                    .show();
        } else {
            granted = true;
        }

        return granted;
    }

    private void loadUserProfile() {
        // Asynchronous Graph "me" request; the callback below fills the views and the activity's
        // current user when the response arrives.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject object, GraphResponse response) {
                        // A failed request (no network, or a token that Graph refuses) brings an
                        // error and no object; only a warning is tracked.
                        if(object == null) {
                            ULMStats.trackWarning(String.format("Failed to load user profile: %s", response.getError()));
                            return;
                        }
                        try {
                            // A missing "id" or "name" makes getString throw; the catch below
                            // tracks it, and the steps after that point are skipped.
                            final String profileId = object.getString("id");
                            if(profilePictureView != null) {
                                profilePictureView.setProfileId(profileId == null ? "me" : profileId);
                            }
                            final String username = object.getString("name");
                            if(lblProfileName != null) {
                                lblProfileName.setText(username);
                            }
                            // A user without a cover keeps the placeholder.
                            JSONObject coverObj = object.optJSONObject("cover");
                            // The view may already be gone when the response arrives, so it is
                            // checked along with the cover.
                            if(imgCover != null && coverObj != null) {
                                Ion.with(imgCover)
                                        .placeholder(R.mipmap.placeholder_post)
                                        .load(coverObj.getString("source"));

                            }
                            // ProgressFragment reads this id to skip the user's own likes. A
                            // callback that arrives after the fragment left its activity has no
                            // current user to update.
                            if(getActivity() == null) return;
                            // Shared user object on the activity; besides ProgressFragment's use
                            // of the id, the name is stored here too.
                            FBUser currentUser = ((MainActivity)getActivity()).getCurrentUser();
                            currentUser.setName(username);
                            currentUser.setId(profileId);
                        } catch (JSONException e) {
                            ULMStats.trackWarning(String.format("Failed to load user profile: %s", e.getMessage()));
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Only these three fields are requested, and they are the only ones the callback reads.
        parameters.putString("fields", "id,name,cover");
        request.setParameters(parameters);
        request.executeAsync();

        // Runs at once, without waiting for the request, because the stats come from the local
        // database rather than from Graph.
        updateStats();
    }

    private void clearUserProfile() {
        // The views are gone while this screen waits on the back stack, where the token and
        // profile callbacks still reach it; onCreateView builds them afresh.
        if(lblProfileName == null) return;
        // A null id clears the picture view instead of showing "me".
        profilePictureView.setProfileId(null);
        imgCover.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.placeholder_post));
        lblProfileName.setText(null);

        updateStats();
    }

    /**
     * Fills the stats line from the same getResult(null) lookup the Last-results button uses; it
     * does nothing once the views are gone.
     */
    private void updateStats() {
        if(lblProfileStats == null) return;
        lastResult = mDb.getResult(null);
        if(lastResult == null) {
            // Dashes stand in for both numbers until a result has been stored.
            lblProfileStats.setText("p --\t\t\t* --");
        } else {
            // For a result with 12 posts and 340 likes this gives "p 12", three tabs, then "*
            // 340".
            String statsString = String.format("p %d\t\t\t* %d", lastResult.getTotalPosts(), lastResult.getTotalLikes());
            lblProfileStats.setText(statsString);
        }
    }

    /**
     * ResultsFragment replaces this screen on the back stack, so Back returns to the home screen.
     */
    private void showLastResults() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment, new ResultsFragment());
        ft.addToBackStack(null);
        ft.commit();
    }
}
