package com.valtaria.robolectric;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadow: keeps the last WebView that loaded a page, so a test can play the login page that
 * Robolectric does not render.
 */
@Implements(WebView.class)
public class ShadowWebViewLogin extends ShadowWebView {

    public static volatile WebView ultima;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        ultima = (WebView) realView;
    }
}
