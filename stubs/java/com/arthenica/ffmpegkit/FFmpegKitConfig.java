// Stand-in for com.arthenica.ffmpegkit.FFmpegKitConfig (FFmpegKit, not served).
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FFmpegKitConfig {

    private FFmpegKitConfig() {
    }

    /**
     * The input argument for a file or content URI: the file's path (a content URI's data column),
     * or else the URI itself.
     */
    public static String getSafParameterForRead(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return uri.toString();
    }
}
