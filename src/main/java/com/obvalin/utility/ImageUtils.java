package com.obvalin.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pictures taken with the camera or picked from the gallery, and image uploads. The picture is
 * kept in one file of the app's, from which compressImage makes the JPEG to upload.
 */
public class ImageUtils {
    private static final int GALLERY_REQUEST_CODE = 302;
    private static final int MAX_SIDE = 1024;
    private final Activity activity;
    private final File imageFile;
    private int cameraRequestCode;

    public ImageUtils(Activity activity) {
        this.activity = activity;
        // One file is reused for every picture, so a new pick or capture replaces the last. The
        // folder is the app's own and needs no storage permission.
        imageFile = new File(activity.getExternalFilesDir(null), "picked_image");
    }

    public int getCameraRequestCode() {
        return cameraRequestCode;
    }

    public void setCameraRequestCode(int cameraRequestCode) {
        this.cameraRequestCode = cameraRequestCode;
    }

    /**
     * Asks for the camera permission first when it is not granted; else the camera writes its
     * picture into the kept file and answers cameraRequestCode.
     */
    public void startCamera() {
        // Without the permission only the request is made, under cameraRequestCode, and the camera
        // does not start until this is called again. cameraRequestCode is 0 until set.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
            return;
        }
        // The authority must match the app's declared FileProvider, and the file's folder must be
        // among its paths, or getUriForFile throws.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imageFile));
        activity.startActivityForResult(intent, cameraRequestCode);
    }

    /**
     * Opens the gallery; the picked picture's Uri comes back with request code 302.
     */
    public void pickImage() {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY_REQUEST_CODE);
    }

    public void copyFileFromUri(Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(imageFile)) {
            // A provider may return a null stream; it is reported like a missing file.
            if (in == null) {
                throw new FileNotFoundException(String.valueOf(uri));
            }
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * The kept picture, scaled down to at most 1024 pixels a side, as a JPEG in the app's cache;
     * null when it cannot be read.
     */
    public String compressImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(imageFile.getPath(), options);
        // The sample size grows by powers of two. For example, 4000 x 3000 gives 4000, 2000, then
        // 1000 at size 4, so it decodes as 1000 x 750. An unreadable file gives -1 bounds and
        // skips the loop.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        // Each call writes a new file; Utils.deleteCache removes them. JPEG quality is 80 of 100.
        File compressed = new File(activity.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(compressed)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            return null;
        }
        return compressed.getPath();
    }

    /**
     * Told of each image of a group as it is uploaded, and once all are.
     */
    public interface MultiImageUploadCallback<T> {
        void allImagesUploaded();

        void imageUploadSuccess(String url, T item);

        void imageUploadError(String error, T item);
    }
}
