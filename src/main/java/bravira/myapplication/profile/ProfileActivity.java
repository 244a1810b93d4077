/*
 * Collects a gender, a birth-year bracket, an about text and pictures for a Parse user, either to
 * register a new account or to edit the account already logged in. ActionUpdateProfile starts the
 * screen with credentials in its extras, and onCreate either builds an unsaved ParseUser from them
 * or fetches the current user and fills the form from it. A picture pick runs through ImagePicker,
 * then onActivityResult, then uploadProfileImage, where the mode that the opening click put in
 * uploadProfileActionType decides whether the URL becomes the main picture or is added to the
 * extra slots. The Next button copies the form onto the user. It then signs up and logs into
 * ChatService before opening MainActivity, or it saves and closes the screen.
 */
package bravira.myapplication.profile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravira.myapplication.MainActivity;
import bravira.myapplication.R;
import bravira.myapplication.databinding.ProfilePictureBinding;
import bravira.myapplication.login.BaseLoginActivity;
import bravira.myapplication.login.BirthAdapter;
import bravira.myapplication.messenger.ChatService;
import bravira.myapplication.util.FullScreenProgressDialog;
import bravira.myapplication.util.ImagePicker;

/**
 * Serves as its own listener for clicks, gender changes and spinner selections, so the form state
 * lives in fields that both those UI callbacks and the Parse callbacks read and write.
 */
public class ProfileActivity extends BaseLoginActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Extra keys written by ActionUpdateProfile and read back in onCreate only when nobody is
     * logged in.
     */
    private static final String BUNDLE_KEY_EMAIL = "com.bravira.register.email";
    private static final String BUNDLE_KEY_PASSWORD = "com.bravira.register.password";
    private static final String BUNDLE_KEY_USERNAME = "com.bravira.register.username";

    private Button                              btnNext;
    private EditText                            etAbout;
    private Spinner                             sp_Birth;
    private RadioGroup                          rgGender;
    private ImageView                           ivProfile;
    private ViewGroup                           vgUploadPhoto,
                                                vgCurrentProfile;

    private ParseUser                           user;
    /**
     * Set only when onCreate finds no current user. It picks sign-up over save on Next, and it
     * lets a finished upload show the new picture even though the unsaved user's own save does not
     * succeed.
     */
    private boolean                             isNewUser           = false;
    private ImagePicker                         imagePicker;
    /**
     * The gender default matches the radio button onCreate checks first; onCheckedChanged
     * overwrites it and Next stores it, while selectedAge follows the spinner through
     * onItemSelected.
     */
    private String                              _gender = "Not To Tell",
                                                selectedAge = "";
    /**
     * One dialog instance is reused for the initial fetch and for slot removals, each shown under
     * its own tag.
     */
    private FullScreenProgressDialog            _dialog = null;
    /**
     * 0 means no upload is pending. A click sets 1 for the main picture or 2 for an extra slot
     * before the picker opens, uploadProfileImage reads it once the file is stored, and it returns
     * to 0 after the user save or a failed file save.
     */
    private int                                 uploadProfileActionType = 0;
    private static final int                    UPLOAD_PROFILE_TYPE_PROFILE = 1,
                                                UPLOAD_PROFILE_TYPE_REQUEST_PROFILE = 2;
    /**
     * Slot order is fixed: binding i displays element i of the user's "profileImages" list.
     */
    private ProfilePictureBinding[]             profilePictureBindings;

    /**
     * The three values end up as the email, username and password of a new ParseUser, but only if
     * no user is logged in when the screen is created.
     */
    public static void ActionUpdateProfile(Context context, String email, String username, String password) {
        Intent intent = new Intent(context, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_EMAIL, email);
        bundle.putString(BUNDLE_KEY_USERNAME, username);
        bundle.putString(BUNDLE_KEY_PASSWORD, password);


        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePicker = new ImagePicker(this);

        setContentView(R.layout.login_profile);
        _dialog = FullScreenProgressDialog.newInstance();

        rgGender = (RadioGroup) findViewById(R.id.rg_gender);
        rgGender.setOnCheckedChangeListener(this);
        vgUploadPhoto = findViewById(R.id.upload_new_image_group);
        vgCurrentProfile = findViewById(R.id.current_image_group);
        // The three containers are bound in this order so that array position matches the list
        // index used by the slot update and removal code.
        profilePictureBindings = new ProfilePictureBinding[]{
                ProfilePictureBinding.bind(findViewById(R.id.profile_picture_container_1)),
                ProfilePictureBinding.bind(findViewById(R.id.profile_picture_container_2)),
                ProfilePictureBinding.bind(findViewById(R.id.profile_picture_container_3))
        };


        // Index 0 holds "Not to Tell" and index 1 holds "< 2005", then one entry per year from
        // 2006 through the current year follows. The placeholder comes last, so the indexOf lookup
        // during fetch finds stored labels at these same positions.
        final List<String> birthData = new ArrayList<String>();
        birthData.add("Not to Tell");
        birthData.add("< 2005");
        Calendar CurrentYear = Calendar.getInstance();
        for (int j = 2006; j <=  CurrentYear.get(Calendar.YEAR); j ++){
            birthData.add("" + j);

        }
        birthData.add("Year of birth");  // This line is to show a temporary text at the first time.

        sp_Birth = (Spinner)findViewById(R.id.spinner_birth);
        BirthAdapter birthAdapter = new BirthAdapter(ProfileActivity.this, birthData, R.layout.register_spinner_item);
        sp_Birth.setAdapter(birthAdapter);
        sp_Birth.setSelection(birthAdapter.getCount());
        sp_Birth.setOnItemSelectedListener(this);

        etAbout = (EditText) findViewById(R.id.et_about);
        ivProfile = (ImageView) findViewById(R.id.user_profile_image);

        btnNext = (Button) findViewById(R.id.btn_next);
        ImageView ivRemoveProfileImageBtn = findViewById(R.id.remove_profile_image_btn);
        ivRemoveProfileImageBtn.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        vgUploadPhoto.setOnClickListener(this);
        vgCurrentProfile.setOnClickListener(this);

        // Start with the upload group showing; updateProfilePicture switches to the current
        // picture once a URL is known.
        setShowProfileView(false);
        // Outline clipping exists only from API 21, so older devices show the image unclipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ivProfile.setClipToOutline(true);
        }

        if (ParseUser.getCurrentUser() == null) {
            user = new ParseUser();

            isNewUser = true;


            // Without extras the new user keeps no email, username or password, and an empty
            // string is used where an extra is missing.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                user.setEmail(bundle.getString(BUNDLE_KEY_EMAIL, ""));
                user.setUsername(bundle.getString(BUNDLE_KEY_USERNAME, ""));
                user.setPassword(bundle.getString(BUNDLE_KEY_PASSWORD, ""));

            }



            // Checking this button fires onCheckedChanged, which keeps _gender in step with what
            // is shown.
            rgGender.check(R.id.rb_not_to_tell);
            sp_Birth.setSelection(0);
            // A new user has no pictures yet: every slot offers upload.
            updateRequestProfilePicture(user);
        } else {
            user = ParseUser.getCurrentUser();
            // The dialog is dismissed first thing in the callback, so it closes whether the fetch
            // worked or not.
            _dialog.show(this.getSupportFragmentManager(), "!!!!");
            user.fetchInBackground(new GetCallback<ParseUser>() {

                @Override
                public void done(ParseUser po, ParseException e) {
                    _dialog.dismiss();
                    if (po == null) {
                        return;
                    }

                    // A stored "--" maps to index 0. Any other value is looked up among the
                    // spinner labels, so it has to match one of them exactly.
                    if (po.getString("age_group").equals("--")) {
                        sp_Birth.setSelection(0);  // Showing "Not to Tell"
                    } else {
                        int spinnerPosition = birthData.indexOf(po.getString("age_group"));
                        sp_Birth.setSelection(spinnerPosition);
                    }

                    // Upper-casing lets "Male" and "male" match alike; every other value,
                    // including "Not To Tell", falls to the not-to-tell button.
                    switch (po.getString("gender").toUpperCase()) {
                        case "MALE":
                            rgGender.check(R.id.rb_male);
                            break;
                        case "FEMALE":
                            rgGender.check(R.id.rb_female);
                            break;
                        default:
                            rgGender.check(R.id.rb_not_to_tell);
                            break;
                    }
                    etAbout.setText(po.getString("about"));
                    // This also fills the three extra slots from the fetched "profileImages".
                    updateProfilePicture(po);
                }

            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or photo gives a non-OK result and changes nothing, so
        // uploadProfileActionType keeps its value until the next upload.
        if (resultCode != RESULT_OK) {
            return;
        }
        Uri uri = null;
        switch (requestCode) {
            case 100: // Gallery
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                }
                break;
            case 200: // Camera
                // A camera result carries no data URI, so the location comes from the picker's
                // getLastTakePhoneImage instead.
                uri = imagePicker.getLastTakePhoneImage();
                break;
        }
        if (uri != null) {
            // Errors while reading or decoding the image are only logged, and the user sees no
            // message.
            try {
                uploadProfileImage(uri);
            } catch (IOException e) {
                Log.e("ProfilePic", "Cannot upload profile photo", e);
            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The photo is taken only when the first result is granted; 90 must equal the code used
        // when the permission was requested.
        if (requestCode == 90) { // Camera permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imagePicker.takePhoto();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The form is written onto the user before either path. age_group gets the spinner's
            // displayed label, which is the same text the fetch branch later looks up.
            case R.id.btn_next:
                user.put("gender", _gender);
                user.put("age_group", sp_Birth.getSelectedItem().toString());
                user.put("about", etAbout.getText().toString());

                if (isNewUser) {
                    // The device's ANDROID_ID is attached only when the account is first created.
                    user.put("androidId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    final FullScreenProgressDialog dialog = FullScreenProgressDialog.newInstance();
                    dialog.show(getSupportFragmentManager(), "SIGN_UP");
                    // Reaching the home screen needs both steps: a successful Parse sign-up, then
                    // a successful chat-service login; the dialog stays up until the second one
                    // answers.
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // Log into or register with the chat service
                                ChatService.getInstance().loginOrRegisterChatService(ProfileActivity.this, user, new ChatService.LoginHandler() {
                                    @Override
                                    public void onLoginResult(boolean isSuccess) {
                                        dialog.dismiss();
                                        if (isSuccess) {
                                            MainActivity.ActionHomeActivity(ProfileActivity.this);
                                        } else {
                                            Toast.makeText(ProfileActivity.this, getString(R.string.register_error_msg_unknown_reason), Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                });
                            } else {
                                // Sign up didn't succeed. Look at the ParseException
                                // to figure out what went wrong
                                dialog.dismiss();
                                // Only a taken username gets its own message; every other sign-up
                                // error shows the generic one.
                                if (e.getCode() != com.parse.ParseException.USERNAME_TAKEN) {
                                    Toast.makeText(ProfileActivity.this, getString(R.string.register_error_msg_unknown_reason), Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Toast.makeText(ProfileActivity.this, getString(R.string.register_error_username_taken), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                } else {
                    // For an existing user the screen closes only after a successful save;
                    // otherwise the server message is shown and the form stays open.
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                ProfileActivity.this.finish();
                            } else {
                                Toast.makeText(ProfileActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                break;
            case R.id.upload_new_image_group:
                // Sets the main-picture mode before the picker opens, so the finished upload lands
                // in "picture".
                uploadProfileActionType = UPLOAD_PROFILE_TYPE_PROFILE; // Profile
                imagePicker.showChoosePhotoDialog();
                break;
            case R.id.remove_profile_image_btn:
                removeProfileImage();
                break;
        }
    }


    /**
     * Fixes the orientation, resizes through ImagePicker, and compresses to JPEG at quality 90
     * into an unnamed ParseFile; nothing is uploaded until saveInBackground is called on the
     * result.
     */
    private ParseFile buildImageFile(Uri imagePath) throws IOException {
        Bitmap myBitmap = imagePicker.fixOrientation(imagePath);
        myBitmap = imagePicker.resizeImage(myBitmap);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return new ParseFile(stream.toByteArray());
    }

    /**
     * Works in two stages: first the file is stored to get its URL, then the user is saved with
     * that URL. For example, in mode 2 with "profileImages" holding two URLs, the new URL is
     * appended as the third entry and slot 3 shows it.
     */
    private void uploadProfileImage(Uri imagePath) throws IOException {
        ParseFile image = buildImageFile(imagePath);
        image.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    // The failure is shown as a failed user save is, and the mode is reset.
                    uploadProfileActionType = 0;
                    Toast.makeText(ProfileActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                String imageUrl = image.getUrl();
                // With mode 0 no field changes, but the user is still saved below.
                switch (uploadProfileActionType){
                    case UPLOAD_PROFILE_TYPE_PROFILE:
                        user.put("picture", imageUrl);
                        updateProfilePicture(user);
                        break;
                    case UPLOAD_PROFILE_TYPE_REQUEST_PROFILE:
                        // A new list is built and put back so the field is set as a whole; a
                        // missing field starts an empty list.
                        List<String> images = user.getList("profileImages");
                        List<String> list;
                        if (images != null) {
                            list = new ArrayList<>(images);
                        } else {
                            list = new ArrayList<>();
                        }
                        list.add(imageUrl);
                        user.put("profileImages", list);
                        break;
                }

                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // A new user cannot be saved before sign-up, which saves the pictures
                        // too, so the new picture shows now.
                        if (e == null || isNewUser) {
                            updateProfilePicture(user);
                        }
                        // Reset after the save answers, whatever its outcome, so a later pick
                        // needs a fresh click to choose its target.
                        uploadProfileActionType = 0;
                    }
                });
            }
        });
    }

    /**
     * A missing "picture" brings back the upload group; either way the extra slots are redrawn
     * from the same user.
     */
    private void updateProfilePicture(ParseUser po) {
        if (po == null) {
            return;
        }
        String url = po.getString("picture");
        setShowProfileView(url != null);
        if (url != null) {
            Glide.with(ProfileActivity.this).load(url).into(ivProfile);
        }

        updateRequestProfilePicture(po);
    }

    /**
     * For example, with "profileImages" holding only one URL, slot 1 shows that image with its
     * remove button and slots 2 and 3 offer upload. Entries that are not strings also show upload,
     * and entries past the third are not shown.
     */
    private void updateRequestProfilePicture(ParseUser po) {
        List<?> profileImages = po.getList("profileImages");
        if (profileImages == null) {
            profileImages = new ArrayList<String>();
        }
        for (int index = 0; index < profilePictureBindings.length; ++index) {
            final ProfilePictureBinding binding = profilePictureBindings[index]; // Request profile image
            // A final copy of the loop index is captured, so each remove listener removes its own
            // position.
            final int currentIndex = index;
            if (index < profileImages.size() && profileImages.get(index) instanceof String) {
                binding.uploadNewImageGroup.setVisibility(View.INVISIBLE);
                binding.profileImageGroup.setVisibility(View.VISIBLE); // Show group
                String imageUrl = (String) profileImages.get(index); // Image url
                Glide.with(ProfileActivity.this).load(imageUrl).into(binding.profileImage);
                binding.removeProfileImageBtn.setOnClickListener(new View.OnClickListener() { // Remove
                    @Override
                    public void onClick(View v) {
                        removeRequestProfileImage(currentIndex);
                    }
                });


            } else {
                binding.uploadNewImageGroup.setVisibility(View.VISIBLE);
                binding.profileImageGroup.setVisibility(View.INVISIBLE); // hidden view
                binding.uploadNewImageGroup.setOnClickListener(new View.OnClickListener() { // Upload
                    @Override
                    public void onClick(View v) {
                        uploadProfileActionType = UPLOAD_PROFILE_TYPE_REQUEST_PROFILE; // REQUEST_PROFILE
                        imagePicker.showChoosePhotoDialog();
                    }
                });
            }
        }
    }

    /**
     * Exactly one of the two groups is visible, and the hidden one takes no space because GONE is
     * used.
     */
    private void setShowProfileView(boolean hasProfileImg) {
        vgUploadPhoto.setVisibility(hasProfileImg ? View.GONE : View.VISIBLE);
        vgCurrentProfile.setVisibility(hasProfileImg ? View.VISIBLE : View.GONE);
    }

    /**
     * A missing list or an index past its end returns without a change. newImages.remove(index)
     * uses the int overload, so it removes by position and not by value, and the slots are redrawn
     * after the save whether it succeeded or not.
     */
    private void removeRequestProfileImage(int index) {
        if (user == null) {
            return;
        }
        List<String> images = user.getList("profileImages");
        if (images == null) {
            return;
        }
        if (images.size() <= index) {
            return;
        }
        List<String> newImages = new ArrayList<>(images);
        newImages.remove(index);
        user.put("profileImages", newImages);
        _dialog.show(getSupportFragmentManager(), "profileImage");
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                updateRequestProfilePicture(user);
                _dialog.dismiss();
            }
        });
    }
    /**
     * Drops the main picture locally, starts a save without waiting for it, and switches to the
     * upload view straight away.
     */
    private void removeProfileImage() {
        user.remove("picture");
        user.saveInBackground();
        setShowProfileView(false);
    }



    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Maps the checked button to the text that Next stores in "gender"; any other id leaves
        // the previous value.
        switch (i) {
            case R.id.rb_male:
                _gender = "Male";
                break;
            case R.id.rb_female:
                _gender = "Female";
                break;
            case R.id.rb_not_to_tell:
                _gender = "Not To Tell";
                break;
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // Keeps the label of the chosen row, which can include the "Year of birth" placeholder.
        selectedAge = parent.getItemAtPosition(pos).toString();
    }

    /**
     * Nothing is done, so selectedAge keeps its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
