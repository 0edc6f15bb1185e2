package graph;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Host adaptation, not app code: Android's HttpURLConnection ignores the chunked streaming mode
 * that the Facebook SDK sets on every connection when the request is a GET, while the JVM's, which
 * Robolectric uses, then refuses the GET. This shadow opens the SDK's connections as it does, but
 * without that mode, so that its Graph requests reach the Graph stand-in.
 */
@Implements(GraphRequest.class)
public class ShadowGraphRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK");
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
