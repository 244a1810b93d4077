/*
 * Tests CreatePostActivityNew against the test server: recording, uploading and playing a clip,
 * posting it under the open topic, dropping earlier clips, and the microphone permission with the
 * record hint. touch() sends raw presses, latestPopup() and popupText() read the hint popup,
 * backgroundPicture() makes sure one NewPictures row exists, and record() makes a 1.5 second clip.
 * The activity's private mRecorder, mPlayer and imageUrl fields are read through
 * ReflectionHelpers.
 */
package bravira.myapplication.PostDetail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import bravira.myapplication.MainActivity;
import bravira.myapplication.R;
import bravira.myapplication.home.HomeTest;
import bravira.myapplication.testing.ServerTestCase;

public class CreatePostTest extends ServerTestCase {
    /**
     * The application context, used to grant permissions and to find the latest popup window.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void disableTopics() {
        new HomeTest().disableTopics();
    }

    /**
     * Press and release both land at (1, 1) with the current uptime and go to the view itself, not
     * through the window.
     */
    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    private PopupWindow latestPopup() {
        // Runs the main looper's pending work first, so a popup posted by the last event is shown
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getLatestPopupWindow();
    }

    private static String popupText(PopupWindow popup) {
        // The hint is the text of the popup content's last child.
        ViewGroup content = (ViewGroup) popup.getContentView();
        return ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString();
    }

    /**
     * A background picture (index 1) when there is none, as the random pick takes an index 1..count. Not one
     * per run: the class would grow without end, and runs at the same time would give two rows one index.
     */
    private static void backgroundPicture() {
        // Any existing row is enough; only an empty class gets a new row, with index 1 and a url
        // made from SERVER and a unique file name.
        if (query("NewPictures", new JsonObject()).size() > 0) return;
        JsonObject picture = new JsonObject();
        picture.addProperty("index", 1);
        picture.addProperty("url", SERVER + "parse/files/myapplication/" + unique("bg") + ".jpg");
        createObject("NewPictures", picture);
    }

    @Test
    public void recordedClipAndTagGoIntoThePostAndTheTagPageReloads() throws Exception {
        JsonObject me = HomeTest.user("poster");
        String tag = HomeTest.newTopic();
        backgroundPicture();
        becomeUser(me);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every clip reports a length of 2000 ms, so a seek bar maximum of 2000 shows the player
        // has prepared the clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the topic first makes create take that tag, and gives the feed that must reload
        // after posting.
        RecyclerView list = HomeTest.list(HomeTest.openTopic(home, tag));
        home.findViewById(R.id.btn_create).performClick();
        CreatePostActivityNew create = Robolectric.buildActivity(CreatePostActivityNew.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ImageView background = create.findViewById(R.id.iv_post_background);
        // The wait ends once Glide has tagged the view with its target, meaning the background
        // load has begun.
        waitFor("background", () -> background.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) != null);

        View record = create.findViewById(R.id.btnRecord);
        touch(record, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, create.findViewById(R.id.play_unit).getVisibility());
        // The activity's private recorder gives both its state and the path it records to.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(create, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The microphone's sound, as the recorder would write it.
        byte[] voice = unique("voice").getBytes(StandardCharsets.UTF_8);
        // The test writes unique bytes at the recorder's output path, so after the upload the
        // saved audio can be compared byte for byte.
        Files.write(Paths.get(recorder.getOutputPath()), voice);
        // 1300 ms of looper time must show 00:01, one whole second, in the time text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("00:01", ((TextView) create.findViewById(R.id.tv_remain_time)).getText().toString());
        touch(record, MotionEvent.ACTION_UP);
        SeekBar progress = create.findViewById(R.id.play_process);
        // The maximum reaches 2000 only after the uploaded clip was handed to the player and
        // prepared.
        waitFor("clip uploaded and ready", () -> progress.getMax() == 2000);

        View play = create.findViewById(R.id.btn_play);
        play.performClick();
        // The button's background switches from the play to the pause resource and back with each
        // click.
        assertEquals(R.mipmap.ic_card_pause, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.mipmap.ic_card_play, shadowOf(play.getBackground()).getCreatedFromResId());

        String text = unique("my secret ");
        ((EditText) create.findViewById(R.id.et_post_msg)).setText(text);
        create.findViewById(R.id.btn_post).performClick();
        waitFor("posted", create::isFinishing);
        // The topic is new, so after the reload its feed holds exactly this one post.
        waitFor("tag page reloaded", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(text, HomeTest.cardText(list, 0));

        JsonObject where = new JsonObject();
        where.addProperty("secret", text);
        JsonObject post = query("Secret", where).get(0).getAsJsonObject();
        // The tags array holds only the topic the home page had open.
        assertEquals("[\"" + tag + "\"]", post.get("tags").toString());
        assertEquals(me.get("objectId"), post.getAsJsonObject("user").get("objectId"));
        assertTrue(post.get("hasAudio").getAsBoolean());
        // The saved audio url must serve the very bytes written at the recorder's path.
        try (InputStream clip = new URL(post.get("audio").getAsString()).openStream()) {
            assertArrayEquals(voice, clip.readAllBytes());
        }
        JsonObject picture = new JsonObject();
        picture.addProperty("url", post.get("image").getAsString());
        // The post's image must be the url of exactly one NewPictures row.
        assertEquals(1, query("NewPictures", picture).size());
    }

    @Test
    public void aNewRecordingOrACancelDropsTheEarlierClip() throws Exception {
        becomeUser(HomeTest.user("rerecorder"));
        backgroundPicture();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityController<CreatePostActivityNew> controller = Robolectric.buildActivity(CreatePostActivityNew.class).setup();
        CreatePostActivityNew create = controller.get();
        record(create);
        // mPlayer is set only after the first clip's upload finishes.
        waitFor("first clip", () -> ReflectionHelpers.getField(create, "mPlayer") != null);
        MediaPlayer first = ReflectionHelpers.getField(create, "mPlayer");
        record(create);
        // The second recording replaces mPlayer, and the first player must then be in the END
        // state.
        waitFor("second clip", () -> ReflectionHelpers.getField(create, "mPlayer") != first);
        MediaPlayer second = ReflectionHelpers.getField(create, "mPlayer");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // A third clip is cancelled while it still uploads: the post goes out without a clip.
        record(create);
        // The microphone button is clicked while the third clip still uploads; the two seconds of
        // settle let that upload come back before posting.
        create.findViewById(R.id.ic_mic).performClick();
        settle(2000);
        // The click on post waits until the background's url is set.
        waitFor("background picture", () -> ReflectionHelpers.getField(create, "imageUrl") != null);
        String text = unique("no clip ");
        ((EditText) create.findViewById(R.id.et_post_msg)).setText(text);
        create.findViewById(R.id.btn_post).performClick();
        waitFor("posted", create::isFinishing);
        JsonObject where = new JsonObject();
        where.addProperty("secret", text);
        // The saved post has no audio field at all.
        assertFalse(query("Secret", where).get(0).getAsJsonObject().has("audio"));
        controller.pause().stop().destroy();
        // Destroying the activity must also bring the second player to the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    /** Records a clip of a second and a half; its upload starts on release. */
    private static void record(CreatePostActivityNew create) throws Exception {
        View record = create.findViewById(R.id.btnRecord);
        // The clip's bytes are written during the hold, and 1.5 seconds of looper time pass before
        // release, more than the one second that triggers the hint.
        touch(record, MotionEvent.ACTION_DOWN);
        MediaRecorder recorder = ReflectionHelpers.getField(create, "mRecorder");
        Files.write(Paths.get(shadowOf(recorder).getOutputPath()), unique("voice").getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(record, MotionEvent.ACTION_UP);
    }

    @Test
    public void recordHintShowsForShortPressesAndMicrophoneAnswers() throws Exception {
        becomeUser(HomeTest.user("recorder"));
        CreatePostActivityNew create = Robolectric.buildActivity(CreatePostActivityNew.class).setup().get();
        View record = create.findViewById(R.id.btnRecord);
        String hint = create.getString(R.string.create_post_record_hint_msg);

        // Without the permission a press only asks for it.
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        assertEquals(1001, shadowOf(create).getLastRequestedPermission().requestCode);
        // A denied result shows the no-microphone toast and keeps the play unit invisible.
        create.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(create.getString(R.string.error_no_microphone_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, create.findViewById(R.id.play_unit).getVisibility());

        // After a grant, the result handler shows the hint popup at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        create.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        PopupWindow granted = latestPopup();
        assertEquals(hint, popupText(granted));

        // A press shorter than a second records but shows the hint again. So short a recording
        // makes a device's stop() throw; the recorder is released all the same.
        touch(record, MotionEvent.ACTION_DOWN);
        // A real MediaRecorder subclass whose stop() throws; it is swapped in after the press, so
        // the release hits it, and its state is still tracked by the recorder shadow.
        MediaRecorder failing = new MediaRecorder() {
            @Override
            public void stop() {
                throw new IllegalStateException("stop failed");
            }
        };
        ReflectionHelpers.setField(create, "mRecorder", failing);
        touch(record, MotionEvent.ACTION_UP);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(failing).getState());
        // The failed short press opens a new popup with the same hint, not the earlier one, and
        // that popup is still showing.
        assertNotSame(granted, latestPopup());
        assertEquals(hint, popupText(latestPopup()));
        assertTrue(latestPopup().isShowing());
    }
}
