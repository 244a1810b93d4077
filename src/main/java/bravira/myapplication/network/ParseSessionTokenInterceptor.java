package bravira.myapplication.network;

import com.parse.ParseUser;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Sends the logged-in Parse user's session token with every REST call, in the header
 * X-Parse-Session-Token. Calls made while logged out go without it.
 */
public class ParseSessionTokenInterceptor implements Interceptor {

    private static final String HEADER_SESSION_TOKEN = "X-Parse-Session-Token";

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        ParseUser user = ParseUser.getCurrentUser();
        String sessionToken = user != null ? user.getSessionToken() : null;
        if (sessionToken != null) {
            request = request.newBuilder()
                    .header(HEADER_SESSION_TOKEN, sessionToken)
                    .build();
        }
        return chain.proceed(request);
    }
}
