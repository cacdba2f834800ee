/*
 * Tests that a Google Fit account cannot be used: adding one is refused, syncing now with an old
 * one stops at a dialog, and automatic sync logs its failure and goes on with the other accounts.
 * cuentaAntigua writes an account straight into the database, bypassing the add flow that refuses
 * Google Fit. ultimoDialogo reads the message of the latest alert dialog that Robolectric
 * recorded, which is then compared with the google_fit_no_disponible string.
 */
package com.valtaria.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.valtaria.Acciones;
import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.R;
import com.valtaria.sql.BDSingleton;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Google Fit is switched off in this version; on the Play services stand-in it never connects.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglefitTest {

    private Context contexto;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
        Entorno.instaladaDesdeTienda(contexto);
        Acciones.sincronizarDesdeHaceDias(contexto, 3);
    }

    private String ultimoDialogo() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * A Google Fit account left from an earlier version.
     */
    private void cuentaAntigua() {
        Tracker googlefit = Tracker.build("Googlefit", contexto, -1, 1);
        googlefit.setUsuario("gf@gmail.com");
        // The account is inserted directly, because anadirCuenta would not create it.
        BDSingleton.getInstance().insertarCuenta(googlefit);
    }

    @Test
    public void elegirGoogleFitDiceQueNoEstaDisponible() {
        Acciones.anadirCuenta(PropiedadesTracker.GOOGLE_FIT, null, null, null);
        assertEquals(contexto.getString(R.string.google_fit_no_disponible), ultimoDialogo());
        // Besides the dialog, nothing is saved, so the account list stays empty.
        assertTrue(BDSingleton.getInstance().obtenerCuentas().isEmpty());
    }

    @Test
    public void conUnaCuentaDeGoogleFitSincronizarAhoraLoDiceYNoSincroniza() {
        cuentaAntigua();
        Acciones.sincronizarAhora();
        assertEquals(contexto.getString(R.string.google_fit_no_disponible), ultimoDialogo());
        // No sync run starts, so the log lacks the line that begins one.
        assertFalse(Acciones.registroContiene("Realizando la sincronización"));
    }

    @Test
    public void laSincronizacionAutomaticaAnotaElErrorYSincronizaLasDemasCuentas() throws Exception {
        cuentaAntigua();
        // Folder a gets one TCX file and folder b starts empty. After the run, b holds one file,
        // which shows the folder accounts still synced despite the Google Fit failure.
        Datos.tcx("a", "a1.tcx", Datos.haceHoras(20), 12);
        Acciones.anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta("a"));
        Acciones.anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta("b"));
        Acciones.sincronizacionAutomatica(contexto);
        // The failure is logged with the service name and the old account's user.
        assertTrue(Acciones.registroContiene("No se pudo iniciar sesión en Google Fit (gf@gmail.com)"));
        assertTrue(Acciones.registroContiene("Sincronización realizada"));
        assertEquals(1, Datos.archivo("b", "").listFiles().length);
    }
}
