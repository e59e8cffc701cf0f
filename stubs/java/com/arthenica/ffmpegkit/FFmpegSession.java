// Stand-in for com.arthenica.ffmpegkit.FFmpegSession (FFmpegKit, not served): one command run.
package com.arthenica.ffmpegkit;

public class FFmpegSession {

    private ReturnCode mReturnCode;

    /** Null until the session has ended. */
    public ReturnCode getReturnCode() {
        return mReturnCode;
    }

    void end(ReturnCode returnCode) {
        mReturnCode = returnCode;
    }
}
