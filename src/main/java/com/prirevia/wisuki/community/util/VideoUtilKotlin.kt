/*
 * Builds FFmpeg command lines to trim a video and to grab thumbnail frames, and runs them
 * asynchronously through FFmpegKit. trimVideo combines a seek, an optional crop/scale filter from
 * getFilter, a duration and an output path, while getThumbnails and getThumbnail produce one small
 * frame per interval. execute joins each command into a string and routes the completion by id.
 * The trim id goes to the trimmer listener, and any other id, which is a destination path, goes to
 * the listener registered for that path. The isTrimming flag is shared by trimVideo, the trim
 * callback and cancelAll; starting a new trim cancels a running one.
 */
package com.prirevia.wisuki.community.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import com.prirevia.wisuki.community.models.MediaMetadata
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

class VideoUtilKotlin(private val context: Context) : VideoUtil() {

    private var trimmerListener: TrimmerListener? = null
    /**
     * Trim length in milliseconds; the progress callback divides by it, e.g. a trim from 2000 to
     * 12000 gives 10000, and a reported time of 2500 gives 25%.
     */
    private var trimmingLength = 0
    /**
     * Regenerated on every trim, so getPathToTrimmedVideo always points at the most recent trim's
     * output.
     */
    private var videoName: String? = null
    /**
     * Holds commands whose submission threw; HIGH priority ones go to the front.
     */
    private val commandQueue: MutableList<FFMpegCommand> = ArrayList()
    /**
     * Keyed by thumbnail destination path; an entry is removed when reported, so each listener
     * fires at most once.
     */
    private val thumbnailListeners: MutableMap<String, VideoThumbnailListener> = LinkedHashMap()
    private val isTrimming = AtomicBoolean(false)

    override fun setTrimmerListener(trimmerListener: TrimmerListener) {
        this.trimmerListener = trimmerListener
    }

    override fun getPathToTrimmedVideo(): String {
        return getPathToVideoFile(context, videoName)
    }

    override fun isTrimming(): Boolean {
        return isTrimming.get()
    }

    /**
     * The id is either TRIM_ID or the output file path of a frame command.
     */
    private class FFMpegCommand(val command: MutableList<String>, val id: String)

    private enum class QueuePriority {
        HIGH, MEDIUM, LOW
    }

    @Synchronized
    private fun execute(queueObject: FFMpegCommand, priority: QueuePriority) {
        try {
            // FFmpegKit parses this single string, which is why getFilter quotes a filter
            // containing a space so it stays one argument.
            val command = queueObject.command.joinToString(" ")
            Log.d(TAG, "Command: $command")

            FFmpegKit.executeAsync(command, { session ->
                Log.d(TAG, "FFmpegSessionCompleteCallback called")
                // The trim command reports to the trimmer listener, unless it was cancelled: a newer
                // trim then reports, or cancelAll ended trimming. Thumbnail commands use their
                // destination path as id and report it, on the main thread, to its listener.
                when (queueObject.id) {
                    // A cancelled trim reports nothing here, which keeps it from overwriting the
                    // state of the trim that replaced it.
                    TRIM_ID -> if (session.returnCode?.value != ReturnCode.CANCEL) {
                        trimmerListener?.onTrimFinished(pathToTrimmedVideo)
                        isTrimming.set(false)
                    }
                    else -> thumbnailListeners.remove(queueObject.id)?.let { l -> Handler(Looper.getMainLooper()).post { l.onThumbnailReady(queueObject.id) } }
                }
            }, { log ->
                Log.d(TAG, "onProgress() called with: message = [${log.message}]")
            }, { statistics ->
                val completed = ((statistics.time.toFloat() / trimmingLength) * 100).toInt()
                Log.d(TAG, "Percentage completed $completed%.")

                when (queueObject.id) {
                    TRIM_ID -> trimmerListener?.onTrimUpdate(completed)
                }
            })
        } catch (e: Exception) {
            // Failed trims are placed ahead of thumbnail commands in the queue.
            if (priority == QueuePriority.HIGH) {
                commandQueue.add(0, queueObject)
            } else {
                commandQueue.add(queueObject)
            }
            Log.e(TAG, "Error in exec", e)
        }
    }

    override fun cancelAll() {
        // Clearing the flag first means a trim cancelled here is not treated as running by the
        // next trimVideo.
        commandQueue.clear()
        isTrimming.set(false)
        FFmpegKit.cancel()
    }

    override fun getThumbnails(video: MediaMetadata, context: Context) {
        // Any queued commands are dropped before a new thumbnail set is requested.
        getInstance(context)

        if (commandQueue.isNotEmpty()) {
            commandQueue.clear()
        }

        val total = getTotalThumbnails(video)
        val baseName = getThumbnailBaseName(video)

        // Names run baseName_0 to baseName_(total-1); frames already on disk are skipped, so only
        // missing thumbnails are generated.
        for (i in 0 until total) {
            val fileName = "${baseName}_$i"

            if (!File(getPathToFile(fileName)).exists()) {
                getThumbnail(video, fileName, i)
            }
        }
    }

    /**
     * Returns null when no filter is needed. Example: 1920x1080 with centerCrop gives size 1080
     * and only "crop=1080:1080", since 1080 is not above the limit. Example: 3840x2160 gives
     * "crop=2160:2160, scale=1080:-2", quoted. Here -2 lets FFmpeg pick an even size that keeps
     * the aspect ratio.
     */
    private fun getFilter(video: MediaMetadata, centerCrop: Boolean): String? {
        val retriever = MediaMetadataRetriever()
        val w: Int
        val h: Int
        try {
            retriever.setDataSource(video.path)
            w = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
            h = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
        } finally {
            // The retriever is released even when metadata reading throws.
            retriever.release()
        }

        val size = min(w, h)
        var crop: String? = null
        var scale: String? = null

        if (centerCrop) {
            crop = "crop=$size:$size"
        }

        if (size > MAX_VIDEO_SIZE_SERVER) {
            scale = if (w > h) {
                "scale=${MAX_VIDEO_SIZE_SERVER}:-2"
            } else {
                "scale=-2:${MAX_VIDEO_SIZE_SERVER}"
            }
        }

        return when {
            crop == null && scale == null -> null
            scale == null -> crop
            crop == null -> "\"$scale\""
            else -> "\"$crop, $scale\""
        }
    }


    @Synchronized
    override fun trimVideo(video: MediaMetadata, fromMillis: Int, toMillis: Int, centerCrop: Boolean) {
        trimmingLength = toMillis - fromMillis
        // Seek offset in seconds, e.g. 1500 ms becomes 1.5.
        val startSeconds = fromMillis / 1000f

        videoName = "VID_${UUID.randomUUID()}"

        // getAndSet clears the flag while cancelling, so the cancelled session's callback, seeing
        // CANCEL, does not report.
        if (isTrimming.getAndSet(false)) {
            FFmpegKit.cancel()
            Log.d(TAG, "trimVideo: Previous trim cancelled.")
        }

        val filter = getFilter(video, centerCrop)

        val command = mutableListOf(
            "-ss",
            "$startSeconds",
            "-i",
            FFmpegKitConfig.getSafParameterForRead(context, video.uri),
            )

        if (filter != null) {
            command.add("-vf")
            command.add(filter)
        }
        command.add("-t")
        // Duration in whole seconds, truncated: a 10500 ms trim is passed as 10.
        command.add("${trimmingLength / 1000}")
        command.add("-y")
        command.add(getPathToVideoFile(context, videoName))

        // The flag is raised just before submission, and the trim callback lowers it on
        // completion.
        isTrimming.set(true)
        execute(FFMpegCommand(command, TRIM_ID), QueuePriority.HIGH)
    }

    @Synchronized
    override fun getThumbnail(video: MediaMetadata, outputFileName: String, position: Int) {
        // Frames are THUMBNAIL_INTERVAL seconds apart, e.g. position 4 seeks to 12 s.
        val interval = THUMBNAIL_INTERVAL * position
        val command = mutableListOf(
            "-ss",
            "$interval",
            "-i",
            FFmpegKitConfig.getSafParameterForRead(context, video.uri),
            "-frames:v",
            "1",
            "-filter:v",
            "scale=280:-2",
        )

        val destination = getPathToFile(outputFileName)
        command.add(destination)

        // The destination doubles as the id, so completion finds a listener added with the same
        // path via addThumbnailListener.
        execute(FFMpegCommand(command, destination), QueuePriority.MEDIUM)
    }

    @Synchronized
    private fun getFrameAtPosition(video: MediaMetadata, millisecond: Int, fileName: String) {
        val command = mutableListOf(
            "-ss", "$millisecond",
            "-i", video.path,
            "-frames:v", "1"
        )

        val destination = getPathToFile(fileName)
        command.add(destination)

        execute(FFMpegCommand(command, destination), QueuePriority.MEDIUM)
    }

    /**
     * The key must equal the full destination path that getThumbnail builds, or the listener is
     * never called.
     */
    override fun addThumbnailListener(thumbnailPath: String, listener: VideoThumbnailListener) {
        thumbnailListeners[thumbnailPath] = listener
    }

    private companion object {
        const val TAG = "VideoUtilKt"
        const val TRIM_ID = "trim"
        /**
         * Largest allowed shorter side of the trimmed output, in pixels.
         */
        const val MAX_VIDEO_SIZE_SERVER = 1080
        /**
         * Seconds between consecutive thumbnails.
         */
        const val THUMBNAIL_INTERVAL = 3
    }
}
