/*
 * Runs a screen for composing a post. It loads a random background picture from the "NewPictures"
 * class, records audio while the record button is held, uploads the recording and prepares it for
 * preview, then saves a "Secret" object. Pressing the record button checks the microphone
 * permission and calls startRecording; releasing it calls stopRecording, which calls
 * readFileFromInputStream to upload the temp file, and the upload callback sets audioURL and
 * builds mPlayer. Two Handlers each repost a Runnable every 200 ms, one to show the recording time
 * and one to show the playback position. publish reads imageUrl and audioURL when it is pressed,
 * so a post sent before the upload callback has run carries no audio.
 */
package bravira.myapplication.PostDetail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.jackandphantom.circularimageview.CircleImage;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import bravira.myapplication.R;

public class CreatePostActivityNew extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Action of the broadcast that publish sends after a successful save, just before the screen
     * finishes.
     */
    public static final String BROADCAST_RELOAD_POST_ACTION = "com.bravira.action.reloadpost";
    /**
     * Extra key under which ActionCreatePost stores the starting tag; onCreate reads it back into
     * _selectedTag.
     */
    private static final String BUNDLE_KEY_CURRENT_TAG = "com.bravira.create.post.tag.bundle.key";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so results for other
     * requests are ignored there.
     */
    private final int PERMISSION_REQUEST_CODE = 1001;
    private ImageView ivPostBg, ivRecordStatus, btnBack;
    private Button btnPost, btnPlay;
    private EditText etPostMsg;
    private CircleImage btnChangePic, btnRecord;
    private View playUnit;
    private TextView tvRemainTime;
    private SeekBar sbSeekBar;
    private Chronometer timer;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private File mAudioRecordFile;
    /**
     * Uptime in ms at which the current recording started; updateTimerThread subtracts it from
     * SystemClock.uptimeMillis to get the elapsed time.
     */
    private long startHTime = 0L;
    /**
     * Each handler reposts its own Runnable every 200 ms until removeCallbacks stops it.
     */
    private Handler recorderHandler = new Handler(), playerHandler = new Handler();
    /**
     * timeInMilliseconds is the elapsed time of the running recording, timeSwapBuff is added up
     * when recording stops, and updatedTime is their sum as shown on screen.
     */
    long timeInMilliseconds= 0L , timeSwapBuff = 0L , updatedTime = 0L;

    /**
     * Made with the no-argument constructor in onCreate and saved unchanged as the post's
     * location.
     */
    private ParseGeoPoint point;

    /**
     * Set by getRandomPicture's callback and saved as "image"; it stays null until the first fetch
     * succeeds.
     */
    private String imageUrl;
    /**
     * Set only by the callback of the current upload; publish adds the audio fields only when it
     * is non-null.
     */
    private String audioURL;
    // The upload whose URL becomes audioURL; cancelling clears it, so a late upload is left out.
    private ParseFile mAudioUpload;

    /**
     * Tags saved with the post; onCreate adds the starting tag, which is an empty string when the
     * bundle exists but lacks the key.
     */
    private ArrayList<String> _selectedTag = new ArrayList<>();


    /**
     * Puts the tag into the intent extras under BUNDLE_KEY_CURRENT_TAG and starts this activity
     * from the given context.
     */
    public static void ActionCreatePost(Context context, String currentTag) {
        Intent intent = new Intent(context, CreatePostActivityNew.class);
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_CURRENT_TAG, currentTag);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Creates one temp .m4a file on first use and returns the same file afterwards, so each new
     * recording overwrites the previous one.
     */
    private File getAudioRecordFile() throws IOException {
        if (mAudioRecordFile == null) {
            mAudioRecordFile = File.createTempFile("audiorecord_", ".m4a");
            mAudioRecordFile.deleteOnExit();
        }
        return mAudioRecordFile;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post_new);

        // With no extras at all, no tag is added and the post is saved with an empty tag list.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String currentTag = bundle.getString(BUNDLE_KEY_CURRENT_TAG, "");
            _selectedTag.add(currentTag);
        }

            btnBack = (ImageView) findViewById(R.id.btn_back);
            btnPost = (Button) findViewById(R.id.btn_post);

            ivPostBg = (ImageView) findViewById(R.id.iv_post_background);
            etPostMsg = (EditText) findViewById(R.id.et_post_msg);
            btnRecord = (CircleImage) findViewById(R.id.btnRecord);
            btnChangePic = (CircleImage) findViewById(R.id.btnChangePic);

            playUnit = findViewById(R.id.play_unit);
            btnPlay = (Button) findViewById(R.id.btn_play);
            ivRecordStatus = (ImageView) findViewById(R.id.ic_mic);
            tvRemainTime = (TextView) findViewById(R.id.tv_remain_time);
            sbSeekBar = (SeekBar) findViewById(R.id.play_process);
            timer = (Chronometer) findViewById(R.id.chronometer);

            // The record button gets a touch listener so that press and release can start and stop
            // recording; the other controls use onClick.
            btnRecord.setOnTouchListener(this);
            ivRecordStatus.setOnClickListener(this);
            btnBack.setOnClickListener(this);
            btnPost.setOnClickListener(this);
            btnChangePic.setOnClickListener(this);
            btnPlay.setOnClickListener(this);

            point = new ParseGeoPoint();

            // The playback unit stays hidden until a recording starts.
            playUnit.setVisibility(View.INVISIBLE);

            // The first background fetch; btnChangePic triggers another one.
            getRandomPicture();
        }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // After a recording, ic_mic shows the cancel icon. Tapping it discards the audio:
            // clearing audioURL and mAudioUpload makes a pending upload callback return early and
            // makes publish leave out the audio, and the player is stopped and reset.
            case R.id.ic_mic:
                audioURL = null;
                mAudioUpload = null;
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.reset();
                }
                playerHandler.removeCallbacks(monitorPlayer);
                playUnit.setVisibility(View.INVISIBLE);
                break;
            // Toggles play and pause. Starting schedules monitorPlayer 200 ms later and pausing
            // removes it. Nothing happens until the upload callback has created mPlayer.
            case R.id.btn_play:
                if(mPlayer!= null) {
                    if (!mPlayer.isPlaying()) {
                        mPlayer.start();
                        btnPlay.setBackgroundResource(R.mipmap.ic_card_pause);
                        playerHandler.postDelayed(monitorPlayer, 200);
                    } else {
                        mPlayer.pause();
                        playerHandler.removeCallbacks(monitorPlayer);
                        btnPlay.setBackgroundResource(R.mipmap.ic_card_play);
                    }
                }
                break;
            case R.id.btn_post:
                publish();
                break;
            case R.id.btnChangePic:
                getRandomPicture();
                break;
        }
    }

    /**
     * For a positive range this returns a value from 1 to range: for range 5, nextInt(5) gives 0
     * to 4, so the result is 1 to 5. A range of 0 returns 0. A new Random seeded with the current
     * time is made on each call.
     */
    public int randomNumber(int range) {
        if(range == 0) {
            return 0;
        }
        Random random = new Random(System.currentTimeMillis());
        return 1 + random.nextInt(range);
    }

    /**
     * Picks a background by counting the rows, then fetching the first row whose "index" equals a
     * random number from 1 to the count.
     */
    private void getRandomPicture() {

        final ParseQuery<ParseObject> imgQuery = ParseQuery.getQuery("NewPictures");

        // If the count fails (range is then -1) or finds no rows, no index filter is added, so
        // the first row of any order is fetched. The fetch starts once the count has come back.
        imgQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int range, com.parse.ParseException pe) {
                if (range > 0) {
                    imgQuery.whereEqualTo("index", randomNumber(range));
                }

                imgQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, com.parse.ParseException e) {

                        // When there is no match or the query fails, object is null; the failure
                        // is logged and the current background is kept.
                        if (object == null) {
                            Log.e("CreatePost", "Get image error", e );
                        } else {
                            Log.d("CreatePost", "Background image: " + object.getString("url"));
                            imageUrl = object.getString("url");
                            // Glide loads the picture into ivPostBg asynchronously, bound to this
                            // activity's lifecycle.
                            Glide.with(CreatePostActivityNew.this).load(imageUrl).into(ivPostBg);
                        }
                    }
                });
            }
        });

    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // requestAppPermissions returns false when recording may go ahead; when it returns true a
        // permission dialog is open and this press does not record.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!requestAppPermissions()) {
                playUnit.setVisibility(View.VISIBLE);
                startRecording();
            }
        }
        // Release ends the recording. performClick is called because this listener consumes every
        // touch event, and returning true keeps later events of the gesture coming here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            stopRecording();
            v.performClick();
        }
        return true;
    }

    /**
     * Returns true only when a permission request was issued just now. Below LOLLIPOP it returns
     * false without checking, so recording goes ahead.
     */
    private boolean requestAppPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        if (hasRecordAudioPermissions()) {
            return false;
        }

        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.RECORD_AUDIO},
                PERMISSION_REQUEST_CODE);

        return true;
    }

    private boolean hasRecordAudioPermissions() {
        String permission = android.Manifest.permission.RECORD_AUDIO;
        int res = ContextCompat.checkSelfPermission(getBaseContext(), permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the permission is granted, the hold-to-record tooltip prompts a new press. When it
        // is denied or missing, the playback unit is hidden and a toast explains why.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            String perm = android.Manifest.permission.RECORD_AUDIO;
            // Finds RECORD_AUDIO in the result arrays; an empty result, as from a cancelled
            // dialog, gives -1 and is treated as denied.
            int index = Arrays.asList(permissions).indexOf(perm);

            if ((index != -1) && (grantResults[index] == PackageManager.PERMISSION_GRANTED)) {
                showRecordTooltip();
            } else {
                playUnit.setVisibility(View.INVISIBLE);
                Toast.makeText(this, R.string.error_no_microphone_permission, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Resets the counters and the display, then sets up MediaRecorder in the order its state
     * machine needs: source, format, encoder, output file, prepare, start. On IOException the
     * recorder does not start, but the chronometer below still runs.
     */
    private void startRecording() {
        startHTime = 0L;
        timeInMilliseconds = 0L;
        timeSwapBuff = 0L;
        updatedTime = 0L;
        setPlaybackControlVisible(false);
        tvRemainTime.setText("00:00");
        ivRecordStatus.setImageResource(R.mipmap.ic_mic);
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mRecorder.setOutputFile(getAudioRecordFile().getPath());
            mRecorder.prepare();
            mRecorder.start();
            // The start time is taken only after start() succeeds, and the first tick is posted
            // with no delay.
            startHTime = SystemClock.uptimeMillis();
            recorderHandler.postDelayed(updateTimerThread, 0);

        } catch (IOException e) {
            e.printStackTrace();
        }

        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();

    }

    /**
     * Shows or hides the play button and seek bar together, as one playback control.
     */
    private void setPlaybackControlVisible(boolean isShow){
        int state = isShow? View.VISIBLE : View.INVISIBLE;
        btnPlay.setVisibility(state);
        sbSeekBar.setVisibility(state);
    }

    /**
     * Since startRecording zeroes both counters, timeSwapBuff here equals the length of the
     * recording just ended. MediaRecorder.stop() throws a RuntimeException when too little audio
     * was captured. The catch logs it, and the finally block still releases the recorder, restores
     * the controls and clears mRecorder.
     */
    private void stopRecording() {
            try {
                if (mRecorder != null) {
                    // timeInMilliseconds only changes on a 200 ms tick, so it can lag the real
                    // time by up to 200 ms. A 1500 ms hold gives 1500 and no hint; a 600 ms hold
                    // gives 600, which is under 1000, so the tooltip appears.
                    timeSwapBuff += timeInMilliseconds;
                    if (timeSwapBuff < 1000) {
                        showRecordTooltip();
                    }
                    mRecorder.stop();
                    mRecorder.reset();
                }
                // Runs after the recorder has stopped, so the uploaded file holds the finished
                // recording.
                readFileFromInputStream();
                ivRecordStatus.setVisibility(View.VISIBLE);
                ivRecordStatus.setImageResource(R.drawable.iv_cancel);

            } catch (RuntimeException e) {
                Log.e("Voice Recording", "Unable stop recording: " + e.getMessage());
            } finally {
                if (mRecorder != null) {
                    mRecorder.release();
                }
                setPlaybackControlVisible(true);
                recorderHandler.removeCallbacks(updateTimerThread);
                timer.stop();
                mRecorder = null;
            }
    }

    /**
     * Anchors the hint below the record button; it closes on a touch inside or outside it, or
     * after 3000 ms.
     */
    private void showRecordTooltip() {
        Tooltip.make(this,
                new Tooltip.Builder().anchor(btnRecord, Tooltip.Gravity.BOTTOM)
                        .withStyleId(R.style.tooltip)
                        .text(getString(R.string.create_post_record_hint_msg))
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(true, false), 3000)
                        .withArrow(true)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .build()
        ).show();
    }

    /**
     * On each tick the elapsed time is worked out and shown as mm:ss; for example, 75300 ms gives
     * 75 secs, so 1 min and 15 secs, shown as "01:15".
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            // for showing long time information
            if (tvRemainTime != null) {
                tvRemainTime.setText(String.format(Locale.getDefault(), "%02d:%02d", mins, secs));
            }

            // Makes the mic icon blink: hidden on odd seconds, shown on even ones.
            ivRecordStatus.setVisibility((secs % 2 != 0) ? View.INVISIBLE : View.VISIBLE);

            recorderHandler.postDelayed(this, 200);
        }
    };

    /**
     * Polls the player every 200 ms and keeps rescheduling itself while paused, until pause,
     * completion, cancel or onPause removes it. A position of 125000 ms shows as "02:05". Progress
     * is in ms, matching the max set to the duration in onPrepared.
     */
    private Runnable monitorPlayer = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null && mPlayer.isPlaying()) {
                int playDuration = mPlayer.getDuration();
                int playPos = mPlayer.getCurrentPosition();

                int secs = playPos / 1000;
                int mins = secs / 60;
                secs = secs % 60;

                // for showing long time information
                if (tvRemainTime != null) {
                    tvRemainTime.setText(String.format(Locale.getDefault(), "%02d:%02d", mins, secs));
                }

                sbSeekBar.setProgress(mPlayer.getCurrentPosition());

            }
            playerHandler.postDelayed(this, 200);
        }

    };


    /**
     * Reads the temp file into a buffer sized to its length, wraps it as a ParseFile and saves it
     * in the background. The file is stored in mAudioUpload first, so the callback can tell
     * whether it is still the current upload.
     */
    private void readFileFromInputStream() {

        FileInputStream inputStream = null;
        try {

            File file = getAudioRecordFile();
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            // read file data to buffer
            inputStream.read(buffer);

            final ParseFile audioFile = new ParseFile("audio.m4a", buffer);
            mAudioUpload = audioFile;
            // uploading audio file from parsefile object
            audioFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // If a cancel or a newer recording has replaced mAudioUpload, this late
                    // callback is ignored and audioURL is left alone.
                    if (audioFile != mAudioUpload) {
                        return;
                    }

                    // The player is built only when the upload has a URL.
                    audioURL = audioFile.getUrl();
                    if (audioURL != null) {
                        Log.d("audioFile", audioURL);
                        try {
                            // The previous player is released before being replaced, so only one
                            // player holds its resources at a time.
                            if (mPlayer != null) {
                                mPlayer.release();
                            }
                            mPlayer = new MediaPlayer();
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mPlayer.setDataSource(audioURL);
                            mPlayer
                                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        public void onPrepared(MediaPlayer mp) {
                                            sbSeekBar.setMax(mp.getDuration());
                                        }
                                    });
                            // Prepares asynchronously because the source is a remote URL; the seek
                            // bar's max is set once preparation finishes.
                            mPlayer.prepareAsync();
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {

                                }
                            });
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    btnPlay.setBackgroundResource(R.mipmap.ic_card_play);
                                    playerHandler.removeCallbacks(monitorPlayer);
                                }
                            });

                            // Playback controls appear only after the player has been set up.
                            btnPlay.setVisibility(View.VISIBLE);
                            sbSeekBar.setVisibility(View.VISIBLE);
                        } catch (Exception e1) {
                            Log.e("audioFile", "Unable to set up player", e1);
                            if (mPlayer != null) {
                                mPlayer.release();
                                mPlayer = null;
                            }
                        }
                    }
                }
            });

        } catch (FileNotFoundException fe) {
            System.out.println("File not found" + fe);
        } catch (IOException ioe) {
            System.out.println("Exception while reading file " + ioe);
        } finally {
            // close the streams using close method
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (IOException ioe) {
                System.out.println("Error while closing stream: " + ioe);
            }
        }

    }

    /**
     * Builds a Secret with its counters at zero, the text, background URL, current user, tags and
     * location, and adds the audio fields only when audioURL is set. On a successful save it
     * broadcasts the reload action and finishes; on failure it logs and stays open so the user can
     * press post again.
     */
    private void publish() {
//        Setting Secret info and save it to Parse.com
        ParseObject secretObject = ParseObject.create("Secret");

        secretObject.put("colorIndex", 0);
        secretObject.put("comments", 0);
        secretObject.put("hidden", false);
        secretObject.put("image", imageUrl);
        secretObject.put("likes", 0);
        secretObject.put("hates", 0);
        secretObject.put("location", point);
        secretObject.put("secret", etPostMsg.getText().toString());
        secretObject.put("user", ParseUser.getCurrentUser());
        secretObject.put("tags", _selectedTag);
        secretObject.put("allowFollow", true);
        if (audioURL != null) {
            secretObject.put("hasAudio", true);
            secretObject.put("audio", audioURL);
        }
        secretObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_RELOAD_POST_ACTION);
                    sendBroadcast(intent);
                    finish();
                } else {
                    Log.d("Secret", "The user cannot save secret");
                }
            }
        });

    }


    /**
     * Stops both refresh loops while paused; the recorder and player are left as they are.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (playerHandler != null) {
            playerHandler.removeCallbacks(monitorPlayer);
        }
        if (recorderHandler != null) {
            recorderHandler.removeCallbacks(updateTimerThread);
        }
    }

    /**
     * Releases the preview player when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
