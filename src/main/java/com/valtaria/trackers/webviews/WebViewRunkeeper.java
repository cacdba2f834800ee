package com.valtaria.trackers.webviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.valtaria.trackers.Runkeeper;

/**
 * Runkeeper's login page, opened with the state and the PKCE challenge: the redirect after the form
 * carries the authorisation code, or an error for wrong credentials.
 */
@SuppressLint("ViewConstructor")
public class WebViewRunkeeper extends WebViewLogin {

    public static final String URL_LOGIN = "https://runkeeper.com/login";

    private final Runkeeper runkeeper;

    public WebViewRunkeeper(Context contexto, Runkeeper runkeeper) {
        super(contexto);
        this.runkeeper = runkeeper;
    }

    public void login(String email, String password, String state, String codeChallenge) {
        abrir(Uri.parse(URL_LOGIN).buildUpon().appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", codeChallenge)
                .appendQueryParameter("code_challenge_method", "S256").build().toString(), email, password);
    }

    @Override
    boolean comprobarRespuesta(Uri uri) {
        String code = uri.getQueryParameter("code");
        if (code == null && uri.getQueryParameter("error") == null)
            return false;
        runkeeper.code = code;
        runkeeper.notificar(code != null ? 0 : 1);
        return true;
    }
}
