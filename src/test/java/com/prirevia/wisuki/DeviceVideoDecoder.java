/*
 * A Robolectric shadow of MediaMetadataRetriever built on JCodec. setDataSource parses the video
 * track's metadata once and keeps the file, and one of its overloads must run before
 * extractMetadata or getFrameAtTime. extractMetadata answers duration, width and height from that
 * metadata. getFrameAtTime opens the file again, seeks to the clamped time and turns the decoded
 * frame into a Bitmap through DeviceMedia.bitmap.
 */
package com.prirevia.wisuki;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the device's media decoder under Robolectric, in place of its MediaMetadataRetriever shadow: the
 * size, length and frames of the MP4 (H.264) files on the device, read with JCodec.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceVideoDecoder {

    /**
     * Set only after the metadata was read, so a failed setDataSource leaves both fields
     * unchanged.
     */
    private File file;
    private DemuxerTrackMeta meta;

    @Implementation
    protected void setDataSource(String path) {
        try {
            meta = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path))).getVideoTrack().getMeta();
            file = new File(path);
        } catch (Exception e) {
            // Any parse failure surfaces as IllegalArgumentException, with the path as its
            // message.
            throw new IllegalArgumentException(path, e);
        }
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        // The string that FFmpegKitConfig.getSafParameterForRead makes for the Uri goes to the
        // path overload, so it must name a file that JCodec can open.
        setDataSource(FFmpegKitConfig.getSafParameterForRead(context, uri));
    }

    @Implementation
    protected String extractMetadata(int key) {
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                // Seconds become rounded milliseconds: 3.0 s is returned as "3000".
                return String.valueOf(Math.round(meta.getTotalDuration() * 1000));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return String.valueOf(meta.getVideoCodecMeta().getSize().getWidth());
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return String.valueOf(meta.getVideoCodecMeta().getSize().getHeight());
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return "video/mp4";
            default:
                // Every other key answers null.
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            // Microseconds become seconds, clamped to [0, duration − 1 ms]: -1 gives 0, and
            // 5,000,000 µs on a 3 s video gives 2.999; option is not used.
            double second = Math.min(Math.max(0, timeUs / 1e6), meta.getTotalDuration() - 0.001);
            // A new FrameGrab is made on each call, so one seek does not affect the next.
            return DeviceMedia.bitmap(FrameGrab.createFrameGrab(NIOUtils.readableChannel(file))
                    .seekToSecondPrecise(second).getNativeFrame());
        } catch (Exception e) {
            // Any decoding failure returns null rather than throwing.
            return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime() {
        // -1 is clamped to 0, so this returns the first frame.
        return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }
}
