/*
 * Robolectric tests of the Runtastic tracker, listed as adidas Running, against RuntasticServidor
 * through ServidorHttps. setUp seeds one user with two sessions and a 70.5 kg weight. Tests cover
 * a two-way sync with a folder, copying the weight to a Fitbit account served alongside, reading
 * and writing the weight, downloading a session as GPX, and a wrong password. tearDown closes
 * whichever server the field holds at the end of the test.
 */
package com.valtaria.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valtaria.Acciones;
import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.preferences.Preferencias;
import com.valtaria.servidores.Entreno;
import com.valtaria.servidores.FitbitServidor;
import com.valtaria.servidores.RuntasticServidor;
import com.valtaria.servidores.ServidorHttps;
import com.valtaria.servidores.Usuario;
import com.valtaria.sql.BDSingleton;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntasticTest {

    private Context contexto;
    private RuntasticServidor runtastic;
    private ServidorHttps servidor;
    private Usuario ana;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
        Entorno.instaladaDesdeTienda(contexto);
        runtastic = new RuntasticServidor("YOUR_APP_SECRET");
        servidor = new ServidorHttps(runtastic);
        ana = runtastic.sesiones.anadir(new Usuario("7", "ana@correo.es", "secreta"));
        ana.entrenos.add(Datos.entreno("101", "1", Datos.haceHoras(30), 20));
        ana.entrenos.add(Datos.entreno("102", "3", Datos.haceHoras(20), 20));
        ana.pesos.add(new Usuario.Peso(Datos.haceHoras(40), 70.5));
        Acciones.sincronizarDesdeHaceDias(contexto, 3);
    }

    @After
    public void tearDown() {
        servidor.close();
    }

    @Test
    public void cuentaSeSincronizaConUnaCarpetaEnLosDosSentidos() throws Exception {
        Acciones.anadirCuenta(PropiedadesTracker.ADIDAS_RUNNING, "ana@correo.es", "secreta", null);
        Tracker cuenta = Acciones.cuenta(0);
        // Both seeded sessions are listed right after the account is added.
        assertEquals(2, cuenta.getActividades().size());

        // A 15-point TCX from 10 hours ago is put in the folder before the folder account is
        // added.
        Datos.tcx("deporte", "carrera.tcx", Datos.haceHoras(10), 15);
        Acciones.anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta("deporte"));
        Preferencias preferencias = new Preferencias(contexto);
        preferencias.setSincronizacionPeso(true);
        // Weight sync is on with this account as its source, so the sync also reads its weight, as
        // the log check below confirms.
        preferencias.setSincronizacionPesoIdCuenta(cuenta.getId());
        Acciones.sincronizarAhora();

        // The folder's activity is now a Runtastic session, with its track
        assertEquals(3, ana.entrenos.size());
        Entreno subida = ana.entrenos.get(2);
        assertEquals(15, subida.puntos.size());
        // The session keeps the folder file's start time.
        assertEquals(Datos.haceHoras(10), subida.inicio);
        // The two sessions are now files of the folder, with their tracks
        assertEquals(3, Datos.archivo("deporte", "").listFiles().length);
        Tracker carpeta = Acciones.cuenta(1);
        // The folder account logs in and lists again after the sync. It now has three activities
        // and none new, so the downloaded sessions are not offered for upload again.
        carpeta.iniciarSesionSync();
        carpeta.obtenerActividadesSync();
        assertEquals(3, carpeta.getActividades().size());
        assertTrue(carpeta.obtenerActividadesNuevas().isEmpty());
        assertTrue(Acciones.registroContiene("Peso obtenido de adidas Running (ana@correo.es)"));
        // This is a lower bound, six, not an exact count.
        assertTrue(BDSingleton.getInstance().obtenerActividadesSincronizadas().size() >= 6);
    }

    @Test
    public void conLaSincronizacionDelPesoSeCopiaAOtraCuenta() throws Exception {
        FitbitServidor fitbit = new FitbitServidor();
        Usuario luis = fitbit.sesiones.anadir(new Usuario("31", "luis@correo.es", "clave"));
        // The first server is closed and a new one serves both services, so both accounts can log
        // in during the same run.
        servidor.close();
        servidor = new ServidorHttps(runtastic, fitbit);
        Acciones.anadirCuenta(PropiedadesTracker.ADIDAS_RUNNING, "ana@correo.es", "secreta", null);
        Acciones.anadirCuenta(PropiedadesTracker.FITBIT, "luis@correo.es", "clave", null);
        Preferencias preferencias = new Preferencias(contexto);
        preferencias.setSincronizacionPeso(true);
        // Account 0 is the adidas account. Fitbit's user starts with no weight and ends with
        // adidas's 70.5 kg.
        preferencias.setSincronizacionPesoIdCuenta(Acciones.cuenta(0).getId());
        Acciones.sincronizarAhora();
        assertEquals(70.5, luis.ultimoPeso().kilos, 0.001);
        assertTrue(Acciones.registroContiene("Peso guardado en Fitbit (luis@correo.es)"));
    }

    @Test
    public void elPesoSeGuardaYSeLeeDeVuelta() throws Exception {
        Tracker cuenta = Tracker.build("Runtastic", contexto, 1, 0);
        cuenta.setUsuario("ana@correo.es");
        cuenta.setPasswordCifrado(com.valtaria.utils.CifradoUtils.cifrar("secreta"));
        // The account logs in here without Acciones, so nothing is stored in the database first.
        cuenta.iniciarSesionSync();
        cuenta.obtenerPesoSync();
        assertEquals(70500, cuenta.getPeso().getGramos());
        cuenta.guardarPesoSync(new com.valtaria.trackers.commons.Peso(71200, java.util.Calendar.getInstance()));
        assertEquals(null, cuenta.getError());
        // 71200 grams reads back on the server as 71.2 kilos.
        assertEquals(71.2, ana.ultimoPeso().kilos, 0.001);
    }

    @Test
    public void unaSesionSeBajaComoGpxConSuRecorrido() throws Exception {
        Tracker cuenta = Acciones.iniciarSesion("Runtastic", "ana@correo.es", "secreta");
        Actividad sesion = cuenta.obtenerActividades(10, "gpx").get(0);
        cuenta.bajarActividadSync(sesion);
        assertEquals(null, cuenta.getError());
        String gpx = new String(java.nio.file.Files.readAllBytes(sesion.getArchivoActividad().toPath()));
        assertTrue(gpx.startsWith("<?xml") && gpx.contains("<gpx"));
        // Splitting on the point tag gives one more piece than there are points, so the 20 points
        // of the seeded session are counted as 20.
        assertEquals(20, gpx.split("<trkpt ").length - 1);
        // No aux.tcx file is left in the download's folder.
        assertFalse(new java.io.File(sesion.getArchivoActividad().getParent(), "aux.tcx").exists());
    }

    @Test
    public void unaContrasenaErroneaSeRechazaConSuMensaje() {
        Acciones.anadirCuenta(PropiedadesTracker.ADIDAS_RUNNING, "ana@correo.es", "otra", null);
        assertTrue(BDSingleton.getInstance().obtenerCuentas().isEmpty());
        assertTrue(Acciones.registroContiene("No se pudo iniciar sesión en adidas Running (ana@correo.es): usuario o contraseña incorrectos"));
    }
}
