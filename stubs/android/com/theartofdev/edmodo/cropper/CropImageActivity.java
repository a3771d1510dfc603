// Stand-in for the image cropper library's CropImageActivity, which no registry serves here: it has
// no UI of its own. It asks for an image (ACTION_GET_CONTENT), centre-crops it to the asked aspect
// ratio, masks it to an oval when asked, writes it as a PNG in the cache directory and finishes with
// RESULT_OK and the file's Uri; CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception on a
// failure; RESULT_CANCELED when the pick is cancelled.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int REQUEST_CODE_PICK_IMAGE = 1;

    // Larger pictures are decoded at a reduced size, so a camera photo doesn't fill the memory
    private static final int MAX_DECODED_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the pick is already under way, so it isn't asked for again
        if (savedInstanceState == null) {
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            try {
                startActivityForResult(pickIntent, REQUEST_CODE_PICK_IMAGE);
            } catch (ActivityNotFoundException ex) {
                finishWithError(ex);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_PICK_IMAGE) {
            return;
        }
        Uri pickedUri = data != null ? data.getData() : null;
        if (resultCode != RESULT_OK || pickedUri == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            Uri resultUri = cropPickedImage(pickedUri);
            Intent resultIntent = new Intent();
            resultIntent.putExtra(CropImage.EXTRA_RESULT_URI, resultUri);
            setResult(RESULT_OK, resultIntent);
            finish();
        } catch (Exception ex) {
            finishWithError(ex);
        }
    }

    private void finishWithError(Exception error) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(CropImage.EXTRA_RESULT_ERROR, error);
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, resultIntent);
        finish();
    }

    private Uri cropPickedImage(Uri pickedUri) throws IOException {
        Intent options = getIntent();
        boolean fixAspectRatio = options.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false);
        int aspectRatioX = options.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 1);
        int aspectRatioY = options.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 1);
        boolean oval = CropImageView.CropShape.OVAL.name()
                .equals(options.getStringExtra(CropImage.EXTRA_CROP_SHAPE));

        Bitmap picked = decodeImage(pickedUri);

        // Centre crop: the largest rectangle of the asked ratio that fits, in the middle
        int width = picked.getWidth();
        int height = picked.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (fixAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
            if ((long) width * aspectRatioY > (long) height * aspectRatioX) {
                cropWidth = (int) Math.max(1, (long) height * aspectRatioX / aspectRatioY);
            } else {
                cropHeight = (int) Math.max(1, (long) width * aspectRatioY / aspectRatioX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(picked,
                (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

        Bitmap result = cropped;
        // The library returns an oval crop as the full rectangle and leaves the masking to the
        // app. This stub masks it itself.
        if (oval) {
            // Only the oval inscribed in the crop is drawn; the rest stays transparent
            result = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(result).drawOval(new RectF(0, 0, cropWidth, cropHeight), paint);
        }

        File file = File.createTempFile("cropped", ".png", getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            if (!result.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("The cropped image could not be written");
            }
        }
        return Uri.fromFile(file);
    }

    private Bitmap decodeImage(Uri uri) throws IOException {
        // First only the size is read, to choose the reduction
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openImage(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sampleSize = 1;
        while (bounds.outWidth / sampleSize > MAX_DECODED_SIDE
                || bounds.outHeight / sampleSize > MAX_DECODED_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = openImage(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("The picked file is not an image");
        }
        return bitmap;
    }

    private InputStream openImage(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("The picked image could not be opened: " + uri);
        }
        return in;
    }
}
