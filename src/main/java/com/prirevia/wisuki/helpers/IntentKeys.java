package com.prirevia.wisuki.helpers;

/**
 * Keys of intent extras shared by more than one screen.
 */
public class IntentKeys {

    /**
     * Carries a WebView.webviewType, which selects the page WebView loads.
     */
    public static final String webviewType = "webview_type";
}
