/*
 * Drives the log-in and sign-up screens in Robolectric and checks the outcome on the backend
 * reached through the base class's helpers. The loginScreen helper builds the screen and fills its
 * three fields, and next waits for the asynchronous start of another screen and takes its intent.
 * signUp chains them: the register button leads to ProfileActivity, and saving the profile leads
 * either to MainActivity or to an error toast. Failure cases assert on the toast text and on no
 * screen having been started.
 */
package bravira.myapplication.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.connectycube.chat.ConnectycubeChatService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import bravira.myapplication.MainActivity;
import bravira.myapplication.R;
import bravira.myapplication.profile.ProfileActivity;
import bravira.myapplication.testing.ServerTestCase;

/** Log-in and sign-up: LoginRegisterMainActivity, then ProfileActivity for a new user. */
public class LoginTest extends ServerTestCase {

    private LoginRegisterMainActivity loginScreen(String email, String username, String password) {
        // setup() runs the activity through create, start and resume, so the views exist before
        // their text is set.
        LoginRegisterMainActivity activity = Robolectric.buildActivity(LoginRegisterMainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        return activity;
    }

    private static Intent next(Activity activity) {
        // peekNextStartedActivity does not consume the intent, so polling leaves it in place; the
        // following get removes it, and a later call sees only a newer start.
        waitFor("next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void waitForToast(Activity activity, int message) {
        // The resource is resolved once so the condition compares plain text with the latest
        // toast, whichever toast that is.
        String text = activity.getString(message);
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Fills the profile form of a sign-up started on the login screen and saves it. */
    private ProfileActivity signUp(String username) {
        // The email is built from the unique username so every sign-up has its own address; the
        // password is eight characters long.
        LoginRegisterMainActivity login = loginScreen(username + "@mail.example", username, "pw123456");
        login.findViewById(R.id.btn_register).performClick();
        Intent profile = next(login);
        // Register must lead to the profile form first, not straight to the home screen.
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Built from the captured intent so the profile screen gets the extras the login screen
        // passed it.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        // a device always has one; Robolectric's is null
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ((RadioButton) activity.findViewById(R.id.rb_female)).performClick();
        ((Spinner) activity.findViewById(R.id.spinner_birth)).setSelection(1);
        ((EditText) activity.findViewById(R.id.et_about)).setText("likes tea");
        // Saving finishes asynchronously, so callers wait with next or waitForToast instead of
        // checking at once.
        activity.findViewById(R.id.btn_next).performClick();
        return activity;
    }

    @Test
    public void signUpSavesProfileAndOpensHome() {
        // A unique name keeps reruns from clashing with _User rows left by earlier runs.
        String username = unique("signup");
        ProfileActivity activity = signUp(username);
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());

        JsonObject where = new JsonObject();
        where.addProperty("username", username);
        JsonArray users = query("_User", where);
        // Exactly one row shows that the sign-up created the user once.
        assertEquals(1, users.size());
        JsonObject user = users.get(0).getAsJsonObject();
        assertEquals("Female", user.get("gender").getAsString());
        assertEquals("< 2005", user.get("age_group").getAsString());
        assertEquals("likes tea", user.get("about").getAsString());
        // A non-zero cubeUserId shows that a chat account was registered during sign-up.
        assertTrue(user.get("cubeUserId").getAsInt() != 0);
        assertNotNull(ConnectycubeChatService.getInstance().getUser());
    }

    @Test
    public void takenUsernameIsRefused() {
        String username = unique("taken");
        // The name is taken beforehand with a different password, so the sign-up hits an existing
        // user.
        createUser(username, "other-password", null);
        ProfileActivity activity = signUp(username);
        waitForToast(activity, R.string.register_error_username_taken);
        // The user stays on the profile form: no activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logInOpensHomeWithChat() {
        JsonObject user = createChatUser(unique("login"), "pw123456", null);
        // The email is left empty, so only the username and password are used to log in.
        LoginRegisterMainActivity activity = loginScreen("", user.get("username").getAsString(), "pw123456");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        // The Parse session must belong to the created user, and the chat login must use the same
        // username.
        assertEquals(user.get("objectId").getAsString(), ParseUser.getCurrentUser().getObjectId());
        assertEquals(user.get("username").getAsString(), ConnectycubeChatService.getInstance().getUser().getLogin());
    }

    @Test
    public void wrongPasswordIsRefused() {
        JsonObject user = createChatUser(unique("wrongpw"), "pw123456", null);
        LoginRegisterMainActivity activity = loginScreen("", user.get("username").getAsString(), "not-it");
        activity.findViewById(R.id.btn_login).performClick();
        waitForToast(activity, R.string.login_error_wrong_credentials);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused log-in leaves no Parse user signed in and keeps the login screen open.
        assertNull(ParseUser.getCurrentUser());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void emptyFieldsGiveMessages() {
        // Only the password is empty; both buttons must refuse, each with its own message.
        LoginRegisterMainActivity activity = loginScreen("a@mail.example", "someone", "");
        activity.findViewById(R.id.btn_login).performClick();
        // The toast is checked without waiting, so this validation must show its toast
        // synchronously during the click.
        assertEquals(activity.getString(R.string.login_error_empty_login), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals(activity.getString(R.string.login_error_empty_register), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
