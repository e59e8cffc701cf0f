// Stand-in for com.arthenica.ffmpegkit.FFmpegKit (FFmpegKit, not served; its native ffmpeg cannot
// run here). A command is not run: on the main looper its session ends with ffmpeg's failure code
// 1 (or CANCEL when cancelled first) after one log line saying so, and no file is written.
package com.arthenica.ffmpegkit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {

    private static final List<FFmpegSession> sPending = new ArrayList<>();

    private FFmpegKit() {
    }

    public static FFmpegSession executeAsync(String command, final FFmpegSessionCompleteCallback completeCallback,
            final LogCallback logCallback, StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession();
        synchronized (sPending) {
            sPending.add(session);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (sPending) {
                if (sPending.remove(session)) {
                    session.end(new ReturnCode(1));
                }
            }
            if (logCallback != null && session.getReturnCode().getValue() != ReturnCode.CANCEL) {
                logCallback.apply(new Log("ffmpeg is not available on this device"));
            }
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        });
        return session;
    }

    /** Ends every session that has not ended yet with CANCEL. */
    public static void cancel() {
        synchronized (sPending) {
            for (FFmpegSession session : sPending) {
                session.end(new ReturnCode(ReturnCode.CANCEL));
            }
            sPending.clear();
        }
    }
}
