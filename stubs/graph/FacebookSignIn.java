package graph;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * Stand-in for Facebook login, which can't be had here: it sets the SDK's current token and profile
 * to the Graph stand-in's user, through the SDK's own setters, as a finished login would. The SDK
 * must be initialised (MainActivity does that in onCreate).
 */
public class FacebookSignIn {

    public static void signIn(String userId, String userName, String token) {
        Collection<String> granted = Arrays.asList("public_profile", "user_friends", "user_posts", "user_likes");
        Collection<String> declined = Collections.emptyList();
        Date expires = new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
        AccessToken.setCurrentAccessToken(new AccessToken(token, FacebookSdk.getApplicationId(), userId, granted, declined,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, expires, new Date()));
        String[] names = userName.split(" ", 2);
        Profile.setCurrentProfile(new Profile(userId, names[0], null, names.length > 1 ? names[1] : "", userName, null));
    }
}
