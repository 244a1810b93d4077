package bravira.myapplication.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectycube.chat.ConnectycubeChatService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Base of the tests that run the app under Robolectric against the stub server (stubs/server, started by
 * .ci/run). It talks to the server directly, with the master key, to set up and check data.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ServerTestCase {
    protected static final String SERVER = "http://localhost:1337/";
    private static final MediaType JSON = MediaType.parse("application/json");
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS).build();

    static {
        // Retrofit hands its callbacks to the main thread only when it sees Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
    }

    @After
    public void resetParse() throws Exception {
        try {
            if (ConnectycubeChatService.getInstance().getUser() != null) {
                ConnectycubeChatService.getInstance().logout();
            }
        } catch (Exception ignored) {
        }
        ParseUser.logOut();
        ParseTestReset.reset();
    }

    /** Runs the main looper until the condition holds, while background work (network) goes on. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets queued main-thread and background work run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** A Parse REST call with the master key; returns the JSON answer. */
    public static JsonObject parse(String method, String path, JsonObject body) {
        Request.Builder request = new Request.Builder().url(SERVER + "parse/" + path)
                .header("X-Parse-Application-Id", "myapplication")
                .header("X-Parse-Master-Key", "masterKey");
        request.method(method, body == null ? null : RequestBody.create(JSON, body.toString()));
        return call(request.build());
    }

    /** A call to the app's REST API as the user with this session token. */
    public static JsonObject api(String method, String path, String sessionToken, RequestBody body) {
        Request.Builder request = new Request.Builder().url(SERVER + "api/v1/" + path);
        if (sessionToken != null) request.header("X-Parse-Session-Token", sessionToken);
        request.method(method, body);
        return call(request.build());
    }

    private static JsonObject call(Request request) {
        try (okhttp3.Response response = HTTP.newCall(request).execute()) {
            String text = response.body().string();
            return JsonParser.parseString(text.isEmpty() ? "{}" : text).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs up a user on the server; the answer holds objectId and sessionToken. */
    public static JsonObject createUser(String username, String password, JsonObject fields) {
        JsonObject body = fields == null ? new JsonObject() : fields.deepCopy();
        body.addProperty("username", username);
        body.addProperty("password", password);
        // A sign-up with the master key gets no session token (parse-server 9): sign up as the app does.
        JsonObject created = call(new Request.Builder().url(SERVER + "parse/users")
                .header("X-Parse-Application-Id", "myapplication").header("X-Parse-Client-Key", "clientKey")
                .post(RequestBody.create(JSON, body.toString())).build());
        created.addProperty("username", username);
        created.addProperty("password", password);
        return created;
    }

    /** Signs up a user who is also registered with the chat server (as the app's sign-up does). */
    public static JsonObject createChatUser(String username, String password, JsonObject fields) {
        JsonObject user = createUser(username, password, fields);
        api("GET", "cube/signup/" + user.get("objectId").getAsString(), user.get("sessionToken").getAsString(), null);
        return user;
    }

    public static JsonObject createObject(String className, JsonObject fields) {
        return parse("POST", "classes/" + className, fields);
    }

    public static JsonObject getObject(String className, String objectId) {
        return parse("GET", "classes/" + className + "/" + objectId, null);
    }

    public static JsonArray query(String className, JsonObject where) {
        String path = "classes/" + className + "?where=" + java.net.URLEncoder.encode(where.toString(),
                java.nio.charset.StandardCharsets.UTF_8) + "&limit=1000";
        return parse("GET", path, null).getAsJsonArray("results");
    }

    public static JsonObject pointer(String className, String objectId) {
        JsonObject p = new JsonObject();
        p.addProperty("__type", "Pointer");
        p.addProperty("className", className);
        p.addProperty("objectId", objectId);
        return p;
    }

    /** Logs the app in as this user, as the Parse SDK keeps it after a log-in. */
    public static ParseUser becomeUser(JsonObject user) throws Exception {
        return ParseUser.become(user.get("sessionToken").getAsString());
    }
}
