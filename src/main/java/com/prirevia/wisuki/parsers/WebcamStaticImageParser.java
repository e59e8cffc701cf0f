/*
 * Saves downloaded image bytes to a fixed private file in the background and tells the listener
 * whether the write succeeded. getImagePath gives the file name the caller needs to read the image
 * back.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;

import java.io.FileOutputStream;

public class WebcamStaticImageParser extends AsyncTask<Integer, Integer, Boolean> {

  private String           mFileName = "static_image.jpeg";
  private Context          mContext;
  private byte[]           mData;
  private OnParserFinished mCallback;

  public WebcamStaticImageParser(Context context) {
    mContext = context;
  }

  public WebcamStaticImageParser setOnParserFinishedListener(OnParserFinished listener) {
    mCallback = listener;
    return this;
  }

  public WebcamStaticImageParser setBytes(byte[] bytes) {
    mData = bytes;
    return this;
  }

  @Override
  protected Boolean doInBackground(Integer... position) {

    boolean result = false;

    try {
      // MODE_PRIVATE replaces any existing file, so each run overwrites the previous image. Null
      // bytes make write throw, and the task reports failure.
      FileOutputStream outputStream = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
      outputStream.write(mData);
      outputStream.close();
      result = true;

    } catch (Exception e) {
    }

    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (result) {
      mCallback.onSuccess();

    } else {
      mCallback.onFailure();
    }
  }

  /**
   * @return The name of the image file in the app's files directory.
   * */
  public String getImagePath() {
    // This is a bare name, not a full path. Resolve it against getFilesDir, or pass it to
    // openFileInput.
    return mFileName;
  }
}
