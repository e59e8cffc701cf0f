/*
 * Writes downloaded bytes to a private file in the app's files directory, then opens that file as
 * a zip archive in the background. The listener is told whether both steps worked. The same fixed
 * file name is written on every run, and getResult gives the opened archive to the caller.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

public class WebcamIndexParser extends AsyncTask<Integer, Integer, Boolean> {

  private static final String TAG_STATUS = "status";

  private String           mFileName = "temp.zip";
  private Context          mContext;
  private ZipFile          mResult;
  private byte[]           mData;
  private OnParserFinished mCallback;

  public WebcamIndexParser(Context context) {
    mContext = context;
  }

  public WebcamIndexParser setOnParserFinishedListener(OnParserFinished listener) {
    mCallback = listener;
    return this;
  }

  public WebcamIndexParser setBytes(byte[] bytes) {
    mData = bytes;
    return this;
  }

  @Override
  protected Boolean doInBackground(Integer... position) {

    boolean result = false;

    try {

      // MODE_PRIVATE replaces any existing file of this name, so the previous download is
      // overwritten.
      FileOutputStream outputStream = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
      outputStream.write(mData);
      outputStream.close();
      // This is the same location openFileOutput wrote to. Bytes that are not a valid zip make
      // ZipFile throw, and the task reports failure.
      File file = new File(mContext.getFilesDir(), mFileName);
      mResult = new ZipFile(file);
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
   * Null if writing or opening failed. The caller reads entries from the open archive.
   */
  public ZipFile getResult() {
    return mResult;
  }
}
