/*
 * Drives the legacy post composer end to end against the test server. setUp signs in a fresh user
 * and gives every picture id from 1 to 298 a row, and the composer helper opens CreatePostActivity
 * for a category and waits for a downloaded background. The tests follow the composer's intent
 * into AddTagActivity and then check the saved Secret row. Other tests record and play a clip with
 * a shadowed media player, and use the TooShortRecorder shadow to check a hold that is too short.
 */
package bravira.myapplication;

import static bravira.myapplication.ShowSecretTest.resId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import bravira.myapplication.testing.ServerTestCase;

/** The legacy composer: CreatePostActivity, then AddTagActivity publishes the post. */
public class LegacyComposerTest extends ServerTestCase {
    /**
     * The user signed in before each test; the publish test compares the saved post's owner with
     * this user's id.
     */
    private JsonObject me;

    @Before
    public void setUp() throws Exception {
        me = createUser(unique("me"), "pw123456", null);
        becomeUser(me);
        // The composer shows one of the server's 298 background pictures, picked at random.
        JsonArray have = parse("GET", "classes/pictures?limit=1000", null).getAsJsonArray("results");
        // Marks the picture ids that already have rows, indexed by pictureId, so the loop below
        // creates only the missing ones; the indexes run from 0 to 399.
        boolean[] present = new boolean[400];
        for (int i = 0; i < have.size(); i++) {
            present[have.get(i).getAsJsonObject().get("pictureId").getAsInt()] = true;
        }
        // One uploaded picture serves every missing id: the upload happens on the first gap only,
        // and not at all when all 298 rows exist.
        String url = null;
        for (int id = 1; id <= 298; id++) {
            if (present[id]) continue;
            if (url == null) url = ShowSecretTest.uploadPicture();
            JsonObject row = new JsonObject();
            row.addProperty("pictureId", id);
            row.addProperty("url", url);
            createObject("pictures", row);
        }
    }

    /**
     * Runs the activity through its full setup with the given intent and returns the resumed
     * instance.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Takes the next intent the activity started, as the Robolectric shadow recorded it; each call
     * consumes one, and it returns null once none is left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns only after the background wait, so every test starts with the picture in place
     * rather than with the loading or error resource.
     */
    private CreatePostActivity composer(String category) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CreatePostActivity.class);
        intent.putExtra("category", category);
        CreatePostActivity composer = start(CreatePostActivity.class, intent);
        ImageView background = composer.findViewById(R.id.imageView);
        // A downloaded bitmap, not the loading or error resource.
        waitFor("background picture", () -> background.getDrawable() != null && resId(background) < 0);
        return composer;
    }

    @Test
    public void newPostButtonsOpenTheComposer() {
        // Reaches the FUN button through the home's create tab; the short settle between the
        // clicks lets the create screen appear before its button is clicked.
        NavigationDrawerActivity home = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
        home.findViewById(R.id.rl_tab_create).performClick();
        settle(50);
        home.findViewById(R.id.feeds_create_fun).performClick();
        Intent fromCreateTab = next(home);
        assertEquals(CreatePostActivity.class.getName(), fromCreateTab.getComponent().getClassName());
        assertEquals("FUN", fromCreateTab.getStringExtra("category"));

        // The social screen is put into the frame container and committed at once with commitNow,
        // so its view exists before the floating button is clicked.
        SocialFragment social = new SocialFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, social).commitNow();
        social.getView().findViewById(R.id.buttonFloat1).performClick();
        assertEquals(CreatePostActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void typedTextGoesThroughTagsToAPublishedPost() {
        CreatePostActivity composer = composer("FUN");
        composer.findViewById(R.id.btn_refresh).performClick();
        EditText text = composer.findViewById(R.id.editText_input);
        // The field lies on the picture, on screen, white until the font changes, and a tap there takes typing.
        Rect field = new Rect(), picture = new Rect();
        assertTrue(text.getGlobalVisibleRect(field));
        composer.findViewById(R.id.imageView).getGlobalVisibleRect(picture);
        assertTrue(picture.contains(field));
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        // The touch goes through the decor view at the field's centre, so it reaches the field
        // only if nothing drawn over the picture takes it first, as with a real finger.
        long now = SystemClock.uptimeMillis();
        View window = composer.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, field.centerX(), field.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.centerX(), field.centerY(), 0));
        String typed = unique("typed");
        // Each character becomes key events from the virtual keyboard map and is sent to the
        // activity, so the text arrives through the focused field as typing does, not through
        // setText.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(typed.toCharArray())) {
            composer.dispatchKeyEvent(key);
        }
        assertEquals(typed, text.getText().toString());
        // One press of the font button; the saved post later shows a colorIndex of 1.
        composer.findViewById(R.id.btn_change_font).performClick();
        assertEquals(Color.BLACK, text.getCurrentTextColor());
        composer.findViewById(R.id.btn_post).performClick();
        Intent toTags = next(composer);
        assertEquals(typed, toTags.getStringExtra("secret"));

        // AddTagActivity is started with the composer's own intent, so the typed text and image
        // extras reach it unchanged.
        AddTagActivity tags = start(AddTagActivity.class, toTags);
        assertEquals(typed, ((TextView) tags.findViewById(R.id.feeds_add_tag_preview)).getText().toString());
        View publish = tags.findViewById(R.id.feeds_add_tag_publish);
        // Publishing before any tag is checked only raises the choose-tag toast and leaves the
        // screen open.
        publish.performClick();
        assertEquals(tags.getString(R.string.feeds_choose_tag), ShadowToast.getTextOfLatestToast());
        LinearLayout boxes = tags.findViewById(R.id.feeds_add_tag_list);
        // Checks only the boxes labelled #FUN and #SOCIAL, by clicking them as a user would; every
        // other box stays unchecked.
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (((CheckBox) boxes.getChildAt(i)).getText().toString().matches("#FUN|#SOCIAL")) boxes.getChildAt(i).performClick();
        }
        publish.performClick();
        // The tag screen finishing marks the publish as done; after that it has started the home
        // activity.
        waitFor("published", tags::isFinishing);
        assertEquals(NavigationDrawerActivity.class.getName(), next(tags).getComponent().getClassName());

        // The typed text is unique, so exactly one Secret row matches; its tags keep the order FUN
        // then SOCIAL, and its image equals the image extra sent to the tag screen.
        JsonArray posts = query("Secret", ShowSecretTest.where("secret", typed));
        assertEquals(1, posts.size());
        JsonObject post = posts.get(0).getAsJsonObject();
        assertEquals("[\"FUN\",\"SOCIAL\"]", post.get("tags").toString());
        assertEquals(1, post.get("colorIndex").getAsInt());
        assertEquals(toTags.getStringExtra("image"), post.get("image").getAsString());
        assertEquals(ShowSecretTest.id(me), post.getAsJsonObject("user").get("objectId").getAsString());
        assertFalse(post.get("hidden").getAsBoolean());
    }

    @Test
    public void recordedClipIsUploadedAndPlaysWithProgress() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Recording and the external clip file both need these permissions before the first touch.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every source the player opens reports a length of 100000 ms, so the progress bar's
        // maximum is 100000 and 30 seconds of playing comes to 30 percent.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        CreatePostActivity composer = composer("FEELING");
        View record = composer.findViewById(R.id.iv_record);
        long now = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // What the microphone recorded.
        Environment.getExternalStorageDirectory().mkdirs();
        try (FileOutputStream clip = new FileOutputStream(
                new File(Environment.getExternalStorageDirectory(), "audiorecordtest.3gp"))) {
            clip.write(new byte[2048]);
        }
        // The release comes 10 ms after the press, as one continuous hold on the record icon.
        record.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 0, 0, 0));
        ImageView play = composer.findViewById(R.id.imageView11);
        // The play button turns visible only once the clip's upload has finished.
        waitFor("clip uploaded", () -> play.getVisibility() == View.VISIBLE);
        settle(50);

        play.performClick();
        assertEquals(R.drawable.iv_pause, resId(play));
        // Thirty seconds of main-looper time at a length of 100000 ms gives about 30000 progress,
        // which is 30 percent; the delta of 1 accepts 29 to 31.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ProgressBar progress = composer.findViewById(R.id.MediaProgressBar);
        assertEquals(100000, progress.getMax());
        assertEquals(30, progress.getProgress() * 100 / progress.getMax(), 1);
        play.performClick();
        assertEquals(R.drawable.iv_play, resId(play));

        composer.findViewById(R.id.btn_post).performClick();
        // The post intent carries the uploaded clip's URL, whose file name ends in audio.m4a.
        assertTrue(next(composer).getStringExtra("audioURL").endsWith("audio.m4a"));
    }

    /** A recorder that, as on a device, cannot stop when the hold was too short to record anything. */
    @Implements(MediaRecorder.class)
    public static class TooShortRecorder extends ShadowMediaRecorder {
        /**
         * The instance whose stop() ran last; it is static so the test can read the recorder's
         * state after the activity has handled the failure, and it is not cleared between tests.
         */
        static TooShortRecorder last;

        @Implementation
        protected void stop() {
            // Stored before the throw, so the test still sees this instance when stop() fails.
            last = this;
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = TooShortRecorder.class)
    public void tooShortHoldReleasesTheRecorder() {
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreatePostActivity composer = composer("FUN");
        View record = composer.findViewById(R.id.iv_record);
        long now = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A 10 ms hold makes the shadowed stop() throw; after that the recorder must still end
        // released and the record hint toast must show.
        record.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, TooShortRecorder.last.getState());
        assertEquals(composer.getString(R.string.create_post_record_hint_msg), ShadowToast.getTextOfLatestToast());
        // Three seconds later the record time text must be empty, so no timer keeps counting after
        // the failed stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("the record time stops", "", ((TextView) composer.findViewById(R.id.tv_record_time)).getText().toString());
    }
}
