/*
 * Robolectric tests that run the app's Fitbit tracker against a FitbitServidor served through
 * ServidorHttps, then read the server's Usuario to see what the app sent. setUp seeds one user
 * with two workouts, 30 and 20 hours old, and one weight entry before the three-day sync window is
 * set. tearDown closes the server, so each test starts from a fresh one. Tests reach the tracker
 * either through Acciones, for adding accounts and syncing with a folder, or through the Tracker's
 * synchronous methods directly.
 */
package com.valtaria.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valtaria.Acciones;
import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.servidores.FitbitServidor;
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
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FitbitTest {

    private ServidorHttps servidor;
    private Usuario luis;

    @Before
    public void setUp() throws Exception {
        Context contexto = Entorno.iniciar();
        Entorno.instaladaDesdeTienda(contexto);
        FitbitServidor fitbit = new FitbitServidor();
        servidor = new ServidorHttps(fitbit);
        // The user is kept so the tests can read back the workouts and weights that the app
        // uploads.
        luis = fitbit.sesiones.anadir(new Usuario("31", "luis@correo.es", "clave"));
        luis.entrenos.add(Datos.entreno("5001", "90009", Datos.haceHoras(30), 20));
        luis.entrenos.add(Datos.entreno("5002", "90001", Datos.haceHoras(20), 20));
        // 80 kg with 20% fat; the read test expects 80000 grams and 16000 grams of fat from this
        // entry.
        Usuario.Peso peso = new Usuario.Peso(Datos.haceHoras(40), 80.0);
        peso.grasa = 20.0;
        luis.pesos.add(peso);
        Acciones.sincronizarDesdeHaceDias(contexto, 3);
    }

    @After
    public void tearDown() {
        servidor.close();
    }

    @Test
    public void laCuentaListaSusActividadesYSeSincronizaConUnaCarpeta() throws Exception {
        Acciones.anadirCuenta(PropiedadesTracker.FITBIT, "luis@correo.es", "clave", null);
        Tracker fitbit = Acciones.cuenta(0);
        assertEquals(2, fitbit.getActividades().size());
        // Both seeded workouts are listed, and the first one is read with sport code 2.
        assertEquals(2, fitbit.getActividades().get(0).getDeporte());

        Acciones.sincronizarConCarpeta("deporte");
        // The run of the folder is logged in Fitbit, with its totals
        assertEquals(3, luis.entrenos.size());
        // The upload is appended after the two seeded workouts, so index 2 is always the new
        // entry.
        assertEquals(Datos.haceHoras(10), luis.entrenos.get(2).inicio);
        assertEquals(140, luis.entrenos.get(2).duracion);
        // Fitbit's two activities are files of the folder, with their track
        assertEquals(3, Datos.archivo("deporte", "").listFiles().length);
        assertTrue(Acciones.registroContiene("Sincronización realizada"));
        assertTrue(Acciones.registroContiene("de Fitbit (luis@correo.es) sincronizada con Carpeta de archivos"));
    }

    @Test
    public void elPesoYLaGrasaSeLeenYSeGuardan() {
        Tracker fitbit = Acciones.iniciarSesion("Fitbit", "luis@correo.es", "clave");
        fitbit.obtenerPesoSync();
        assertEquals(80000, fitbit.getPeso().getGramos());
        assertEquals(20.0, fitbit.getPeso().getGrasaPorcentaje(), 0.001);
        // Fat in grams follows from weight times percentage: 80000 × 20 / 100 = 16000. The int
        // cast drops any fraction the floating result may carry.
        assertEquals(16000, (int) fitbit.getPeso().getGrasaGramos());

        Peso nuevo = new Peso(81500, Calendar.getInstance());
        nuevo.setGrasaPorcentaje(18.5);
        fitbit.guardarPesoSync(nuevo);
        assertNull(fitbit.getError());
        // 81500 grams reads back on the server as 81.5 kilos, and the 18.5% fat arrives unchanged.
        assertEquals(81.5, luis.ultimoPeso().kilos, 0.001);
        assertEquals(18.5, luis.ultimoPeso().grasa, 0.001);

        // Just after midnight in a zone ahead of UTC, the weight is logged on its own day
        TimeZone zona = TimeZone.getDefault();
        // The default zone is process-wide, so the old one is saved above and restored in finally
        // whatever the assertions do.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // Yesterday at 00:30 in Tokyo (UTC+9) is 15:30 UTC the day before, so a date taken in
            // UTC would put the entry on the wrong day.
            Calendar medianoche = Calendar.getInstance();
            medianoche.add(Calendar.DATE, -1);
            medianoche.set(Calendar.HOUR_OF_DAY, 0);
            medianoche.set(Calendar.MINUTE, 30);
            medianoche.set(Calendar.SECOND, 0);
            medianoche.set(Calendar.MILLISECOND, 0);
            fitbit.guardarPesoSync(new Peso(81500, medianoche));
            // The expected value is the local wall-clock time read as if it were UTC: the instant
            // plus the zone offset, so 00:30 in Tokyo becomes 00:30 UTC on the same date.
            long local = medianoche.getTimeInMillis() + medianoche.getTimeZone().getOffset(medianoche.getTimeInMillis());
            assertEquals(local, luis.ultimoPeso().fecha);
        } finally {
            TimeZone.setDefault(zona);
        }
    }

    @Test
    public void unaContrasenaErroneaSeRechazaConSuMensaje() {
        Acciones.anadirCuenta(PropiedadesTracker.FITBIT, "luis@correo.es", "mala", null);
        // A rejected login stores no account, and the log names the service, the user and the
        // reason.
        assertTrue(BDSingleton.getInstance().obtenerCuentas().isEmpty());
        assertTrue(Acciones.registroContiene("No se pudo iniciar sesión en Fitbit (luis@correo.es): usuario o contraseña incorrectos"));
    }
}
