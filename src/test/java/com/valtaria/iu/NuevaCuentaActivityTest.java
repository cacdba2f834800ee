/*
 * Checks NuevaCuentaActivity through Acciones.anadirCuenta, which fills the form with a service,
 * an identifier, a password and a folder Uri. In each rejected case the activity stays open, the
 * reason is shown in the mensajes view, and the database keeps no account. The last case adds two
 * folders and checks the activities read from the second folder and the sync directions created
 * between the two accounts.
 */
package com.valtaria.iu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import com.valtaria.Acciones;
import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.R;
import com.valtaria.sql.BDSingleton;
import com.valtaria.trackers.commons.PropiedadesTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the new-account screen refuses: nothing is stored and the reason is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class NuevaCuentaActivityTest {

    private Context contexto;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
    }

    private static String mensajes(NuevaCuentaActivity activity) {
        return ((TextView) activity.findViewById(R.id.mensajes)).getText().toString();
    }

    @Test
    public void sinIdentificadorSeRechaza() {
        // The identifier is empty, so the message names the missing field for this service,
        // "Email".
        NuevaCuentaActivity activity = Acciones.anadirCuenta(PropiedadesTracker.FITBIT, "", "clave", null);
        assertEquals("Introduzca: Email\n", mensajes(activity));
        // Not finishing means the form stays open so the user can correct it.
        assertFalse(activity.isFinishing());
        assertTrue(BDSingleton.getInstance().obtenerCuentas().isEmpty());
    }

    @Test
    public void unServicioSinClaseEnEstaVersionSeRechaza() {
        // STRAVA is refused by name even with a full identifier and password.
        NuevaCuentaActivity activity = Acciones.anadirCuenta(PropiedadesTracker.STRAVA, "ana@correo.es", "clave", null);
        assertEquals("Strava no está disponible en esta versión\n", mensajes(activity));
        assertTrue(BDSingleton.getInstance().obtenerCuentas().isEmpty());
    }

    @Test
    public void unaCarpetaQueNoExisteSeRechazaConSuMensaje() {
        Uri carpeta = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Ano_existe");
        NuevaCuentaActivity activity = Acciones.anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, carpeta);
        assertTrue(mensajes(activity).contains(": la carpeta no existe o no se puede usar"));
        assertTrue(BDSingleton.getInstance().obtenerCuentas().isEmpty());
    }

    @Test
    public void unaCarpetaConActividadesSeAnadeConEllasYConSusDirecciones() throws Exception {
        // b1 exists before account "a" is added and b2 is written after it, but both are in "b" by
        // the time its account is created.
        Datos.tcx("b", "b1.tcx", Datos.haceHoras(20), 12);
        Acciones.anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta("a"));
        Datos.tcx("b", "b2.tcx", Datos.haceHoras(10), 12);
        NuevaCuentaActivity activity = Acciones.anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta("b"));
        assertTrue(activity.isFinishing());
        // Reloads the in-memory lists from the database before they are read.
        BDSingleton.getInstance().actualizarDatos();
        // Newest first
        assertEquals("b2.tcx", Acciones.cuenta(1).getActividades().get(0).getIdTracker());
        assertEquals(2, Acciones.cuenta(1).getActividades().size());
        // Adding "b" stores both a send and a receive direction toward the earlier account "a",
        // and both are set to TRUE.
        assertEquals(Boolean.TRUE, BDSingleton.getInstance().obtenerDireccionSincronizacionEnviar(Acciones.cuenta(1)).get(Acciones.cuenta(0).getId()));
        assertEquals(Boolean.TRUE, BDSingleton.getInstance().obtenerDireccionSincronizacionRecibir(Acciones.cuenta(1)).get(Acciones.cuenta(0).getId()));
    }
}
