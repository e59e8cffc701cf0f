// Stand-in for com.arthenica.ffmpegkit.Statistics (FFmpegKit, not served): encoding progress. The
// stand-in encodes nothing, so it never reports any.
package com.arthenica.ffmpegkit;

public class Statistics {

    private final double mTime;

    Statistics(double time) {
        mTime = time;
    }

    /** Milliseconds of output written so far. */
    public double getTime() {
        return mTime;
    }
}
