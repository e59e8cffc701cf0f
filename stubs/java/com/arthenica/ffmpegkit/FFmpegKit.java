// Stand-in for com.arthenica.ffmpegkit.FFmpegKit (FFmpegKit, not served; its native ffmpeg cannot
// run here). It runs, with the pure-Java codec JCodec, the two kinds of command the app gives: a
// cut of an MP4 video ("-ss S -i IN [-vf F] -t D -y OUT", encoded again as H.264) and one frame
// as a JPEG ("-ss S -i IN -frames:v 1 [-filter:v F] OUT"), with the filters crop=W:H (centred)
// and scale=W:H (-2: the side that keeps the proportions, even). A command runs on a background
// thread, one after the other (a cancelled one is skipped); its statistics (milliseconds of video
// written) and the end of its session come on the main looper: SUCCESS, CANCEL when cancel() came
// first, or ffmpeg's failure code 1 after one log line that says why.
package com.arthenica.ffmpegkit;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpegKit {

    private static final List<FFmpegSession> sPending = new ArrayList<>();
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    private FFmpegKit() {
    }

    public static FFmpegSession executeAsync(String command, final FFmpegSessionCompleteCallback completeCallback,
            final LogCallback logCallback, final StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession();
        final Handler main = new Handler(Looper.getMainLooper());
        synchronized (sPending) {
            sPending.add(session);
        }
        sWorker.execute(() -> {
            String failure = null;
            try {
                run(arguments(command), session, time -> {
                    if (statisticsCallback != null) {
                        main.post(() -> statisticsCallback.apply(new Statistics(time)));
                    }
                });
            } catch (Exception e) {
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String message = failure;
            main.post(() -> {
                synchronized (sPending) {
                    if (sPending.remove(session)) {
                        session.end(new ReturnCode(message == null ? ReturnCode.SUCCESS : 1));
                    }
                }
                if (message != null && logCallback != null && session.getReturnCode().getValue() != ReturnCode.CANCEL) {
                    logCallback.apply(new Log(message));
                }
                if (completeCallback != null) {
                    completeCallback.apply(session);
                }
            });
        });
        return session;
    }

    /** Ends every session that has not ended yet with CANCEL; a running command stops at its next frame. */
    public static void cancel() {
        synchronized (sPending) {
            for (FFmpegSession session : sPending) {
                session.end(new ReturnCode(ReturnCode.CANCEL));
            }
            sPending.clear();
        }
    }

    private interface Progress {
        void written(double millis);
    }

    /** The command's words; a word in double quotes may hold spaces. */
    private static List<String> arguments(String command) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char c : (command + " ").toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ' ' && !quoted) {
                if (word.length() > 0) words.add(word.toString());
                word.setLength(0);
            } else {
                word.append(c);
            }
        }
        return words;
    }

    private static void run(List<String> args, FFmpegSession session, Progress progress) throws Exception {
        synchronized (sPending) {
            if (!sPending.contains(session)) return;
        }
        String in = null, out = null, filter = null;
        double start = 0, length = Double.MAX_VALUE;
        int frames = Integer.MAX_VALUE;
        for (int i = 0; i < args.size(); i++) {
            switch (args.get(i)) {
                case "-ss": start = Double.parseDouble(args.get(++i)); break;
                case "-i": in = args.get(++i); break;
                case "-t": length = Double.parseDouble(args.get(++i)); break;
                case "-vf": case "-filter:v": filter = args.get(++i); break;
                case "-frames:v": frames = Integer.parseInt(args.get(++i)); break;
                case "-y": break;
                default: out = args.get(i);
            }
        }
        if (in == null || out == null) throw new IllegalArgumentException("No input or output file.");
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(in)));
        DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
        if (start >= meta.getTotalDuration()) throw new IllegalArgumentException(in + ": no frame at " + start + " s.");
        grab.seekToSecondPrecise(start);
        if (frames == 1) {
            Bitmap frame = filter(bitmap(grab.getNativeFrame()), filter);
            try (OutputStream stream = new FileOutputStream(out)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            return;
        }
        int fps = Math.max(1, (int) Math.round(meta.getTotalFrames() / meta.getTotalDuration()));
        long count = Math.round(Math.min(length, meta.getTotalDuration() - start) * fps);
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(out), fps);
        Picture picture;
        for (int n = 0; n < count && (picture = grab.getNativeFrame()) != null; n++) {
            synchronized (sPending) {
                if (!sPending.contains(session)) throw new InterruptedException("Cancelled.");
            }
            encoder.encodeNativeFrame(picture(filter(bitmap(picture), filter)));
            progress.written((n + 1) * 1000.0 / fps);
        }
        encoder.finish();
    }

    /** The filters in order, e.g. "crop=1080:1080, scale=540:-2". */
    private static Bitmap filter(Bitmap frame, String filters) {
        if (filters == null) return frame;
        for (String f : filters.split(",")) {
            String[] nameAndSize = f.trim().split("=");
            String[] size = nameAndSize[1].split(":");
            int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
            if (nameAndSize[0].equals("crop")) {
                frame = Bitmap.createBitmap(frame, (frame.getWidth() - w) / 2, (frame.getHeight() - h) / 2, w, h);
            } else if (nameAndSize[0].equals("scale")) {
                if (w < 0) w = Math.round(h * frame.getWidth() / (float) frame.getHeight() / 2) * 2;
                if (h < 0) h = Math.round(w * frame.getHeight() / (float) frame.getWidth() / 2) * 2;
                frame = Bitmap.createScaledBitmap(frame, w, h, true);
            }
        }
        return frame;
    }

    private static Bitmap bitmap(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[rgb.getWidth() * rgb.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | (data[3 * i] + 128) << 16 | (data[3 * i + 1] + 128) << 8 | (data[3 * i + 2] + 128);
        }
        return Bitmap.createBitmap(pixels, rgb.getWidth(), rgb.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private static Picture picture(Bitmap bitmap) {
        int w = bitmap.getWidth() & ~1, h = bitmap.getHeight() & ~1;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Picture rgb = Picture.create(w, h, ColorSpace.RGB);
        byte[] data = rgb.getPlaneData(0);
        for (int i = 0; i < pixels.length; i++) {
            data[3 * i] = (byte) (((pixels[i] >> 16) & 0xff) - 128);
            data[3 * i + 1] = (byte) (((pixels[i] >> 8) & 0xff) - 128);
            data[3 * i + 2] = (byte) ((pixels[i] & 0xff) - 128);
        }
        return rgb;
    }
}
