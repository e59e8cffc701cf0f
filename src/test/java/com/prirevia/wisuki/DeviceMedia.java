/*
 * A ContentProvider that keeps media rows in an in-memory SQLite table whose columns follow
 * MediaStore's FileColumns. query, update and delete act on that one table, and only query reads
 * anything from the Uri: a trailing numeric id. addPicture and addVideo first write a real JPEG or
 * MP4 under public external storage. They then insert its row through the ContentResolver at
 * MediaStore's external files Uri, so the provider must hold the "media" authority for those rows
 * to land here. picture and bitmap convert between Android bitmaps and JCodec's interleaved RGB
 * pictures, for encoding here and for decoding frames elsewhere.
 */
package com.prirevia.wisuki;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's media store under Robolectric (authority "media"): the pictures and
 * videos on the device as rows of MediaStore's Files table, in an SQLite table of its own.
 * {@link #addPicture} and {@link #addVideo} put a picture or a video there as if the user had taken it earlier.
 */
public class DeviceMedia extends ContentProvider {

    /**
     * Created in onCreate and held only in memory, so every row is lost with the provider
     * instance.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path makes SQLite open an in-memory database.
        db = SQLiteDatabase.create(null);
        // AUTOINCREMENT _id values become the ids at the end of the Uris that insert returns.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_added INTEGER,"
                + " media_type INTEGER, mime_type TEXT, title TEXT, duration INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String last = uri.getLastPathSegment();
        // A Uri such as .../files/7 narrows the query to the row with _id 7, ANDed with the
        // caller's own selection.
        if (last != null && last.matches("\\d+")) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            // The id goes last among the bind arguments, matching its "?" placed last in the
            // combined selection.
            args = DatabaseUtils.appendSelectionArgs(args, new String[] {last});
        }
        return db.query("files", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id is put on the external files Uri whatever Uri was passed; SQLiteDatabase.insert
        // returns -1 on failure, which ends up as the Uri's id.
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), db.insert("files", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The Uri is ignored, id included, so only the selection filters; a null selection updates
        // every row.
        return db.update("files", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // As with update, the Uri is ignored and a null selection deletes every row.
        return db.delete("files", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any Uri.
        return null;
    }

    /** A 1600x1200 JPEG in the public pictures folder, with its row in the media store; its content Uri. */
    public static Uri addPicture(Context context, String name) throws IOException {
        // A second call with the same name overwrites the earlier file and adds another row.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name + ".jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 120, 200));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 200, 60));
        canvas.drawCircle(1100, 400, 220, paint);
        // try-with-resources closes the stream before the file's modification time is read below.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(FileColumns.DATA, file.getAbsolutePath());
        // DATE_ADDED is in seconds: a lastModified of 12345 ms is stored as 12.
        row.put(FileColumns.DATE_ADDED, file.lastModified() / 1000);
        row.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_IMAGE);
        row.put(FileColumns.MIME_TYPE, "image/jpeg");
        row.put(FileColumns.TITLE, name);
        row.put(FileColumns.WIDTH, 1600);
        row.put(FileColumns.HEIGHT, 1200);
        // Goes through the resolver, so the row reaches whichever provider is registered for the
        // "media" authority.
        return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
    }

    /** An MP4 (H.264, 160x120, 5 frames a second) of a ball crossing the sea, in the public movies folder, with its row. */
    public static Uri addVideo(Context context, String name, int seconds) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name + ".mp4");
        file.getParentFile().mkdirs();
        // For example, 3 seconds give 15 frames, and 0 seconds give a video with no frames.
        int fps = 5, frames = seconds * fps;
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, fps);
        // One bitmap is reused; each frame repaints the whole background before drawing the ball.
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 200, 60));
        for (int n = 0; n < frames; n++) {
            canvas.drawColor(Color.rgb(40, 120, 200));
            // The ball's centre moves right by 130/frames pixels a frame from x = 15; with 15
            // frames the last centre is 15 + 14·130/15 ≈ 136.3, so the ball of radius 15 stays
            // inside the 160-pixel width.
            canvas.drawCircle(15 + n * 130f / frames, 60, 15, paint);
            encoder.encodeNativeFrame(picture(frame));
        }
        // finish completes the MP4 file, and it runs before lastModified is read for the row.
        encoder.finish();
        ContentValues row = new ContentValues();
        row.put(FileColumns.DATA, file.getAbsolutePath());
        row.put(FileColumns.DATE_ADDED, file.lastModified() / 1000);
        row.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_VIDEO);
        row.put(FileColumns.MIME_TYPE, "video/mp4");
        row.put(FileColumns.TITLE, name);
        // DURATION is stored in milliseconds, worked out from the argument rather than read back
        // from the file.
        row.put(FileColumns.DURATION, seconds * 1000);
        row.put(FileColumns.WIDTH, 160);
        row.put(FileColumns.HEIGHT, 120);
        return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
    }

    /**
     * Alpha is dropped, and each 0..255 channel is stored in JCodec's signed-byte range by
     * subtracting 128.
     */
    static Picture picture(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Picture rgb = Picture.create(bitmap.getWidth(), bitmap.getHeight(), ColorSpace.RGB);
        byte[] data = rgb.getPlaneData(0);
        for (int i = 0; i < pixels.length; i++) {
            // c = 0, 1 and 2 shift by 16, 8 and 0 to take red, green and blue; a red of 200 is
            // stored as 72.
            for (int c = 0; c < 3; c++) data[3 * i + c] = (byte) (((pixels[i] >> (16 - 8 * c)) & 0xff) - 128);
        }
        return rgb;
    }

    static Bitmap bitmap(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        // Decoded H.264 frames usually come in a YUV colour space, so they are converted to RGB
        // before the bytes are read.
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[rgb.getWidth() * rgb.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // This undoes the offset in picture(): a stored 72 becomes 200 again; alpha is set to
            // fully opaque.
            pixels[i] = 0xff000000 | (data[3 * i] + 128) << 16 | (data[3 * i + 1] + 128) << 8 | (data[3 * i + 2] + 128);
        }
        return Bitmap.createBitmap(pixels, rgb.getWidth(), rgb.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
