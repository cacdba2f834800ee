package com.valtaria.utils;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

public final class WebviewUtils {

    private WebviewUtils() {
    }

    /**
     * A login starts without the cookies of an earlier session.
     */
    public static void clearCookies(Context contexto, WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        webView.clearCache(true);
    }
}
