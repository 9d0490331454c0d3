package com.cyvalia.race.youtube;

import android.webkit.WebChromeClient;

/**
 * The chrome client type of WebViewActivity's video field.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
}
