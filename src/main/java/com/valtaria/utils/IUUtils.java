package com.valtaria.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valtaria.R;
import com.valtaria.iu.MyApplication;
import com.valtaria.trackers.Directorio;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.Tracker;

import java.text.DateFormat;

/**
 * Helpers of the screens: texts of the application, the last screen shown and the connection.
 */
public final class IUUtils {

    private static final String SYNC_ULTIMA_PANTALLA = "syncUltimaPantalla";

    private IUUtils() {
    }

    /**
     * A string of the application, formatted as {@link #convertirArgumentos} converts its arguments.
     */
    public static String getString(int idString, Object... args) {
        Context contexto = MyApplication.getInstance();
        return contexto.getString(idString, convertirArgumentos(contexto, args));
    }

    /**
     * An activity becomes its start date in parentheses and an account "name (user)", with a folder
     * account shown by its path. The array is changed in place and returned.
     */
    public static Object[] convertirArgumentos(Context contexto, Object... args) {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Actividad) {
                args[i] = "(" + df.format(((Actividad) args[i]).getFechaInicio().getTime()) + ")";
            } else if (args[i] instanceof Tracker) {
                args[i] = getNombreCuenta(contexto, (Tracker) args[i]);
            }
        }
        return args;
    }

    /**
     * "name (user)", as the log shows an account.
     */
    public static String getNombreCuenta(Context contexto, Tracker cuenta) {
        return cuenta.getNombreTracker() + " (" + getUsuarioVisible(contexto, cuenta) + ")";
    }

    /**
     * The user of the account, or the path of the folder of a folder account.
     */
    public static String getUsuarioVisible(Context contexto, Tracker cuenta) {
        return cuenta instanceof Directorio
                ? ArchivosUtils.getFullPathFromTreeUri(contexto, Uri.parse(cuenta.getUsuario()))
                : cuenta.getUsuario();
    }

    /**
     * The name of one of the application's sports, or "other" for one without a name.
     */
    public static String getNombreDeporte(Context contexto, int deporte) {
        String[] nombres = contexto.getResources().getStringArray(R.array.deportes);
        return deporte >= 0 && deporte < nombres.length ? nombres[deporte] : nombres[22];
    }

    /**
     * Records whether the sync was the last screen, so the application opens on its log.
     */
    public static void setSyncUltimaPantalla(boolean syncUltimaPantalla) {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).edit()
                .putBoolean(SYNC_ULTIMA_PANTALLA, syncUltimaPantalla).apply();
    }

    public static boolean isSyncUltimaPantalla() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).getBoolean(SYNC_ULTIMA_PANTALLA, false);
    }

    public static boolean comprobarInternet(Context contexto) {
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm == null ? null : cm.getActiveNetworkInfo();
        return red != null && red.isConnected();
    }
}
