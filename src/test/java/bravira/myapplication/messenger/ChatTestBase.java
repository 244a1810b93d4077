package bravira.myapplication.messenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import bravira.myapplication.testing.ServerTestCase;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Shared setup of the chat tests: users with chat accounts, the other user's side over /cube/. */
public abstract class ChatTestBase extends ServerTestCase {
    private static final OkHttpClient HTTP = new OkHttpClient();

    /** A signed-up user (with sessionToken); with chat, also registered for chat (cubeUserId, cubePassword). */
    protected static JsonObject user(String prefix, boolean chat) {
        if (!chat) return createUser(unique(prefix), "secret1", null);
        JsonObject user = createChatUser(unique(prefix), "secret1", null);
        JsonObject row = parse("GET", "users/" + user.get("objectId").getAsString(), null);
        user.add("cubeUserId", row.get("cubeUserId"));
        user.add("cubePassword", row.get("cubePassword"));
        return user;
    }

    protected static JsonObject chatUser(String prefix) {
        return user(prefix, true);
    }

    protected static int cubeId(JsonObject user) {
        return user.get("cubeUserId").getAsInt();
    }

    /** Signs the user in at the chat server, as the other side of a chat; returns the token. */
    protected static String cubeSession(JsonObject user) {
        JsonObject body = new JsonObject();
        body.addProperty("id", cubeId(user));
        body.addProperty("password", user.get("cubePassword").getAsString());
        return cube("POST", "session", null, body).getAsJsonObject().get("token").getAsString();
    }

    protected static JsonElement cube(String method, String path, String token, JsonObject body) {
        Request.Builder request = new Request.Builder().url(SERVER + "cube/" + path);
        if (token != null) request.header("CB-Token", token);
        request.method(method, body == null ? null
                : RequestBody.create(MediaType.parse("application/json"), body.toString()));
        try (okhttp3.Response response = HTTP.newCall(request.build()).execute()) {
            String text = response.body().string();
            assertTrue(method + " " + path + ": " + text, response.isSuccessful());
            return JsonParser.parseString(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The other user (signed in with the token) starts a private dialog with me; returns its id. */
    protected static String peerDialog(String token, JsonObject me) {
        JsonObject body = new JsonObject();
        body.addProperty("type", 3);
        body.add("occupantsIds", new com.google.gson.JsonArray());
        body.getAsJsonArray("occupantsIds").add(cubeId(me));
        return cube("POST", "dialogs", token, body).getAsJsonObject().get("dialogId").getAsString();
    }

    /** The other user sends a text message into the dialog; returns the stored message. */
    protected static JsonObject peerSends(String token, String dialogId, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("body", text);
        return cube("POST", "dialogs/" + dialogId + "/messages", token, body).getAsJsonObject();
    }

    /** Logs the app in (Parse, then chat through ChatService) as the user. */
    protected static Activity chatLogin(JsonObject user) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Boolean[] result = new Boolean[1];
        ChatService.getInstance().loginOrRegisterChatService(activity, becomeUser(user),
                successful -> result[0] = successful);
        await("chat login", () -> result[0] != null);
        assertTrue("chat login", result[0]);
        return activity;
    }

    /** Like waitFor, but lets the main looper's clock run on, so delayed posts (debounce) run. */
    protected static void await(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
