/*
 * Covers the profile tab's settings for a logged-in user, which open from more_button as a
 * SettingFragment in main_fragment. The tests check that the push switch writes a preference that
 * the next MainActivity start applies to ConnectycubeSettings, and that log-out ends both the
 * Parse user and the chat session and clears the task into the login screen. They also check that
 * the verify button sends a second verification mail, counted from the mail files the server
 * writes.
 */
package bravira.myapplication.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.connectycube.auth.session.ConnectycubeSettings;
import com.connectycube.chat.ConnectycubeChatService;
import com.google.gson.JsonObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import bravira.myapplication.MainActivity;
import bravira.myapplication.R;
import bravira.myapplication.login.LoginRegisterMainActivity;
import bravira.myapplication.messenger.ChatService;
import bravira.myapplication.testing.ServerTestCase;

/** The profile tab of a logged-in user: settings (push switch, log out) and e-mail verification. */
public class SettingTest extends ServerTestCase {

    /** The stub server's outbox (stubs/server/mail-adapter.js), one JSON file per mail. */
    private static final File OUTBOX = new File("/var/lib/parse-stub/mail");

    /**
     * Opens tab index 3 and pauses briefly so work posted during start-up runs before the test
     * continues.
     */
    private static MainActivity profileTab() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_INITIAL_TAB_INDEX, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(100);
        return main;
    }

    private static SettingFragment openSettings(MainActivity main) {
        // more_button replaces main_fragment with the settings screen. The cast fails if any other
        // fragment is shown.
        main.findViewById(R.id.more_button).performClick();
        settle(100);
        return (SettingFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static boolean pushEnabled() {
        // Reads the enablePushNotification field of the ConnectycubeSettings singleton directly
        // through reflection.
        return ReflectionHelpers.getField(ConnectycubeSettings.getInstance(), "enablePushNotification");
    }

    @Test
    public void pushSwitchIsReadByNextHomeStart() throws Exception {
        becomeUser(createChatUser(unique("push"), "pw123456", null));
        MainActivity main = profileTab();
        assertTrue(pushEnabled());
        CompoundButton push = openSettings(main).requireView().findViewById(R.id.switch_push);
        assertTrue(push.isChecked());
        push.performClick();
        // The click must store enablePush as false in the "MainActivity" preferences. The default
        // of true means a missing key would fail the check.
        assertFalse(main.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("enablePush", true));

        // The flag is forced back to true, so only the stored preference can make the next start
        // turn it off again.
        ConnectycubeSettings.getInstance().setEnablePushNotification(true);
        profileTab();
        assertFalse(pushEnabled());
        // A fresh settings screen must show the switch off, because it reads the stored
        // preference.
        assertFalse(openSettings(profileTab()).requireView().<CompoundButton>findViewById(R.id.switch_push).isChecked());
    }

    @Test
    public void logOutEndsBothSessions() throws Exception {
        becomeUser(createChatUser(unique("logout"), "pw123456", null));
        MainActivity main = profileTab();
        boolean[] chat = new boolean[1];
        // Logs in to chat first, so that log-out has a chat session to end.
        ChatService.getInstance().loginOrRegisterChatService(main, ParseUser.getCurrentUser(), ok -> chat[0] = ok);
        waitFor("chat log-in", () -> chat[0]);

        openSettings(main).requireView().findViewById(R.id.btn_logout).performClick();
        // The Parse user is already null right after the click. The chat log-out is awaited
        // separately below.
        assertNull(ParseUser.getCurrentUser());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginRegisterMainActivity.class.getName(), login.getComponent().getClassName());
        // Masking with both flags checks that NEW_TASK and CLEAR_TASK are set while ignoring any
        // other flags on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        waitFor("chat log-out", () -> ConnectycubeChatService.getInstance().getUser() == null);
    }

    private static long mailsTo(String username) {
        // listFiles returns null when the folder is missing or unreadable, which counts as zero
        // mails.
        File[] files = OUTBOX.listFiles();
        long count = 0;
        try {
            for (File file : files == null ? new File[0] : files) {
                // Counts files containing the exact text "username": "<name>", so the match
                // depends on one space after the colon.
                if (new String(Files.readAllBytes(file.toPath())).contains("\"username\": \"" + username + "\"")) count++;
            }
        } catch (java.io.IOException e) {
            // The IOException is wrapped because the count runs inside waitFor's condition lambda.
            throw new RuntimeException(e);
        }
        return count;
    }

    @Test
    public void verifyEmailSendsMail() throws Exception {
        String username = unique("verify");
        JsonObject fields = new JsonObject();
        fields.addProperty("email", username + "@mail.example");
        becomeUser(createChatUser(username, "pw123456", fields));
        // Sign-up with an e-mail sends the first verification mail, and the test waits for it
        // before opening the tab. The click must then bring the count to exactly 2.
        waitFor("the sign-up's verification mail", () -> mailsTo(username) == 1);
        MainActivity main = profileTab();
        View verify = main.findViewById(R.id.verify_email);
        assertEquals(View.VISIBLE, verify.getVisibility());
        verify.performClick();
        waitFor("a second verification mail", () -> mailsTo(username) == 2);
    }
}
