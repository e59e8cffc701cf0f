// Stand-in for com.arthenica.ffmpegkit.FFmpegKitConfig (FFmpegKit, not served).
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

public class FFmpegKitConfig {

    private FFmpegKitConfig() {
    }

    /** The input argument for a content or file URI: the file's path, or the URI itself. */
    public static String getSafParameterForRead(Context context, Uri uri) {
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }
}
