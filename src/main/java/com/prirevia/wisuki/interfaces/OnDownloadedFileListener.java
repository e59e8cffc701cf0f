/*
 * Listener that receives one string argument on each onNewDownloadedFile call.
 */
package com.prirevia.wisuki.interfaces;

public interface OnDownloadedFileListener {
    void onNewDownloadedFile(String newDownloadedFile);
}
