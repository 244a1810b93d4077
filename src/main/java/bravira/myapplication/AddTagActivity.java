/*
 * Builds one checkbox per tag from a string-array resource into tagBoxes, and on publish collects
 * the ticked tags and writes a Parse "Secret" object from this activity's intent extras. The flow
 * runs publish, then an optional image read and upload through readImage, then saveSecret. Each
 * failure ends in failed(). publishButton is the shared guard: publish disables it, failed()
 * enables it again, and a successful save finishes the activity.
 */
package bravira.myapplication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Last step of the legacy composer, after CreatePostActivity: the user ticks the tags of the post
 * and publishes it. The post's values come in CreatePostActivity's extras. A picture from the
 * device ("imagefilepath") is uploaded first, and the Secret row is saved only when that upload
 * succeeds. After publishing, the legacy home is brought back with the composer screens closed.
 */
public class AddTagActivity extends Activity {

    /**
     * Filled once in onCreate, in the order of the string array; publish walks it in that order,
     * so the saved tag list keeps resource order.
     */
    private final List<CheckBox> tagBoxes = new ArrayList<>();
    private Button publishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feeds_activity_add_tag);

        ((TextView) findViewById(R.id.feeds_add_tag_preview)).setText(getIntent().getStringExtra("secret"));

        LinearLayout tagList = (LinearLayout) findViewById(R.id.feeds_add_tag_list);
        for (String tag : getResources().getStringArray(R.array.feeds_post_tags)) {
            CheckBox box = new CheckBox(this);
            box.setText("#" + tag);
            // The view tag holds the bare name and the label adds '#'. For example, an entry X is
            // shown as "#X" but saved as "X".
            box.setTag(tag);
            tagList.addView(box);
            tagBoxes.add(box);
        }

        publishButton = (Button) findViewById(R.id.feeds_add_tag_publish);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
    }

    void publish() {
        final ArrayList<String> tags = new ArrayList<>();
        for (CheckBox box : tagBoxes) {
            if (box.isChecked()) tags.add((String) box.getTag());
        }
        // At least one tag is required. With none ticked, nothing is sent and the button stays
        // enabled.
        if (tags.isEmpty()) {
            Toast.makeText(this, R.string.feeds_choose_tag, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled before any network work so a second tap cannot start a second publish; the read
        // error, the upload error and the save error each reach failed(), which enables it again.
        publishButton.setEnabled(false);

        final Intent intent = getIntent();
        // The upload path needs fromDevice true and a non-null imagefilepath. Otherwise the
        // "image" extra is passed on as is, and when it is null the row gets no image field.
        if (intent.getBooleanExtra("fromDevice", false) && intent.getStringExtra("imagefilepath") != null) {
            byte[] bytes;
            try {
                bytes = readImage(Uri.parse(intent.getStringExtra("imagefilepath")));
            } catch (IOException e) {
                Log.e("AddTag", "cannot read image", e);
                failed();
                return;
            }
            // getUrl is read only inside the callback, after the upload has succeeded, so the
            // saved row points at the uploaded file.
            final ParseFile imageFile = new ParseFile("image.png", bytes);
            imageFile.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        saveSecret(tags, imageFile.getUrl());
                    } else {
                        Log.e("AddTag", "The user cannot save image");
                        failed();
                    }
                }
            });
        } else {
            saveSecret(tags, intent.getStringExtra("image"));
        }
    }

    void saveSecret(List<String> tags, String imageUrl) {
        Intent intent = getIntent();
        ParseObject userPosts = ParseObject.create("Secret");
        // Missing extras fall back to defaults: counts and colorIndex become 0 and hidden becomes
        // false. Missing coordinates give a geo point at latitude 0, longitude 0.
        userPosts.put("colorIndex", intent.getIntExtra("colorIndex", 0));
        userPosts.put("comments", intent.getIntExtra("comments", 0));
        userPosts.put("hidden", intent.getBooleanExtra("hidden", false));
        if (imageUrl != null) {
            userPosts.put("image", imageUrl);
        }
        userPosts.put("likes", intent.getIntExtra("likes", 0));
        userPosts.put("location", new ParseGeoPoint(intent.getDoubleExtra("latitude", 0),
                intent.getDoubleExtra("longitude", 0)));
        userPosts.put("secret", intent.getStringExtra("secret"));
        userPosts.put("user", ParseUser.getCurrentUser());
        userPosts.put("tags", tags);
        // Audio is optional. hasAudio is written only together with an audio URL and is never set
        // to false here.
        String audioURL = intent.getStringExtra("audioURL");
        if (audioURL != null) {
            userPosts.put("hasAudio", true);
            userPosts.put("audio", audioURL);
        }
        userPosts.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    Intent home = new Intent(AddTagActivity.this, NavigationDrawerActivity.class);
                    // With CLEAR_TOP and SINGLE_TOP, an existing home instance in the task has the
                    // screens above it closed and receives this intent instead of being recreated.
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(home);
                    finish();
                } else {
                    Log.d("Secret", "The user cannot save secret");
                    failed();
                }
            }
        });
    }

    private void failed() {
        publishButton.setEnabled(true);
        Toast.makeText(this, R.string.feeds_publish_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * The picture as PNG bytes.
     */
    private byte[] readImage(Uri uri) throws IOException {
        // openInputStream can return null. Turning that into an IOException lets publish handle it
        // with the same single catch as a read failure.
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        // decodeStream returns null when the bytes are not a decodable image.
        if (bitmap == null) throw new IOException("cannot decode " + uri);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 80 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
        return stream.toByteArray();
    }
}
