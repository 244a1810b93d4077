/*
 * Lets a user compose a post from a background picture, a text, a text colour and an optional
 * voice clip. The picture is either a random row from the "pictures" class or a photo from the
 * gallery or camera. onCreate reads the optional category and coordinates from the launching
 * intent and wires the views; the done button calls nextstep(), which hands the collected values
 * to AddTagActivity, while publish() builds and saves a "Secret" object itself. imageUrl,
 * imageUri, fromDevice, colorIndex and audioURL are shared state that the picture, font and
 * recording paths set and the send paths read. Recording runs startRecording, then stopRecordng,
 * then readFileFromInputStream, which uploads the clip and prepares mPlayer; two handlers repost
 * runnables every 200 ms for the recording clock and playback progress.
 */
package bravira.myapplication;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ListCallback;
import com.gc.materialdesign.views.Button;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonFloat;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import bravira.myapplication.custom.ScaleImageView;

@Deprecated
public class CreatePostActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_post);
		// These options show a stub drawable while loading and an error drawable on failure, and
		// cache in memory and on disk; they are the loader's defaults and are also passed
		// explicitly in downloadImage.
		options = new DisplayImageOptions.Builder().showImageOnLoading(null)
				.showStubImage(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).build();
		config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(3).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.defaultDisplayImageOptions(options).build();
		// ImageLoader is a process-wide singleton, so only the first instance to get here applies
		// this configuration and later instances reuse it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(config);
		}
		sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		SP = getSharedPreferences("SIGNHEART", MODE_PRIVATE);
		PE = SP.edit();
		// Every recording is written to this one fixed file at the external storage root, so each
		// new recording overwrites the previous one.
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/audiorecordtest.3gp";
		// All three extras are optional: without them category stays null and both coordinates
		// stay 0.0, so the geo point becomes (0, 0).
		if(getIntent().hasExtra("category")){
            category = getIntent().getExtras().getString("category");
        }
		if(getIntent().hasExtra("latitude")) {
			latitude = getIntent().getExtras().getDouble("latitude");
		}
		if(getIntent().hasExtra("longitude")) {
			longitude = getIntent().getExtras().getDouble("longitude");
		}
		// categoryArray always holds exactly this one entry, which is null when the intent had no
		// category.
		categoryArray.add(category);
		point = new ParseGeoPoint();
		point.setLatitude(latitude);
		point.setLongitude(longitude);
		imageview = (ScaleImageView) findViewById(R.id.imageView);
		editText = (EditText) findViewById(R.id.editText_input);
		// publish() and nextstep() read the field's current text into secret before sending it.
		secret = editText.getText().toString();
		timer = (Chronometer) findViewById(R.id.chronometer);
		doneButton = (Button) findViewById(R.id.btn_post);
		refreshButton = (ButtonFlat) findViewById(R.id.btn_refresh);
		changeFontButton = (ButtonFlat) findViewById(R.id.btn_change_font);
		// textview is the same widget as editText, so changeFont recolours the input field itself.
		textview = editText;
		choosePhotoButton = (ImageView) findViewById(R.id.btn_change_photo);
		iv_record = (ImageView) findViewById(R.id.iv_record);
		iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
		// The indicator stays hidden until startRecording shows it.
		iv_cancel.setVisibility(View.INVISIBLE);
		iv_gif_bg = (ImageView) findViewById(R.id.iv_gif_bg);

		tvRecordTime = (TextView) findViewById(R.id.tv_record_time);
		tvRecordTime.setVisibility(View.INVISIBLE);
		MediaProgressBar = (ProgressBar) findViewById(R.id.MediaProgressBar);
		MediaProgressBar.setVisibility(View.INVISIBLE);
		
		playButton = (ImageView) findViewById(R.id.imageView11);
		playButton.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {

						// Toggles play and pause; monitorPlayer is first posted 200 ms after start
						// and removed on pause, so the progress bar and time label freeze while
						// paused.
						if (!mPlayer.isPlaying()) {
							mPlayer.start();
							
							playerHandler.postDelayed(monitorPlayer, 200);
							
							playButton.setImageResource(R.drawable.iv_pause);
						} else {
							
							mPlayer.pause();
							
							playerHandler.removeCallbacks(monitorPlayer);
							
							playButton.setImageResource(R.drawable.iv_play);

						}

					}
				}
				);
		// Hidden until an uploaded clip has been prepared.
		playButton.setVisibility(View.INVISIBLE);
		iv_record.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hold to record, release to stop
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Without audio permission the press only asks for it, and recording is
					// started later from onRequestPermissionsResult; requestAppPermissions returns
					// true when it had to ask for storage access, which also defers recording.
					if (ActivityCompat.checkSelfPermission(CreatePostActivity.this,
							Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(CreatePostActivity.this,
								new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST_CODE);
					} else {
						if(!requestAppPermissions())
							startRecording();
					}
				}
				// Every release calls stopRecordng, including when no recording started; that
				// method checks for a null recorder.
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					stopRecordng();
				}
				
				// Returning true consumes ACTION_DOWN, which is what makes the view receive the
				// matching ACTION_UP.
				return true;
			}
		});
		
		doneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				nextstep();
			}
		});

		iv_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

			}
		});

		refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Loads another random background; the record and done controls are made visible
				// again.
				getRandomPicture();
				doneButton.setVisibility(View.VISIBLE);
				iv_record.setVisibility(View.VISIBLE);
			}
		});
		
		choosePhotoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				choosePhotoDialog();
			}
		});
		changeFontButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeFont();
			}
		});
		getRandomPicture();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * randomNumber(298) yields an id from 1 to 298, and the first row with that pictureId is
	 * fetched asynchronously; its "url" then goes to downloadImage. When no row comes back the
	 * failure is only logged and the current picture stays.
	 */
	void getRandomPicture() {
		ParseQuery query = ParseQuery.getQuery("pictures");
		query.whereEqualTo("pictureId", randomNumber(298));
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {
				if (object == null) {
					Log.d("score", "The getFirst request failed.");
				} else {
					Log.d("score", "Retrieved the object.");
					CreatePostActivity.this.downloadImage(object.getString("url"));
				}
			}
		});
	}

	void downloadImage(String url) {
		// Kept so nextstep and publish can send it as "image" when the picture did not come from
		// the device.
		imageUrl = url;
		ImageLoader.getInstance().displayImage(url, imageview, options);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Two paths chosen by fromDevice: a server picture is referenced by imageUrl straight away; a
	 * device picture is first uploaded from the bitmap in image, which the camera result decodes,
	 * and the post is saved only inside that upload's success callback with the file's URL. Both
	 * paths start comments and likes at 0 with hidden false.
	 */
	void publish() {
		secret = editText.getText().toString();
		if (!fromDevice) {
			final ParseObject userPosts = new ParseObject("Secret");
			userPosts.put("colorIndex", colorIndex);
			userPosts.put("comments", 0);
			userPosts.put("hidden", false);
			userPosts.put("image", imageUrl);
			userPosts.put("likes", 0);
			userPosts.put("location", point);
			userPosts.put("secret", secret);
			userPosts.put("user", ParseUser.getCurrentUser());
			userPosts.put("category", categoryArray);
			userPosts.saveInBackground(new SaveCallback() {
				public void done(ParseException e) {
					if (e == null) {
						
					} else {
						Log.d("Secret", "The user cannot save secret");
					}
				}
			});
		} else {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 80 has no effect on the output.
			image.compress(Bitmap.CompressFormat.PNG, 80, stream);
			byte[] byteArray = stream.toByteArray();

			// Create the ParseFile
			final ParseFile imagefile = new ParseFile("image.png", byteArray);
			// Upload the image into Parse Cloud
			imagefile.saveInBackground(new SaveCallback() {
				public void done(ParseException e) {
					if (e == null) {
						final ParseObject userPosts = new ParseObject("Secret");
						userPosts.put("colorIndex", colorIndex);
						userPosts.put("comments", 0);
						userPosts.put("hidden", false);
						userPosts.put("image", imagefile.getUrl());
						userPosts.put("likes", 0);
						userPosts.put("location", point);
						userPosts.put("secret", secret);
						userPosts.put("user", ParseUser.getCurrentUser());
						userPosts.put("category", categoryArray);
						userPosts.saveInBackground();
					} else {
						Log.e("Image", "The user cannot save image");
					}
				}
			});
		}
	}

	/**
	 * colorIndex 0 means white text and 1 means black; starting at 0, one click turns the text
	 * black and sets 1, a second click returns to white and 0.
	 */
	void changeFont() {
		if (colorIndex == 0) {
			textview.setTextColor(Color.BLACK);
			colorIndex = 1;
		} else {
			textview.setTextColor(Color.WHITE);
			colorIndex = 0;
		}
	}

	/**
	 * nextInt(max) returns 0 to max - 1, and adding 1 shifts the range to 1 to max; with max 298
	 * the results run from 1 to 298. A fresh generator seeded from the current milliseconds is
	 * created on each call.
	 */
	public int randomNumber(int max) {
		Random randomNumber = new Random(System.currentTimeMillis());
		int rNumber = randomNumber.nextInt(max);
		return (rNumber + 1);
	}

	void choosePhotoDialog() {
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title("\u63c0\u76f8")
				.titleColor(getResources().getColor(R.color.atlas_text_black))
				.contentColor(
						getResources().getColor(R.color.atlas_text_black))
				.items(R.array.items)
				.itemsCallback(new ListCallback() {
					public void onSelection(MaterialDialog dialog, View view,
							int which, CharSequence text) {
						// Index 1 of R.array.items opens the camera; every other index opens the
						// gallery picker, whose result returns under SELECT_PHOTO.
						if (which == 1) {
							takePhoto();
						} else {
							Intent photoPickerIntent = new Intent(
									Intent.ACTION_PICK);
							photoPickerIntent.setType("image/*");
							startActivityForResult(photoPickerIntent,
									SELECT_PHOTO);
						}
					}
				}).show();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageData) {
		super.onActivityResult(requestCode, resultCode, imageData);
		Bitmap bitmap = null;
		// Results are routed by the request code each launcher used: SELECT_PHOTO from the picker
		// and CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE from takePhoto.
		switch (requestCode) {
		case SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				Uri tempUri =imageData.getData();
				try {
					imageview.setVisibility(View.VISIBLE);
					iv_gif_bg.setVisibility(View.GONE);
					imageUri = tempUri;
					tempUri=imageData.getData();
					// The full bitmap is loaded here only to compare its size with the view;
					// Picasso does the actual display.
					bitmap  = MediaStore.Images.Media.getBitmap(this.getContentResolver(), tempUri);
					 
					 imageview.setScaleType(ImageView.ScaleType.FIT_XY);
					 // A picture larger than the view in both dimensions is fitted to the view,
					 // unless the view has not been laid out yet (0 by 0), in which case it is
					 // loaded at its own size and centred. Any other picture is shown at its own
					 // size, centred: a 4000 by 3000 photo in a measured 1080 by 1080 view is
					 // fitted, while a 500 by 400 one keeps its size.
					 if(bitmap.getWidth() > imageview.getWidth() && bitmap.getHeight() > imageview.getHeight())
					 {
						 if(imageview.getWidth() == 0 && imageview.getHeight() == 0)
						 {
							 imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
							 Picasso.with(CreatePostActivity.this).load(tempUri).resize(bitmap.getWidth(), bitmap.getHeight()).into(imageview);
						 }
						 else
						 {
							 Picasso.with(CreatePostActivity.this).load(tempUri).fit().into(imageview);
						 }
						 
					 }
					 else
					 {
						 imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						 Picasso.with(CreatePostActivity.this).load(tempUri).resize(bitmap.getWidth(), bitmap.getHeight()).into(imageview);
					 }
					 // Reached only when loading succeeded; an exception leaves fromDevice as it
					 // was.
					 fromDevice = true;
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
			break;
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				try {
					imageview.setVisibility(View.VISIBLE);
					iv_gif_bg.setVisibility(View.GONE);
					// The camera wrote to the file imageUri was set to in takePhoto; the
					// downsampled bitmap kept in image is what publish uploads.
					image = decodeUri(imageUri);
					Picasso.with(this).load(imageUri).fit().into(imageview);
					fromDevice = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This break only covers the success branch; cancelled and other outcomes show a
				// toast and reach the break below.
				break;
			} else if (resultCode == RESULT_CANCELED) {
				// Picture was not taken
				Toast.makeText(this, " Picture was not taken ",
						Toast.LENGTH_SHORT).show();
			} else {
				// Picture was not taken
				Toast.makeText(this, " Picture was not taken ",
						Toast.LENGTH_SHORT).show();
			}
			break;

		}
	}

	/**
	 * Makes two passes over the stream: the first reads only the dimensions, the second decodes
	 * with a power-of-two sample size. Halving continues while both halved sides stay at least
	 * 140; for 4000 by 3000 the sides go 2000x1500, 1000x750, 500x375, 250x187, then 125 would
	 * fall below 140, so scale is 16 and the bitmap is about 250 by 187. The stream is reopened
	 * because the first decode consumes it.
	 */
	private Bitmap decodeUri(Uri uri) throws FileNotFoundException {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(
				getContentResolver().openInputStream(uri), null, o);
		int scale = 1;
		int widthTmp = o.outWidth, heightTmp = o.outHeight;
		while (true) {
			if (widthTmp / 2 < 140 || heightTmp / 2 < 140) {
				break;
			}
			widthTmp /= 2;
			heightTmp /= 2;
			scale *= 2;
		}

		// decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeStream(
				getContentResolver().openInputStream(uri), null, o2);

	}

	void takePhoto() {
		// The previous camera photo named in preferences is deleted before a new one is taken, so
		// only the latest stays in DCIM.
		String lastImg = SP.getString("currentImg", "");
		if (!lastImg.equals("")) {
			delLastImgInSDCard(lastImg);
		}
		Intent intent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// The file is named from the fourteen-digit yyyyMMddHHmmss timestamp, and the name is
		// committed synchronously so the next call can find and delete it.
		currentDateandTime = sdf.format(new Date());
		File f = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath(),
				currentDateandTime + ".jpg");
		PE.putString("currentImg", currentDateandTime);
		PE.commit();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		// imageUri must be set before launching because onActivityResult decodes and displays from
		// it.
		imageUri = Uri.fromFile(f);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Passes the post to AddTagActivity as extras; imagefilepath is added only for a device
	 * picture, and audioURL only once a clip upload has completed and set it.
	 */
	void nextstep() {
		secret = editText.getText().toString();
		Intent intent = new Intent(this, AddTagActivity.class);
		intent.putExtra("colorIndex", colorIndex);
		intent.putExtra("comments", 0);
		intent.putExtra("hidden", false);
		intent.putExtra("image", imageUrl);
		intent.putExtra("likes", 0);
		intent.putExtra("secret", secret);
		intent.putExtra("fromDevice", fromDevice);
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		if (fromDevice) {
			intent.putExtra("imagefilepath", imageUri.toString());
		}
		if(audioURL != null)
		{
			intent.putExtra("audioURL", audioURL);
		}
		startActivity(intent);
	}

	
	void startTagging(){
	}
	/**
	 * Resets the clock counters, shows the recording indicator and records from the microphone as
	 * MPEG-4 with AAC into mFileName. MediaRecorder needs source, format, output file and encoder
	 * set in this order before prepare. If prepare or start throws, the timer runnable is never
	 * posted, though the toast and chronometer still start.
	 */
	void startRecording() {
		startHTime = 0L;
		timeInMilliseconds = 0L;
		timeSwapBuff = 0L;
		updatedTime = 0L;
		tvRecordTime.setText("");
		iv_cancel.setImageResource(R.drawable.record2);
		iv_cancel.setVisibility(View.VISIBLE);
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(mFileName);

		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			mRecorder.prepare();
			mRecorder.start();
			startHTime = SystemClock.uptimeMillis();
			recorderHandler.postDelayed(updateTimerThread, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Toast.makeText(getApplicationContext(), "Start Recording",
				Toast.LENGTH_SHORT).show();
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}
	
	void stopRecordng() {
		try {
			if (mRecorder != null) {
				mRecorder.stop();
				// Folds this recording's elapsed time into timeSwapBuff before the timer runnable
				// is removed.
				timeSwapBuff += timeInMilliseconds;
				recorderHandler.removeCallbacks(updateTimerThread);
				
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
			}
			timer.stop();
			// Reads and uploads the file just written.
			readFileFromInputStream();
		}
		catch(RuntimeException e)
		{
			// stop() throws when the hold was too short to record anything. The recorder is still
			// released and the record timer stopped, and the user is told to hold.
			if (mRecorder != null) {
				recorderHandler.removeCallbacks(updateTimerThread);
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
				timer.stop();
				Toast.makeText(getApplicationContext(), R.string.create_post_record_hint_msg,
						Toast.LENGTH_SHORT).show();
			}
		}
		// Whatever the outcome, the indicator gets its idle icon and the time label and progress
		// bar become visible.
		iv_cancel.setImageResource(R.drawable.iv_cancel);
		tvRecordTime.setVisibility(View.VISIBLE);
		MediaProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the whole recording into a byte array sized from file.length() with one read call,
	 * then uploads it as audio.m4a. Playback is set up only inside the upload callback, and only
	 * when the file reports a URL.
	 */
	void readFileFromInputStream() {

		File file = new File(mFileName);
		FileInputStream fin = null;
		try {
			// create FileInputStream object
			fin = new FileInputStream(file);
			byte fileContent[] = new byte[(int) file.length()];
			// Reads up to certain bytes of data from this input stream into an
			// array of bytes.
			fin.read(fileContent);
			
			final ParseFile audioFile = new ParseFile("audio.m4a",
					fileContent);
			// Upload the audio into Parse Cloud
			audioFile.saveInBackground(new SaveCallback() {
				public void done(ParseException e) {
					// audioURL is assigned here, on the upload callback, so nextstep includes it
					// only after this has run.
					audioURL = audioFile.getUrl();
					if (audioURL != null) {
						Log.e("audioFile", audioURL);
						try {
							// The earlier clip's player goes, and the play button hides until
							// the new one is prepared.
							if (mPlayer != null) mPlayer.release();
							playButton.setVisibility(View.INVISIBLE);
							playButton.setImageResource(R.drawable.iv_play);
							mPlayer = new MediaPlayer();
							mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							// The player streams the clip from its uploaded URL rather than from
							// the local file.
							mPlayer.setDataSource(audioURL);
							mPlayer.prepareAsync();
							mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mediaPlayer) {
									playButton.setImageResource(R.drawable.iv_play);
								}
							});
							
							
							// The play button becomes visible only once mPlayer is prepared. Its
							// click handler relies on that.
							mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mediaPlayer) {
									playButton.setVisibility(View.VISIBLE);
								}
							});
						} catch (Exception e1) {}
					}
				}});
		} catch (FileNotFoundException e) {
			System.out.println("File not found" + e);
		} catch (IOException ioe) {
			System.out.println("Exception while reading file " + ioe);
		} finally {
			// close the streams using close method
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException ioe) {
				System.out.println("Error while closing stream: " + ioe);
			}
		}
	}

	/**
	 * Deletes DCIM/name.jpg when it exists; the result of delete is ignored.
	 */
	public void delLastImgInSDCard(String name) {
		File file = new File(
				Environment
				.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DCIM)
						.getAbsolutePath(), name + ".jpg");
		if (file.exists()) {
			file.delete();
		}
	}

	// Permission request codes
	private final int AUDIO_REQUEST_CODE = 1001;
	/**
	 * The two codes tell onRequestPermissionsResult which request is answering.
	 */
	private final int WRITE_READ_REQUEST_CODE = 1002;
	ArrayList<String> tagArray = new ArrayList<String>();
	ArrayList<String> categoryArray = new ArrayList<String>();

	// For picture and display, switch to text function
	EditText editText;
	TextView textview;
	TextView recordTime;
	/**
	 * 0 is white text and 1 is black, as changeFont toggles them; the value is sent with the post.
	 */
	int colorIndex = 0;
	/**
	 * Request codes telling onActivityResult whether the gallery or the camera answered.
	 */
	private static final int SELECT_PHOTO = 100;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	// For store image on SD card
	Uri imageUri;
	String imageUrl;
	Bitmap image;
	SharedPreferences SP;
	SharedPreferences.Editor PE;
	String currentDateandTime;
	SimpleDateFormat sdf;
	// For audio
	boolean fromDevice = false;
	String audioURL;
	MediaRecorder mRecorder = null;
	MediaPlayer mPlayer = null;
	Chronometer timer;
	ImageView playButton;
	String mFileName = null;

	ImageView iv_record, iv_cancel, iv_gif_bg;
	private TextView tvRecordTime;
	private ProgressBar MediaProgressBar;
	/**
	 * Uptime at which the current recording started; updateTimerThread measures elapsed time from
	 * it.
	 */
	private long startHTime = 0L;
	private Handler recorderHandler = new Handler();
	private Handler playerHandler = new Handler();
	long timeInMilliseconds = 0L;
	/**
	 * Time carried over from earlier recordings, added to the current one for display.
	 */
	long timeSwapBuff = 0L;
	long updatedTime = 0L;

	/**
	 * Returns false when there is nothing to ask for (before Lollipop, or both storage permissions
	 * granted) and true after requesting them; callers start recording only on false.
	 */
	private boolean requestAppPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		if (hasReadPermissions() && hasWritePermissions()) {
			return false;
		}
		ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_READ_REQUEST_CODE);
		return true;
	}

	private boolean hasReadPermissions() {
		return (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}

	private boolean hasWritePermissions() {
		return (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		// An audio grant still passes through the storage check; a storage grant starts recording
		// directly.
		if (requestCode == AUDIO_REQUEST_CODE) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if(!requestAppPermissions())
					startRecording();
			}
		} else if (requestCode == WRITE_READ_REQUEST_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRecording();
			}
		}
	}

	/**
	 * Shows elapsed recording time as mm:ss: for 75300 ms, secs is 75, giving 01:15. It reposts
	 * itself every 200 ms until stopRecordng or onPause removes it.
	 */
	private Runnable updateTimerThread = new Runnable() {
		
		public void run() {
			timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;
			
			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;
			if(tvRecordTime != null)
				tvRecordTime.setText(String.format("%02d", mins) + ":" + String.format("%02d", secs));
			
			// Blink the recording indicator every second
			if(secs % 2 != 0)
			{
				iv_cancel.setVisibility(View.INVISIBLE);
			}
			else
			{
				iv_cancel.setVisibility(View.VISIBLE);
			}
			recorderHandler.postDelayed(this, 200);
		}

	};
	
	/**
	 * While mPlayer plays, sets the bar's maximum to the clip duration and its progress to the
	 * position, and shows the position as mm:ss, so 83400 ms reads 01:23. It reposts itself every
	 * 200 ms even when not playing, until the pause click or onPause removes it.
	 */
	private Runnable monitorPlayer = new Runnable() {
		public void run() {
			if(mPlayer != null && mPlayer.isPlaying())
			{
				int totalDuration = mPlayer.getDuration();
				int currentDuration = mPlayer.getCurrentPosition();
				MediaProgressBar.setMax(totalDuration);
				int secs = currentDuration / 1000;
				int mins = secs / 60;
				secs = secs % 60;
				if(tvRecordTime != null)
					tvRecordTime.setText(String.format("%02d", mins) + ":" + String.format("%02d", secs));
				MediaProgressBar.setProgress(currentDuration);
			}
			playerHandler.postDelayed(this, 200);
		}

	};

	@Override
	protected void onPause() {
		// Both polling loops are removed so neither keeps posting while the screen is not in
		// front.
		super.onPause();
		if (playerHandler != null)
			playerHandler.removeCallbacks(monitorPlayer);
		if(recorderHandler != null)
			recorderHandler.removeCallbacks(updateTimerThread);
	}
	

	DisplayImageOptions options;
	ImageLoaderConfiguration config;
	Button doneButton;
	ButtonFloat recordButton;
	ButtonFlat refreshButton;
	ButtonFlat tagButton;
	ButtonFlat changeFontButton;
	ImageView choosePhotoButton;
	/**
	 * Built in onCreate from the intent's coordinates and saved as "location" by publish.
	 */
	ParseGeoPoint point;
	ScaleImageView imageview;
	double latitude;
	double longitude;
	String category;
	String secret;

}
