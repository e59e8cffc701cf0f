/*
 * Describes one image or video on the device, filled either by probing a single file path with
 * MediaMetadataRetriever or by reading a MediaStore cursor row. getVideosAndImages queries
 * external MediaStore files for images and videos, newest first, and builds one object per row
 * through the cursor constructor. Equality and hashing use only id, so objects built from paths,
 * which all get id 0, compare equal to each other.
 */
package com.prirevia.wisuki.community.models

import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import com.volokh.danylo.video_player_manager.meta.MetaData
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import org.joda.time.DateTime

class MediaMetadata : MetaData {
    val id: Int
    val path: String
    val uri: Uri
    var height: Int
    var width: Int
    var aspectRatio: Float
    val mediaType: Int
    val mimeType: String?
    val title: String?
    val dateAdded: DateTime?
    val duration: Int

    /**
     * Reads metadata from the file itself and releases the retriever in finally even if a read
     * throws.
     */
    constructor(path: String) {
        val retriever = MediaMetadataRetriever()
        try {
        retriever.setDataSource(path)
        id = 0
        this.path = path
        uri = Uri.fromFile(File(path))
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
        mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
        width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt()
        height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt()
        // Media type is video when the mime type contains "video", otherwise image, so a null mime
        // type yields image.
        mediaType =
            if (mimeType != null && mimeType.contains("video")) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        duration =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt()
        aspectRatio = 0f
        dateAdded = null
        } finally {
            retriever.release()
        }
    }

    /**
     * Reads the row at the cursor's current position, and every column looked up here must be in
     * the query projection or getColumnIndexOrThrow throws.
     */
    constructor(cursor: Cursor, baseUri: Uri) {
        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
        val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
        val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
        val mediaTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
        val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
        val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE)
        val widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH)
        val heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT)
        id = cursor.getInt(idColumn)
        path = cursor.getString(pathColumn)
        // The content URI is the base URI with the row id appended as a path segment.
        uri = Uri.withAppendedPath(baseUri, "" + id)
        height = cursor.getInt(heightColumn)
        width = cursor.getInt(widthColumn)
        // Aspect ratio is width over height in floating point, e.g. 1920 by 1080 gives about 1.78.
        aspectRatio = width.toFloat() / height.toFloat()
        mediaType = cursor.getInt(mediaTypeColumn)
        mimeType = cursor.getString(mimeTypeColumn)
        title = cursor.getString(titleColumn)
        // DATE_ADDED is stored in seconds, so multiplying by 1000 gives the milliseconds DateTime
        // expects.
        dateAdded = DateTime(cursor.getLong(dateAddedColumn) * 1000)
        // The duration column is read only for videos, and images get 0.
        duration =
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) cursor.getInt(
                cursor.getColumnIndexOrThrow(
                    MediaStore.Files.FileColumns.DURATION
                )
            ) else 0
    }

    /**
     * Formats milliseconds as minutes:seconds with zero-padded leftover seconds, e.g. 125000 ms is
     * 2 minutes and 125 - 120 = 5 seconds, giving "2:05". Minutes are not capped at 59.
     */
    val durationString: String
        get() = String.format(
            "%d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(duration.toLong()),
            TimeUnit.MILLISECONDS.toSeconds(duration.toLong()) -
                    TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(duration.toLong())
                    )
        )

    val isMp4: Boolean
        get() = mimeType != null && mimeType.contains("mp4")

    val isImage: Boolean
        get() = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE

    val isVideo: Boolean
        get() = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO

    /**
     * Identity rests on the MediaStore id alone, matching equals.
     */
    override fun hashCode(): Int {
        return id
    }

    override fun equals(other: Any?): Boolean {
        val rhs = other as? MediaMetadata
        return rhs != null && id == rhs.id
    }

    companion object {
        @JvmStatic
        fun getVideosAndImages(context: Context): ArrayList<MediaMetadata> {
            val result = ArrayList<MediaMetadata>()

            // Projection must include every column read by the cursor constructor
            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DURATION,
                MediaStore.Files.FileColumns.WIDTH,
                MediaStore.Files.FileColumns.HEIGHT
            )
            val baseUri = MediaStore.Files.getContentUri("external")
            // Keeps only rows whose media type is image or video, built as a literal SQL clause
            // from the integer constants.
            val selection =
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            // Sorted by DATE_ADDED descending so the newest items come first.
            val cursor = context.contentResolver.query(
                baseUri,
                projection,
                selection,
                null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
            )
            // use closes the cursor after iteration, and a null cursor from query yields an empty
            // list.
            cursor.use { cursor1 ->
                if (cursor1 != null) {
                    while (cursor1.moveToNext()) {
                        result.add(MediaMetadata(cursor1, baseUri))
                    }
                }
            }
            return result
        }
    }
}
