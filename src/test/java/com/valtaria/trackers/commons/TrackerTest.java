/*
 * Exercises the synchronous calls of "Directorio" trackers, each built with 1 and 1 and a user
 * that is either a folder path from Datos.carpeta or a content URI. Each test first writes its
 * files with Datos.tcx or Datos.tcxSinRuta and only then builds the tracker, since the listing
 * reads the folder as it is. Outcomes are read from getError() and the activity flags after each
 * call. The tests cover login on a folder that can't be opened, a listing merged with stored
 * activities, download and upload with their error cases, and a download that is refused for lack
 * of GPS.
 */
package com.valtaria.trackers.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valtaria.Datos;
import com.valtaria.Entorno;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The sync forms of a tracker, on folder accounts: what getError() and the activity list hold.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private Context contexto;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
    }

    /**
     * Tests use "a" as the source folder and "b" as the target.
     */
    private Tracker carpeta(String nombre) {
        Tracker cuenta = Tracker.build("Directorio", contexto, 1, 1);
        cuenta.setUsuario(Datos.carpeta(nombre).toString());
        return cuenta;
    }

    @Test
    public void unaCuentaQueNoPuedeEntrarLoDiceYNoQuedaConSesion() {
        Tracker cuenta = Tracker.build("Directorio", contexto, 1, 1);
        // A content URI whose folder can't be opened, as the ERROR_DIRECTORIO below confirms.
        cuenta.setUsuario("content://com.android.externalstorage.documents/tree/primary%3Ano_existe");
        cuenta.iniciarSesionSync();
        assertEquals(ErrorTracker.ERROR_DIRECTORIO, cuenta.getError());
        assertFalse(cuenta.isSesionIniciada());
        // A listing that fails is reported, not thrown
        cuenta.obtenerActividadesSync();
        assertEquals(ErrorTracker.ERROR_OBTENER_ACTIVIDADES, cuenta.getError());
    }

    @Test
    public void laListaTomaLosIdsGuardadosYSeparaNuevasYEliminadas() throws Exception {
        Datos.tcx("a", "vieja.tcx", Datos.haceHoras(30), 12);
        Datos.tcx("a", "nueva.tcx", Datos.haceHoras(20), 12);
        Tracker cuenta = carpeta("a");
        ArrayList<Actividad> guardadas = new ArrayList<>();
        // The stored records carry ids 7 and 8, but only vieja.tcx exists in the folder;
        // borrada.tcx was never written.
        Actividad vieja = new Actividad(7, cuenta, "vieja.tcx", 22, Calendar.getInstance(), null, true, false, "tcx", null, null);
        Actividad borrada = new Actividad(8, cuenta, "borrada.tcx", 22, Calendar.getInstance(), null, true, false, "tcx", null, null);
        guardadas.add(vieja);
        guardadas.add(borrada);
        cuenta.setActividades(guardadas);

        cuenta.iniciarSesionSync();
        assertNull(cuenta.getError());
        assertTrue(cuenta.isSesionIniciada());
        // The login's own list does not replace the account's
        assertSame(guardadas, cuenta.getActividades());
        cuenta.obtenerActividadesSync();
        assertNull(cuenta.getError());
        assertEquals(2, cuenta.getActividades().size());
        // The listing holds the folder's two files. vieja.tcx sits at index 1 and keeps stored id
        // 7 and its synced flag, so the stored record is matched by its file name.
        Actividad listada = cuenta.getActividades().get(1);
        assertEquals("vieja.tcx", listada.getIdTracker());
        assertEquals(7, listada.getId());
        assertTrue(listada.isSincronizada());
        // nueva.tcx has no stored record, so it is the only new activity. borrada.tcx has no file,
        // so it is the only removed one.
        assertEquals("nueva.tcx", cuenta.obtenerActividadesNuevas().get(0).getIdTracker());
        assertEquals(1, cuenta.obtenerActividadesNuevas().size());
        assertEquals(borrada, cuenta.obtenerActividadesEliminadas().get(0));
        assertEquals(1, cuenta.obtenerActividadesEliminadas().size());
    }

    @Test
    public void bajarYSubirDejanSuErrorOMarcanLaActividad() throws Exception {
        Datos.tcx("a", "a1.tcx", Datos.haceHoras(20), 12);
        Tracker origen = carpeta("a");
        origen.obtenerActividadesSync();
        Actividad actividad = origen.getActividades().get(0);
        // A successful download marks the activity synced and leaves its file where
        // getArchivoActividad points.
        origen.bajarActividadSync(actividad);
        assertNull(origen.getError());
        assertTrue(actividad.isSincronizada());
        assertTrue(actividad.getArchivoActividad().exists());

        Tracker destino = carpeta("b");
        // Uploading to the second folder returns a new Actividad owned by destino, which is also
        // added to destino's list.
        Actividad copia = destino.subirActividadSync(actividad);
        assertNull(destino.getError());
        assertTrue(copia.isSincronizada());
        assertSame(destino, copia.getCuenta());
        assertTrue(destino.getActividades().contains(copia));
        // The same activity again is a duplicate; a kind the account doesn't take, unsuitable
        assertNull(destino.subirActividadSync(actividad));
        assertEquals(ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA, destino.getError());
        destino.setSoloTipoActividad(PropiedadesTracker.SOLO_BICI);
        assertNull(destino.subirActividadSync(actividad));
        assertEquals(ErrorTracker.ERROR_ACTIVIDAD_INADECUADA, destino.getError());

        // A file that is gone can't be downloaded, and stays to be tried again
        Datos.archivo("a", "a1.tcx").delete();
        // The flag is cleared first so that the failed download can be seen to leave it false.
        actividad.setSincronizada(false);
        origen.bajarActividadSync(actividad);
        assertEquals(ErrorTracker.ERROR_DESCARGA_ACTIVIDAD, origen.getError());
        assertFalse(actividad.isSincronizada());
    }

    @Test
    public void unaActividadSinGpsNoSeSincronizaSiLaCuentaSoloQuiereGps() throws Exception {
        Datos.tcxSinRuta("a", "cinta.tcx", Datos.haceHoras(20));
        Tracker cuenta = carpeta("a");
        // With setSincronizarDatosGps(1), downloading an activity that has no map fails with
        // ERROR_ACTIVIDAD_SIN_GPS.
        cuenta.setSincronizarDatosGps(1);
        cuenta.obtenerActividadesSync();
        Actividad actividad = cuenta.getActividades().get(0);
        assertTrue(actividad.isSinMapa());
        cuenta.bajarActividadSync(actividad);
        assertEquals(ErrorTracker.ERROR_ACTIVIDAD_SIN_GPS, cuenta.getError());
        // The activity is still marked synced, unlike after the missing-file failure in the
        // previous test.
        assertTrue(actividad.isSincronizada());
    }
}
