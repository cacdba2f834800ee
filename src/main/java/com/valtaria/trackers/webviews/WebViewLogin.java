package com.valtaria.trackers.webviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * A service's login page: once loaded, it fills in the user and the password and sends the form;
 * the address the service then redirects to is the answer, which the subclass reads.
 */
@SuppressLint("ViewConstructor")
abstract class WebViewLogin extends WebView {

    private String email;
    private String password;

    @SuppressLint("SetJavaScriptEnabled")
    WebViewLogin(Context contexto) {
        super(contexto);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new Cliente());
    }

    void abrir(String url, String email, String password) {
        this.email = email;
        this.password = password;
        loadUrl(url);
    }

    /**
     * @return whether the address is the answer to the login, which is then handed on
     */
    abstract boolean comprobarRespuesta(Uri uri);

    private class Cliente extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return esRespuesta(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!esRespuesta(url)) {
                view.evaluateJavascript("document.getElementById('email').value=" + JSONObject.quote(email) + ";"
                        + "document.getElementById('password').value=" + JSONObject.quote(password) + ";"
                        + "document.forms[0].submit();", null);
            }
        }

        private boolean esRespuesta(String url) {
            Uri uri = Uri.parse(url);
            return uri.isHierarchical() && comprobarRespuesta(uri);
        }
    }
}
