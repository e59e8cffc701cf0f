// Stand-in for com.arthenica.ffmpegkit.ReturnCode (FFmpegKit, not served): the exit code of a
// command.
package com.arthenica.ffmpegkit;

public class ReturnCode {

    public static final int SUCCESS = 0;
    public static final int CANCEL = 255;

    private final int mValue;

    ReturnCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
