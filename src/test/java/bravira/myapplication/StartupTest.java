/*
 * Checks SplashActivity's startup decisions against the Parse server: whether a Config row forces
 * an update dialog, and otherwise which screen comes next. The cases are a signed-out install, a
 * signed-in user with or without a working chat account, and a notification tap. route() builds
 * the splash and waits until it has either started an activity or shows an AlertDialog. It then
 * dismisses and clears dialogs, so later calls in the same test start clean. Config rows written
 * by config() are tracked and deleted after each test, and one test wraps Parse's HTTP client to
 * record which thread waits on each request.
 */
package bravira.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.connectycube.chat.ConnectycubeChatService;
import com.google.gson.JsonObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import bravira.myapplication.fcm.NotificationUtils;
import bravira.myapplication.login.LoginRegisterMainActivity;
import bravira.myapplication.messenger.conversation.ConversationsListFragment;
import bravira.myapplication.testing.ServerTestCase;

/**
 * SplashActivity: the forced-update check on the global Config row, then routing. The Config rows are
 * made and deleted within each test (the app reads the first row whose type ends with sysConfig).
 */
public class StartupTest extends ServerTestCase {

    /**
     * Ids of the Config rows this test created. There is at most one, since later config() calls
     * update that row.
     */
    private final List<String> configIds = new ArrayList<>();

    @After
    public void deleteConfig() {
        // Removes the rows, so later tests never meet a forced update left over from this one.
        for (String id : configIds) parse("DELETE", "classes/Config/" + id, null);
    }

    private void config(boolean force, String minVersion, String storeUrl) {
        JsonObject row = new JsonObject();
        // A unique prefix keeps rows from separate runs apart while the type still ends in
        // sysConfig.
        row.addProperty("type", unique("test") + "sysConfig");
        row.addProperty("forceUpdateAOS", force);
        row.addProperty("aosMinVersion", minVersion);
        // A null storeUrl leaves the field off the row, unlike an empty string, which is sent as
        // an empty value.
        if (storeUrl != null) row.addProperty("aosStoreUrl", storeUrl);
        // The first call creates the row and later calls overwrite it with PUT, so the app only
        // ever sees one test row.
        if (configIds.isEmpty()) {
            configIds.add(createObject("Config", row).get("objectId").getAsString());
        } else {
            parse("PUT", "classes/Config/" + configIds.get(0), row);
        }
    }

    /** Starts the splash and returns the screen it starts, or null when it shows the update dialog. */
    private Intent route(Intent intent) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        // Either outcome ends the wait. The dialog must also be showing, since an earlier
        // dismissed dialog could still be the latest.
        waitFor("next screen or dialog", () -> shadowOf(splash.get()).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        // Takes the started intent, or null when the dialog appeared instead.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) dialog.dismiss();
        // Dismissing and resetting keeps this dialog from satisfying the wait in the next route()
        // call.
        ShadowDialog.reset();
        return next;
    }

    /** Holds, for each Parse request, whether the UI thread waits for it. */
    private static List<Boolean> uiThreadWaitsOnParse() throws Exception {
        // Synchronized because the interceptor runs on OkHttp's request threads while the test
        // thread reads the list.
        List<Boolean> waits = Collections.synchronizedList(new ArrayList<>());
        Thread main = Looper.getMainLooper().getThread();
        // Reaches the Parse SDK's REST client by reflection and swaps in a copy of its
        // OkHttpClient with one extra interceptor.
        Object client = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callStaticMethod(Class.forName("com.parse.ParsePlugins"), "get"), "restClient");
        OkHttpClient http = ReflectionHelpers.getField(client, "okHttpClient");
        ReflectionHelpers.setField(client, "okHttpClient", http.newBuilder().addInterceptor(chain -> {
            // For each request, samples the main thread's stack. The entry is true when that
            // thread is inside ParseTaskUtils.wait, blocked on a Parse call.
            waits.add(Arrays.toString(main.getStackTrace()).contains("com.parse.ParseTaskUtils.wait"));
            return chain.proceed(chain.request());
        }).build());
        return waits;
    }

    private static String screen(Intent next) {
        // Gives the short class name, such as .login.LoginRegisterMainActivity, so cases read
        // compactly in the assertions.
        return next == null ? "update dialog" : next.getComponent().getShortClassName();
    }

    @Test
    public void newInstallGoesToLogin() {
        // No Config row and no signed-in user, so the splash goes to login.
        Intent next = route(null);
        assertEquals(LoginRegisterMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void forcedUpdateShowsDialogThatOpensStore() {
        // Forced, with a minimum above the installed 1.0, so the dialog appears and no screen is
        // started.
        config(true, "1.1", "https://store.example/app");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // The positive button starts an ACTION_VIEW intent on the row's store URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        Intent store = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/app", store.getDataString());
    }

    @Test
    public void forcedUpdateComparesVersionPartsAsNumbers() {
        // installed versionName is 1.0
        config(true, "0.9", null);
        // 0.9 against 1.0: the first part 0 is below 1, so no update is needed.
        assertEquals("a lower first part routes on", ".login.LoginRegisterMainActivity", screen(route(null)));
        config(true, "1.0", null);
        assertEquals("the same version routes on", ".login.LoginRegisterMainActivity", screen(route(null)));
        config(true, "1.0.1", null);
        // 1.0.1 against 1.0: the installed version's missing third part counts as 0, and 1 > 0, so
        // the update is required.
        assertEquals("a missing part counts as 0", "update dialog", screen(route(null)));
        // Even a much higher minimum is ignored when forceUpdateAOS is false.
        config(false, "9.9", null);
        assertEquals("forced update off routes on", ".login.LoginRegisterMainActivity", screen(route(null)));
    }

    @Test
    public void emptyStoreUrlOpensMarketPage() {
        // An empty aosStoreUrl makes the button fall back to the market details page for the app's
        // own package.
        config(true, "2.0", "");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        assertEquals("market://details?id=bravira.myapplication",
                shadowOf(splash.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void loggedInChatUserGoesHome() throws Exception {
        // A user with a chat account, so the splash can sign in to chat as well and go home.
        becomeUser(createChatUser(unique("splash"), "pw123456", null));
        // Installed after sign-in, so only the requests made while the splash routes are recorded.
        List<Boolean> uiThreadWaits = uiThreadWaitsOnParse();
        Intent next = route(null);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Tab 0 when the splash was not started from a notification.
        assertEquals(0, next.getIntExtra(MainActivity.EXTRA_INITIAL_TAB_INDEX, -1));
        assertNotNull(ConnectycubeChatService.getInstance().getUser());
        // More than one request shows the splash really fetched from Parse. None of them may have
        // the UI thread waiting.
        assertTrue(uiThreadWaits.size() > 1);
        assertFalse("the user record is fetched on the UI thread", uiThreadWaits.contains(true));
    }

    @Test
    public void usersWithoutUsableChatAccountGoToLogin() throws Exception {
        // Three cases fall back to login: no chat id, a chat sign-in that is refused, and a user
        // deleted on the server.
        becomeUser(createUser(unique("nochat"), "pw123456", null));
        assertEquals("no cubeUserId", ".login.LoginRegisterMainActivity", screen(route(null)));
        ParseUser.logOut();

        JsonObject wrongPassword = createChatUser(unique("badchat"), "pw123456", null);
        becomeUser(wrongPassword);
        // Changing the stored cubePassword makes the chat login fail while the Parse session still
        // works.
        JsonObject change = new JsonObject();
        change.addProperty("cubePassword", "not-the-chat-password");
        parse("PUT", "users/" + wrongPassword.get("objectId").getAsString(), change);
        assertEquals("chat sign-in fails", ".login.LoginRegisterMainActivity", screen(route(null)));
        ParseUser.logOut();

        JsonObject gone = createChatUser(unique("gone"), "pw123456", null);
        becomeUser(gone);
        // After the server-side delete, the splash must also clear the local current user, as the
        // last assertion checks.
        parse("DELETE", "users/" + gone.get("objectId").getAsString(), null);
        assertEquals("user deleted on the server", ".login.LoginRegisterMainActivity", screen(route(null)));
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void notificationTapOpensMessengerTab() throws Exception {
        becomeUser(createChatUser(unique("notify"), "pw123456", null));
        Intent home = route(null);
        assertNotNull(home);
        Context context = Robolectric.buildActivity(MainActivity.class, home).setup().get();

        // Posts a notification targeting SplashActivity with the dialog id dialog42, under
        // notification id 1.
        NotificationUtils.showNotification(context, SplashActivity.class,
                context.getString(R.string.notifications_new_messages, "1"), "hello", "dialog42", 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        // The intent saved in the content PendingIntent is the one a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("dialog42", tap.getStringExtra("com.bravira.chat.dialog_id"));

        // Routing that tap selects tab 1 instead of the default 0.
        Intent next = route(tap);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(MainActivity.EXTRA_INITIAL_TAB_INDEX, -1));
        // In a fresh process the chat session is gone: the tap signs in to chat again and still opens the messages.
        ConnectycubeChatService.getInstance().logout();
        assertEquals(1, route(tap).getIntExtra(MainActivity.EXTRA_INITIAL_TAB_INDEX, -1));
        // Started with that intent, the home screen shows ConversationsListFragment in
        // main_fragment once settle(200) returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle(200);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment)
                instanceof ConversationsListFragment);
    }
}
