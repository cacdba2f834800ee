package com.valtaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.valtaria.iu.NuevaCuentaActivity;
import com.valtaria.iu.PrincipalActivity;
import com.valtaria.preferences.Preferencias;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sql.MensajeLog;
import com.valtaria.sync.SincronizacionWorker;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.utils.CifradoUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Test helper: what a user does on the screens, and what the app then holds.
 */
public final class Acciones {

    private Acciones() {
    }

    /**
     * Fills in the new-account screen and adds the account; a folder comes from the system's picker.
     */
    public static NuevaCuentaActivity anadirCuenta(PropiedadesTracker servicio, String usuario, String password, Uri carpeta) {
        NuevaCuentaActivity activity = Robolectric.buildActivity(NuevaCuentaActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.servicio)).setSelection(servicio.ordinal());
        Entorno.ejecutarPendientes();
        if (carpeta != null) {
            activity.findViewById(R.id.carpeta).performClick();
            shadowOf(activity).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK, new Intent().setData(carpeta));
        }
        ((EditText) activity.findViewById(R.id.usuario)).setText(usuario);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.anadir).performClick();
        Entorno.ejecutarPendientes();
        return activity;
    }

    public static PrincipalActivity abrirApp() {
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        Entorno.ejecutarPendientes();
        return activity;
    }

    /**
     * "Sync now" on the accounts screen, reached from the side menu.
     */
    public static PrincipalActivity sincronizarAhora() {
        PrincipalActivity activity = abrirApp();
        ((ListView) activity.findViewById(R.id.menuLateral)).performItemClick(null, PrincipalActivity.PANTALLA_CUENTAS, 0);
        // The button is a progress spinner until the screen has loaded the accounts
        Entorno.ejecutarPendientes();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_sincronizar_ahora, 0);
        Entorno.ejecutarPendientes();
        return activity;
    }

    /**
     * Adds a folder account holding one run and syncs now: the account added before gets the run
     * and gives the folder its own activities.
     */
    public static void sincronizarConCarpeta(String carpeta) throws Exception {
        sincronizarConCarpeta(carpeta, "Other");
    }

    /**
     * The same, the run being of the sport of a TCX file (Running, Biking, Other).
     */
    public static void sincronizarConCarpeta(String carpeta, String deporte) throws Exception {
        java.io.File tcx = Datos.tcx(carpeta, "carrera.tcx", Datos.haceHoras(10), 15);
        java.nio.file.Files.writeString(tcx.toPath(), java.nio.file.Files.readString(tcx.toPath()).replace("Sport=\"Other\"", "Sport=\"" + deporte + "\""));
        anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta(carpeta));
        sincronizarAhora();
    }

    /**
     * An account of the service, logged in as the sync does.
     */
    public static Tracker iniciarSesion(String servicio, String usuario, String password) {
        Tracker cuenta = Tracker.build(servicio, org.robolectric.RuntimeEnvironment.getApplication(), -1, 1);
        cuenta.setUsuario(usuario);
        cuenta.setPasswordCifrado(CifradoUtils.cifrar(password));
        cuenta.iniciarSesionSync();
        return cuenta;
    }

    /**
     * The automatic sync: the work that the periodic request runs, now.
     */
    public static void sincronizacionAutomatica(Context contexto) {
        WorkManager.getInstance(contexto).enqueue(OneTimeWorkRequest.from(SincronizacionWorker.class));
        Entorno.ejecutarPendientes();
    }

    public static Tracker cuenta(int posicion) {
        return BDSingleton.getInstance().obtenerCuentas().get(posicion);
    }

    /**
     * The log's shown messages, oldest first.
     */
    public static List<String> registro() {
        List<String> mensajes = new ArrayList<>();
        for (MensajeLog mensaje : BDSingleton.getInstance().obtenerMensajesPorFecha(null))
            if (mensaje.getTipoMensaje() == 0 || mensaje.getTipoMensaje() == 1)
                mensajes.add(mensaje.getMensaje());
        return mensajes;
    }

    public static boolean registroContiene(String texto) {
        for (String mensaje : registro())
            if (mensaje.contains(texto))
                return true;
        return false;
    }

    /**
     * The sync takes the activities of the last days.
     */
    public static void sincronizarDesdeHaceDias(Context contexto, int dias) {
        Calendar desde = Calendar.getInstance();
        desde.add(Calendar.DATE, -dias);
        new Preferencias(contexto).setFechaComienzoSincronizacion(desde);
    }
}
