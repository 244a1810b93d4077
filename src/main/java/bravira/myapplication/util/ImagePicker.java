/*
 * Gets a photo for an activity: showChoosePhotoDialog starts a gallery or camera app, and the
 * result comes back to the activity's onActivityResult under the request codes below. The only
 * state kept is the URI of the latest camera file. A returned image can be run through
 * fixOrientation, resizeImage and createTmpImageFile, which in turn decode it upright, shrink it
 * and write it as a JPEG.
 */
package bravira.myapplication.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import bravira.myapplication.R;

/**
 * Lets the user choose a photo from the gallery (result request code 100, the photo in
 * data.getData()) or take one with the camera (request code 200, the photo at
 * getLastTakePhoneImage()). Without the camera permission it asks for it with request code 90;
 * the activity calls takePhoto() once it is granted.
 */
public class ImagePicker {

    /**
     * The activity tells results apart by these codes, which share one space with its own request
     * codes.
     */
    private static final int REQUEST_GALLERY = 100;
    private static final int REQUEST_CAMERA = 200;
    private static final int REQUEST_CAMERA_PERMISSION = 90;
    /**
     * Longest side of a bitmap after resizeImage.
     */
    private static final int MAX_IMAGE_SIZE = 1024;

    private final Activity activity;
    /**
     * Null until the first takePhoto; every call replaces it, even when no camera app starts.
     */
    private Uri lastTakePhoneImage;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void showChoosePhotoDialog() {
        String[] items = new String[]{
                activity.getString(R.string.image_picker_gallery),
                activity.getString(R.string.image_picker_camera)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.image_picker_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the item's index: 0 is the gallery, anything else the camera.
                        // Without the permission the camera is not started here; the answer goes
                        // to the activity under code 90.
                        if (which == 0) {
                            choosePhoto();
                        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        } else {
                            takePhoto();
                        }
                    }
                })
                .show();
    }

    private void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream, as
        // fixOrientation reads it.
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Opens the camera, which writes the photo to a new file in the cache; its URI is kept as
     * getLastTakePhoneImage().
     */
    public void takePhoto() {
        File dir = new File(activity.getCacheDir(), "images");
        // Creates the folder the camera writes into; the photo file itself is not created here.
        dir.mkdirs();
        // The time in the name gives each photo its own file, unless two are taken in the same
        // millisecond.
        File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        lastTakePhoneImage = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".imagepicker", file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, lastTakePhoneImage);
        // The camera app gets write access to this app's FileProvider URI only through these
        // flags.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startForResult(intent, REQUEST_CAMERA);
    }

    private void startForResult(Intent intent, int requestCode) {
        // Thrown when no installed app handles the intent; the user then sees a message and no
        // result arrives.
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.image_picker_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    public Uri getLastTakePhoneImage() {
        return lastTakePhoneImage;
    }

    /**
     * Decodes the image and turns it upright as its EXIF orientation says.
     */
    public Bitmap fixOrientation(Uri uri) throws IOException {
        ContentResolver resolver = activity.getContentResolver();

        Bitmap bitmap;
        InputStream in = resolver.openInputStream(uri);
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + uri);
        }

        int orientation;
        in = resolver.openInputStream(uri);
        try {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } finally {
            in.close();
        }
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            // Normal, unknown and mirrored orientations come back unrotated.
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Turning by 90 or 270 degrees swaps the sides, for example a 4000 x 3000 bitmap becomes
        // 3000 x 4000; the bitmap passed in is left as it was.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap down so its longer side is at most 1024 px; smaller bitmaps are returned
     * as they are.
     */
    public Bitmap resizeImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= MAX_IMAGE_SIZE) {
            return bitmap;
        }
        // For example 4000 x 3000 gives scale 0.256 and 1024 x 768. For 5000 x 2 the short side
        // would round to 0, so Math.max keeps it at 1.
        float scale = (float) MAX_IMAGE_SIZE / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * Writes the bitmap as a JPEG (quality 90) to a new file in the cache directory.
     */
    public File createTmpImageFile(Bitmap bitmap) throws IOException {
        // createTempFile adds a unique part to the name, so calls do not overwrite each other; the
        // file is not deleted here.
        File file = File.createTempFile("image_", ".jpg", activity.getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }
}
