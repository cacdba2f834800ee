/*
 * Robolectric tests of the Ride with GPS tracker against RidewithgpsServidor through
 * ServidorHttps. setUp registers two gears on the server and seeds one user with two trips that
 * use value 1, plus a weight, before the three-day window is set. The tests list and sync the
 * account with a folder of Biking files, read and write the weight, and check a wrong password.
 * Each check reads the server's user, and tearDown closes the server.
 */
package com.valtaria.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valtaria.Acciones;
import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.servidores.RidewithgpsServidor;
import com.valtaria.servidores.ServidorHttps;
import com.valtaria.servidores.Usuario;
import com.valtaria.sql.BDSingleton;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RidewithgpsTest {

    private ServidorHttps servidor;
    private Usuario marta;

    @Before
    public void setUp() throws Exception {
        Context contexto = Entorno.iniciar();
        Entorno.instaladaDesdeTienda(contexto);
        RidewithgpsServidor rwgps = new RidewithgpsServidor();
        servidor = new ServidorHttps(rwgps);
        // The server's gear table: trips with value "1" are read by the app as sport 2, and an
        // uploaded Biking ride comes back with "1".
        rwgps.gears.put(1, "1");
        rwgps.gears.put(2, "4");
        marta = rwgps.sesiones.anadir(new Usuario("42", "marta@correo.es", "pedal"));
        marta.entrenos.add(Datos.entreno("301", "1", Datos.haceHoras(30), 20));
        marta.entrenos.add(Datos.entreno("302", "1", Datos.haceHoras(20), 20));
        marta.pesos.add(new Usuario.Peso(Datos.haceHoras(40), 65.0));
        Acciones.sincronizarDesdeHaceDias(contexto, 3);
    }

    @After
    public void tearDown() {
        servidor.close();
    }

    @Test
    public void laCuentaListaSusSalidasYSeSincronizaConUnaCarpeta() throws Exception {
        Acciones.anadirCuenta(PropiedadesTracker.RIDE_WITH_GPS, "marta@correo.es", "pedal", null);
        Tracker rwgps = Acciones.cuenta(0);
        // Both seeded trips are listed.
        assertEquals(2, rwgps.getActividades().size());
        // The gear of both trips is a road bike
        assertEquals(2, rwgps.getActividades().get(0).getDeporte());

        Acciones.sincronizarConCarpeta("deporte", "Biking");
        // The folder's ride is a trip with its track, on the road bike
        assertEquals(3, marta.entrenos.size());
        assertEquals(15, marta.entrenos.get(2).puntos.size());
        // The uploaded ride takes gear value "1", the same one the seeded trips use.
        assertEquals("1", marta.entrenos.get(2).deporte);
        // The folder ends with three files, which means both trips were downloaded alongside the
        // file that was uploaded.
        assertEquals(3, Datos.archivo("deporte", "").listFiles().length);
        assertTrue(Acciones.registroContiene("de Ride with GPS (marta@correo.es) sincronizada con Carpeta de archivos"));
    }

    @Test
    public void elPesoSeLeeYSeGuarda() {
        Tracker rwgps = Acciones.iniciarSesion("Ridewithgps", "marta@correo.es", "pedal");
        rwgps.obtenerPesoSync();
        assertEquals(65000, rwgps.getPeso().getGramos());
        // 64200 grams reads back on the server as 64.2 kilos.
        rwgps.guardarPesoSync(new Peso(64200, Calendar.getInstance()));
        assertNull(rwgps.getError());
        assertEquals(64.2, marta.ultimoPeso().kilos, 0.001);
    }

    @Test
    public void unaContrasenaErroneaSeRechazaConSuMensaje() {
        Acciones.anadirCuenta(PropiedadesTracker.RIDE_WITH_GPS, "marta@correo.es", "mala", null);
        // A rejected password stores no account, and the log carries the service, the user and the
        // reason.
        assertTrue(BDSingleton.getInstance().obtenerCuentas().isEmpty());
        assertTrue(Acciones.registroContiene("No se pudo iniciar sesión en Ride with GPS (marta@correo.es): usuario o contraseña incorrectos"));
    }
}
