/*
 * Callback contract for Facebook access token, user profile and network state changes.
 */
package com.taltato.likemeter.facebook;

import com.facebook.AccessToken;
import com.facebook.Profile;

public interface TokenChangeListener {
    void onTokenChanged(AccessToken token);
    void onProfileChanged(Profile profile);
    void onNetworkStateChanged();
}
