package com.valtaria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.valtaria.robolectric.ShadowWebViewLogin;
import com.valtaria.trackers.commons.Tracker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper for the trackers that log in through a WebView: the tracker logs in on its own thread
 * while the test plays the login page that Robolectric does not render (the page's form sent to the
 * replacement server with its hidden fields) and hands the redirect to the WebView's client.
 */
public final class LoginWeb {

    private static final Pattern OCULTO = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">");

    private LoginWeb() {
    }

    public static void iniciarSesion(Tracker cuenta, String email, String password) throws Exception {
        ShadowWebViewLogin.ultima = null;
        Thread hilo = new Thread(cuenta::iniciarSesionSync);
        hilo.start();
        while (ShadowWebViewLogin.ultima == null && hilo.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        WebView web = ShadowWebViewLogin.ultima;
        String redireccion = enviarFormulario(shadowOf(web).getLastLoadedUrl(), email, password);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redireccion);
        hilo.join(60000);
    }

    /**
     * What the page does once filled in: its form, with its hidden fields, to its own address.
     */
    private static String enviarFormulario(String url, String email, String password) throws Exception {
        HttpURLConnection pagina = (HttpURLConnection) new URL(url).openConnection();
        String html = new String(pagina.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder campos = new StringBuilder("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        Matcher oculto = OCULTO.matcher(html);
        while (oculto.find())
            campos.append('&').append(oculto.group(1)).append('=').append(URLEncoder.encode(oculto.group(2), "UTF-8"));
        HttpURLConnection envio = (HttpURLConnection) new URL(url.split("\\?")[0]).openConnection();
        envio.setInstanceFollowRedirects(false);
        envio.setDoOutput(true);
        envio.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = envio.getOutputStream()) {
            out.write(campos.toString().getBytes(StandardCharsets.UTF_8));
        }
        return envio.getHeaderField("Location");
    }
}
