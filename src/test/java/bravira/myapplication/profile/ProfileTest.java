/*
 * Covers the profile screens: my own profile tab, editing in ProfileActivity, a requester's
 * profile opened from the chat-request strip, and adding a picture during sign-up. Each test
 * builds users and posts on the server, logs in with becomeUser and starts activities the way the
 * app does, capturing started intents from Robolectric shadows. Results are polled with waitFor
 * and then checked against the server copy of the user. Picture uploads go through pickPicture,
 * which drives the chooser dialog and hands back a temporary PNG file.
 */
package bravira.myapplication.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.parse.ParseFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import bravira.myapplication.MainActivity;
import bravira.myapplication.PostDetail.DiscussDetailActivity;
import bravira.myapplication.R;
import bravira.myapplication.testing.ServerTestCase;
import okhttp3.FormBody;

public class ProfileTest extends ServerTestCase {
    /**
     * PNG bytes decoded once. They are saved as a ParseFile and written to temporary files for the
     * picture picker.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    @Test
    public void profileTabShowsMyNameDescriptionPostsAndPicture() throws Exception {
        ParseFile picture = new ParseFile("bg.png", PNG);
        // The file is saved first so that getUrl has a value to store in the user's picture field.
        picture.save();
        JsonObject fields = new JsonObject();
        fields.addProperty("gender", "Male");
        fields.addProperty("about", "I like tea");
        fields.addProperty("picture", picture.getUrl());
        JsonObject me = createChatUser(unique("pf"), "pw", fields);
        // One visible and one hidden post. Only the visible one, whose id is kept, should be
        // listed.
        String shown = post(me, false);
        post(me, true);
        becomeUser(me);

        MainActivity main = mainTab(3);
        View profile = profileView(main);
        List<String> texts = texts(profile);
        assertTrue(texts.toString(), texts.contains(me.get("username").getAsString()) && texts.contains("I like tea"));
        ImageView gender = profile.findViewById(R.id.iv_gender);
        // The shadow records the resource id the drawable was created from, which is how the
        // gender icon is identified.
        assertEquals(R.mipmap.ic_male, shadowOf(gender.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.edit_profile_button).getVisibility());
        // On my own profile the edit button shows and the accept button, which is used for chat
        // requests, stays hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.btn_accept).getVisibility());
        RecyclerView posts = profile.findViewById(R.id.post_list);
        // An item count of 1 shows that the hidden post is left out.
        waitFor("my posts", () -> posts.getAdapter().getItemCount() == 1 && posts.getChildCount() == 1);
        ImageView background = profile.findViewById(R.id.background_image);
        waitFor("picture", () -> background.getDrawable() != null);

        posts.getChildAt(0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(shown, detail.getStringExtra(DiscussDetailActivity.BUNDLE_KEY_POST_DETAIL_ID));
    }

    @Test
    public void editingTheProfileSavesFieldsAndPictures() throws Exception {
        JsonObject fields = new JsonObject();
        fields.addProperty("gender", "Female");
        fields.addProperty("age_group", "2010");
        fields.addProperty("about", "old words");
        JsonObject me = createChatUser(unique("pe"), "pw", fields);
        becomeUser(me);
        MainActivity main = mainTab(3);
        profileView(main).findViewById(R.id.edit_profile_button).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The profile editor is built from the intent the edit button started.
        Activity a = Robolectric.buildActivity(ProfileActivity.class, edit).setup().get();
        EditText about = a.findViewById(R.id.et_about);
        waitFor("my profile", () -> "old words".equals(about.getText().toString()));
        assertTrue(((RadioButton) a.findViewById(R.id.rb_female)).isChecked());
        Spinner birth = a.findViewById(R.id.spinner_birth);
        // The stored age_group "2010" must appear as the spinner's selected entry.
        assertEquals("2010", birth.getSelectedItem().toString());

        // A temporary file holding the PNG bytes, offered to the screen as a file Uri.
        File png = File.createTempFile("pick", ".png");
        png.deleteOnExit();
        Files.write(png.toPath(), PNG);
        // The slot shows its picture once the user is saved; only then may the next upload start.
        View slot = a.findViewById(R.id.profile_picture_container_1);
        pickPicture(a, slot.findViewById(R.id.upload_new_image_group), Uri.fromFile(png));
        waitFor("extra picture shown", () -> slot.findViewById(R.id.profile_image_group).getVisibility() == View.VISIBLE);
        // The extra picture in slot 1 adds exactly one entry to the user's profileImages on the
        // server.
        assertEquals(1, user(me).getAsJsonArray("profileImages").size());
        // This upload view lies outside the slot and sets the user's main picture field.
        pickPicture(a, a.findViewById(R.id.upload_new_image_group), Uri.fromFile(png));
        waitFor("main picture saved", () -> user(me).has("picture"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.current_image_group).getVisibility());

        a.findViewById(R.id.rb_male).performClick();
        // Position 2 of the spinner is saved as "2006", as the assertion below shows.
        birth.setSelection(2);
        about.setText("new words");
        // btn_next saves the form and finishes the activity, which waitFor detects through
        // isFinishing.
        a.findViewById(R.id.btn_next).performClick();
        waitFor("saved", a::isFinishing);
        JsonObject saved = user(me);
        assertEquals("Male", saved.get("gender").getAsString());
        assertEquals("2006", saved.get("age_group").getAsString());
        assertEquals("new words", saved.get("about").getAsString());
    }

    @Test
    public void aChatRequestShowsTheRequestersProfileAndPosts() throws Exception {
        JsonObject fields = new JsonObject();
        fields.addProperty("gender", "Female");
        JsonObject asker = createChatUser(unique("pa"), "pw", fields);
        JsonObject me = createChatUser(unique("pm"), "pw", null);
        post(asker, false);
        post(me, false);
        // The asker sends me a chat request through the REST API with the asker's session, so it
        // appears in my strip.
        api("POST", "member/chat/request", asker.get("sessionToken").getAsString(),
                new FormBody.Builder().add("target", me.get("objectId").getAsString()).build());
        becomeUser(me);

        MainActivity main = mainTab(1);
        RecyclerView strip = main.findViewById(R.id.waiting_conversations_list);
        waitFor("the request", () -> strip.getChildCount() == 1);
        strip.getChildAt(0).findViewById(R.id.image_view).performClick();
        waitFor("the profile", () -> fragment(main) instanceof ProfileFragment && fragment(main).getView() != null);
        View profile = fragment(main).getView();
        assertTrue(texts(profile).contains(asker.get("username").getAsString()));
        ImageView gender = profile.findViewById(R.id.iv_gender);
        assertEquals(R.mipmap.ic_female, shadowOf(gender.getDrawable()).getCreatedFromResId());
        // On someone else's profile, the edit and more buttons are hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.edit_profile_button).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.more_button).getVisibility());
        RecyclerView posts = profile.findViewById(R.id.post_list);
        waitFor("the requester's posts", () -> posts.getAdapter().getItemCount() == 1);

        // The request is answered elsewhere meanwhile: accepting it here fails and the profile stays.
        String token = me.get("sessionToken").getAsString();
        String request = api("GET", "member/chat/request/list", token, null).getAsJsonObject("data")
                .getAsJsonArray("result").get(0).getAsJsonObject().get("id").getAsString();
        api("POST", "member/chat/request/" + request + "/reject", token, new FormBody.Builder().build());
        profile.findViewById(R.id.btn_accept).performClick();
        // A fixed pause lets the failing accept call return. The profile must then still be shown
        // and no chat activity started.
        settle(3000);
        assertTrue(fragment(main) instanceof ProfileFragment);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aNewUserAddsAnExtraPictureThatSignUpSaves() throws Exception {
        String name = unique("pn");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the profile step of sign-up with e-mail, username and password. The intent it
        // starts is captured from the host and used to build ProfileActivity.
        ProfileActivity.ActionUpdateProfile(host, name + "@mail.example", name, "pw123456");
        Activity a = Robolectric.buildActivity(ProfileActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The device id is set in this activity's settings before btn_next starts sign-up.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        File png = File.createTempFile("pick", ".png");
        png.deleteOnExit();
        Files.write(png.toPath(), PNG);
        View slot = a.findViewById(R.id.profile_picture_container_1);
        pickPicture(a, slot.findViewById(R.id.upload_new_image_group), Uri.fromFile(png));
        waitFor("extra picture shown", () -> slot.findViewById(R.id.profile_image_group).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btn_next).performClick();
        JsonObject where = new JsonObject();
        where.addProperty("username", name);
        // The wait requires exactly one user with the new username, and that user must have
        // profileImages saved by sign-up.
        waitFor("signed up with the picture", () -> query("_User", where).size() == 1
                && query("_User", where).get(0).getAsJsonObject().has("profileImages"));
        assertEquals(1, query("_User", where).get(0).getAsJsonObject().getAsJsonArray("profileImages").size());
    }

    // --- helpers ---

    /** A post of the user (with text, no picture); returns its id. */
    private static String post(JsonObject owner, boolean hidden) {
        // Builds a Secret pointing to the owner, with unique text, the hidden flag and colorIndex
        // 0.
        JsonObject post = new JsonObject();
        post.add("user", pointer("_User", owner.get("objectId").getAsString()));
        post.addProperty("secret", unique("post "));
        post.addProperty("hidden", hidden);
        post.addProperty("colorIndex", 0);
        return createObject("Secret", post).get("objectId").getAsString();
    }

    private static JsonObject user(JsonObject user) {
        // Fetches the user's current server copy, so checks see saved fields rather than local
        // state.
        return parse("GET", "users/" + user.get("objectId").getAsString(), null);
    }

    /** MainActivity as ActionHomeActivity starts it on that tab. */
    private static MainActivity mainTab(int tab) {
        // The intent comes from MainActivity.ActionHomeActivity through a bare host activity, so
        // the test starts the tab exactly as that helper does.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.ActionHomeActivity(host, tab);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static Fragment fragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static View profileView(MainActivity main) {
        // Waits until main_fragment holds a ProfileFragment whose view has been created.
        waitFor("profile", () -> fragment(main) instanceof ProfileFragment && fragment(main).getView() != null);
        return fragment(main).getView();
    }

    /** Taps the upload view, picks the gallery in ImagePicker's dialog and returns the picture to the screen. */
    private static void pickPicture(Activity a, View upload, Uri picture) {
        // Clicking the upload view opens a list dialog. Item 0 is taken as the gallery choice.
        upload.performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker must ask for content with ACTION_GET_CONTENT. receiveResult then delivers
        // RESULT_OK with the file Uri as if the user had chosen it.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /**
     * Depth-first collection of the text of every TextView, in child order, including subclasses
     * such as Button and EditText.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
