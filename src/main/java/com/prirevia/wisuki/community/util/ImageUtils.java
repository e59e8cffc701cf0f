package com.prirevia.wisuki.community.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Decoding, rotating, cropping and saving of the pictures that are posted or used as avatar.
 */
public class ImageUtils {

    public static final int MEDIA_TYPE_IMAGE = 1;

    private static final int JPEG_QUALITY = 80;

    /**
     * Trims the fully transparent border, for example the margins left around a picture that was
     * zoomed out inside the square preview. A bitmap with no opaque pixel is returned as it is.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((pixels[y * width + x] >>> 24) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        if (right < 0 || (left == 0 && top == 0 && right == width - 1 && bottom == height - 1)) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * A new file for a camera picture in the public pictures folder, or null when it cannot be made
     * or the type is not an image.
     */
    public static File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Wisuki");
        if (type != MEDIA_TYPE_IMAGE || (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least as large as
     * requested.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Turns the bitmap as the EXIF orientation of the file at path says.
     */
    public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The app's own file for a picture saved under this name.
     */
    public static File getImageWithName(Context context, String name) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            return null;
        }
        return new File(dir, name + ".jpg");
    }

    /**
     * Scales so that the longer side is size, keeping the proportions.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Draws the bitmap with the matrix it was shown with in a square view of viewSize, onto a
     * square of outSize. What lay outside the picture stays transparent.
     */
    public static Bitmap applyMatrix(Bitmap bitmap, Matrix displayMatrix, int outSize, int viewSize) {
        Bitmap result = Bitmap.createBitmap(outSize, outSize, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix(displayMatrix);
        float scale = (float) outSize / viewSize;
        matrix.postScale(scale, scale);
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Writes the bitmap as a JPEG, scaled down first when its longer side is above size.
     */
    public static void bitmapToJpeg(Bitmap bitmap, File file, int size) throws IOException {
        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > size) {
            bitmap = scaleBitmap(bitmap, size);
        }
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        }
    }
}
