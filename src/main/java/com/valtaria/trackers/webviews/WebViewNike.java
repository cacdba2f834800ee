package com.valtaria.trackers.webviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.valtaria.trackers.Nike;

/**
 * Nike's login page: the redirect after the form carries the token, or the error of a wrong
 * password, which go back to Nike.
 */
@SuppressLint("ViewConstructor")
public class WebViewNike extends WebViewLogin {

    public static final String URL_LOGIN = "https://unite.nike.com/login";

    private final Nike nike;

    public WebViewNike(Context contexto, Nike nike) {
        super(contexto);
        this.nike = nike;
    }

    public void login(String email, String password) {
        abrir(URL_LOGIN, email, password);
    }

    @Override
    boolean comprobarRespuesta(Uri uri) {
        String token = uri.getQueryParameter("access_token");
        if (token == null && uri.getQueryParameter("error") == null)
            return false;
        nike.setAccessTokenNike(token != null ? token : "contraseña incorrecta");
        nike.notificar();
        return true;
    }
}
