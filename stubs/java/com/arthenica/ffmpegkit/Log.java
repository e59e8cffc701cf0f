// Stand-in for com.arthenica.ffmpegkit.Log (FFmpegKit, not served): one line of the command's log.
package com.arthenica.ffmpegkit;

public class Log {

    private final String mMessage;

    Log(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
