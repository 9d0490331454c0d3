/*
 * Adds only a Context constructor, which passes the context straight to WebView.
 */
package com.cyvalia.race.youtube;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view type of WebViewActivity's video field.
 */
public class VideoEnabledWebView extends WebView {
    public VideoEnabledWebView(Context context) {
        super(context);
    }
}
