/*
 * setUp sets a three-day sync window, writes two TCX files in "a", 30 and 20 hours ago, and one in
 * "b", 10 hours ago, then adds both folders as accounts. Tests run a sync with
 * Acciones.sincronizarAhora and check the folder contents, the log lines from Acciones.registro,
 * the notifications and the WorkManager jobs. Tests that expect work done call
 * Entorno.instaladaDesdeTienda first; without it the sync shows the version_pirata dialog and
 * copies nothing. Account 0 is folder "a" and account 1 is folder "b", in the order they were
 * added.
 */
package com.valtaria.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.valtaria.Acciones;
import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.R;
import com.valtaria.iu.AjustesActivity;
import com.valtaria.iu.ErroresActivity;
import com.valtaria.preferences.Preferencias;
import com.valtaria.sql.BDSingleton;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SincronizacionTest {

    private Context contexto;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
        Acciones.sincronizarDesdeHaceDias(contexto, 3);
        Datos.tcx("a", "a1.tcx", Datos.haceHoras(30), 12);
        Datos.tcx("a", "a2.tcx", Datos.haceHoras(20), 12);
        Datos.tcx("b", "b1.tcx", Datos.haceHoras(10), 12);
        Acciones.anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta("a"));
        Acciones.anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta("b"));
    }

    @Test
    public void dosCarpetasSeCopianSusActividadesYUnaSegundaVezNada() {
        Entorno.instaladaDesdeTienda(contexto);
        Acciones.sincronizarAhora();
        // Two files from "a" plus one from "b" make three in each folder once the copy is done.
        assertEquals(3, Datos.archivo("a", "").listFiles().length);
        assertEquals(3, Datos.archivo("b", "").listFiles().length);
        assertTrue(Acciones.registroContiene("Realizando la sincronización"));
        assertTrue(Acciones.registroContiene("2 actividades sin sincronizar en Carpeta de archivos"));
        assertTrue(Acciones.registroContiene("sincronizada con Carpeta de archivos"));
        assertTrue(Acciones.registroContiene("Sincronización realizada"));
        // The syncing flag is cleared once the run ends.
        assertFalse(SincronizacionBean.isSincronizando());
        // The errors screen of each account is empty
        for (Tracker cuenta : BDSingleton.getInstance().obtenerCuentas()) {
            // ErroresActivity takes the account id in the extra "cuenta".
            ErroresActivity errores = Robolectric.buildActivity(ErroresActivity.class,
                    new Intent(contexto, ErroresActivity.class).putExtra("cuenta", cuenta.getId())).setup().get();
            assertEquals(0, ((ListView) errores.findViewById(R.id.listaErrores)).getAdapter().getCount());
        }

        // Keeps the log length, so the sublist below holds only the second run's lines.
        int mensajes = Acciones.registro().size();
        Acciones.sincronizarAhora();
        assertEquals(3, Datos.archivo("a", "").listFiles().length);
        assertEquals(3, Datos.archivo("b", "").listFiles().length);
        List<String> segunda = Acciones.registro().subList(mensajes, Acciones.registro().size());
        // The second run finds nothing pending, and none of its lines report an upload or a
        // download.
        assertTrue(segunda.get(1).startsWith("0 actividades sin sincronizar en"));
        for (String mensaje : segunda)
            assertFalse(mensaje, mensaje.contains("sincronizada con") || mensaje.contains("descargada"));
    }

    @Test
    public void unaCopiaQueNoVinoDeLaTiendaNoSincroniza() {
        Acciones.sincronizarAhora();
        // Without the store install the run stops at the dialog, and "a" keeps only its own two
        // files.
        assertEquals(contexto.getString(R.string.version_pirata), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Acciones.registroContiene("Realizando la sincronización"));
        assertEquals(2, Datos.archivo("a", "").listFiles().length);
    }

    @Test
    public void conNotificacionesSeAvisaYSinEllasNo() {
        Entorno.instaladaDesdeTienda(contexto);
        NotificationManager nm = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        new Preferencias(contexto).setNotificacionesActivadas(false);
        Acciones.sincronizarAhora();
        // With notifications off the sync posts nothing.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        new Preferencias(contexto).setNotificacionesActivadas(true);
        Acciones.sincronizarAhora();
        // Notification id 1 holds the sync-finished text.
        Notification terminada = shadowOf(nm).getNotification(1);
        assertEquals(contexto.getString(R.string.mensaje_notificacion_sync_terminada), shadowOf(terminada).getContentText());
    }

    @Test
    public void cadaNotificacionConservaSuBotonDeDescartar() {
        NotificationManager nm = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        Notificaciones.mostrarNotificacion(contexto, true, true);
        // The two calls differ in the first flag and post ids 1 and 2; the second post must not
        // cancel the first notification's discard intent.
        Notificaciones.mostrarNotificacion(contexto, false, true);
        Notification sincronizacion = shadowOf(nm).getNotification(1);
        assertFalse(shadowOf(sincronizacion.actions[0].actionIntent).isCanceled());
        Intent descartar = shadowOf(sincronizacion.actions[0].actionIntent).getSavedIntent();
        // Handing the saved intent to the receiver removes only notification 1 and leaves
        // notification 2.
        new Notificaciones.CancelNotification().onReceive(contexto, descartar);
        assertEquals(null, shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(nm).getNotification(2) != null);
    }

    @Test
    public void unCambioDeAjustesReprogramaLaSincronizacionAutomatica() throws Exception {
        Acciones.abrirApp();
        WorkManager wm = WorkManager.getInstance(contexto);
        // Opening the app enqueues the unique work "sync".
        WorkInfo programada = wm.getWorkInfosForUniqueWork("sync").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, programada.getState());

        AjustesActivity ajustes = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        ((Spinner) ajustes.findViewById(R.id.intervalo)).setSelection(5);
        Entorno.ejecutarPendientes();
        assertEquals(24, new Preferencias(contexto).getSincronizacionAutomaticaIntervalo());
        List<WorkInfo> trabajos = wm.getWorkInfosForUniqueWork("sync").get();
        WorkInfo nueva = trabajos.get(trabajos.size() - 1);
        assertNotEquals(programada.getId(), nueva.getId());
        assertEquals(WorkInfo.State.ENQUEUED, nueva.getState());

        // Turning automatic sync off cancels every job under "sync".
        ajustes.findViewById(R.id.sincronizacionAutomatica).performClick();
        for (WorkInfo trabajo : wm.getWorkInfosForUniqueWork("sync").get())
            assertEquals(WorkInfo.State.CANCELLED, trabajo.getState());
    }

    /**
     * Errors left by an earlier sync are retried, each activity logged with its own position.
     */
    @Test
    public void losErroresReintentadosSeNumeranCadaUno() throws Exception {
        Entorno.instaladaDesdeTienda(contexto);
        Tracker a = Acciones.cuenta(0);
        // An earlier sync could not download the folder's activities; now they have no track, and the
        // account takes only activities with GPS
        a.setSincronizarDatosGps(1);
        // Only activities with a GPS track are taken for this account.
        BDSingleton.getInstance().modificarCuenta(a);
        // Each activity of "a" gets an error against its own account, as if an earlier sync had
        // failed.
        for (Actividad actividad : a.getActividades())
            BDSingleton.getInstance().insertarError(actividad, a);
        Datos.tcxSinRuta("a", "a1.tcx", Datos.haceHoras(30));
        // The files are rewritten without a track, so the retry logs each one as having no map.
        Datos.tcxSinRuta("a", "a2.tcx", Datos.haceHoras(20));
        Acciones.sincronizarAhora();
        assertTrue(Acciones.registroContiene("Actividad 1 "));
        assertTrue(Acciones.registroContiene("Actividad 2 "));
        assertTrue(Acciones.registroContiene("sin mapa: no se sincroniza"));
        // Positions start at 1: "Actividad 1" and "Actividad 2" are logged, and "Actividad 0"
        // never appears.
        assertFalse(Acciones.registroContiene("Actividad 0 "));
    }
}
