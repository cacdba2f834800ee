/*
 * Robolectric tests of the Nike Run Club tracker against NikeServidor through ServidorHttps, with
 * the login web view shadowed. The nike helper builds an unsaved account, stores its encrypted
 * password and runs the web login. The login's result is then read from getError, and it leaves
 * the email in Preferencias for later account creation. setUp seeds one user with two runs and a
 * weight, and the tests check that user for uploads, TCX distances, a retry after the server
 * deletes an upload, and a sync that uploads 21 runs. tearDown closes the server.
 */
package com.valtaria.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valtaria.Acciones;
import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.LoginWeb;
import com.valtaria.preferences.Preferencias;
import com.valtaria.robolectric.ShadowWebViewLogin;
import com.valtaria.servidores.Entreno;
import com.valtaria.servidores.NikeServidor;
import com.valtaria.servidores.ServidorHttps;
import com.valtaria.servidores.Usuario;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.TcxAGpx;
import com.valtaria.utils.CifradoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebViewLogin.class)
public class NikeTest {

    private Context contexto;
    /**
     * The server is kept as a field so a test can set subidasBorradas on it.
     */
    private NikeServidor nike;
    private ServidorHttps servidor;
    private Usuario eva;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
        Entorno.instaladaDesdeTienda(contexto);
        nike = new NikeServidor();
        servidor = new ServidorHttps(nike);
        eva = nike.sesiones.anadir(new Usuario("upm-55", "eva@correo.es", "corre"));
        eva.entrenos.add(Datos.entreno("n1", "run", Datos.haceHoras(30), 20));
        eva.entrenos.add(Datos.entreno("n2", "run", Datos.haceHoras(20), 20));
        eva.pesos.add(new Usuario.Peso(Datos.haceHoras(40), 58.0));
        Acciones.sincronizarDesdeHaceDias(contexto, 3);
    }

    @After
    public void tearDown() {
        servidor.close();
    }

    private Tracker nike(String password) throws Exception {
        Tracker cuenta = Tracker.build("Nike", contexto, -1, 1);
        cuenta.setUsuario("eva@correo.es");
        cuenta.setPasswordCifrado(CifradoUtils.cifrar(password));
        // The same password is stored and sent to the login, so a wrong one shows up as the
        // account's error.
        LoginWeb.iniciarSesion(cuenta, "eva@correo.es", password);
        return cuenta;
    }

    @Test
    public void elLoginDaElTokenYLaCuentaSeSincronizaConUnaCarpeta() throws Exception {
        Tracker login = nike("corre");
        assertNull(login.getError());
        // A successful login records the email in Preferencias.
        assertEquals("eva@correo.es", new Preferencias(contexto).getNikeEmail());

        // The new account takes the token of the login
        Acciones.anadirCuenta(PropiedadesTracker.NIKE_RUN_CLUB, "eva@correo.es", "corre", null);
        assertEquals(2, Acciones.cuenta(0).getActividades().size());
        Acciones.sincronizarConCarpeta("deporte", "Running");
        assertEquals(3, eva.entrenos.size());
        // The uploaded run reaches the server with its whole track of 15 points.
        assertEquals(15, eva.entrenos.get(2).puntos.size());
        assertEquals(3, Datos.archivo("deporte", "").listFiles().length);
        assertTrue(Acciones.registroContiene("de Nike Run Club (eva@correo.es) sincronizada con Carpeta de archivos"));
    }

    @Test
    public void elPesoSeLeeYSeGuarda() throws Exception {
        Tracker cuenta = nike("corre");
        cuenta.obtenerPesoSync();
        assertEquals(58000, cuenta.getPeso().getGramos());
        // 57400 grams reads back on the server as 57.4 kilos.
        cuenta.guardarPesoSync(new Peso(57400, Calendar.getInstance()));
        assertNull(cuenta.getError());
        assertEquals(57.4, eva.ultimoPeso().kilos, 0.001);
    }

    @Test
    public void unaContrasenaErroneaTerminaElLoginConSuMensaje() throws Exception {
        assertEquals(ErrorTracker.DATOS_INCORRECTOS, nike("otra").getError());
    }

    /**
     * A distance stream sampled faster than once a second keeps its whole total in the download
     * (a track of two kept positions takes Nike's distances).
     */
    @Test
    public void laDistanciaDeMuestrasSeguidasLlegaEnteraAlTcx() throws Exception {
        // Five points 500 ms apart, at 0, 3, 6, 9 and 12 metres; the last value, 12, is the total
        // the TCX must end with.
        Entreno seguido = new Entreno("n3", "run", Datos.haceHoras(10), 2, 12, 100);
        for (int i = 0; i <= 4; i++)
            seguido.puntos.add(new Entreno.Punto(seguido.inicio + i * 500L, 40.4, -3.7, null, i * 3.0, null));
        eva.entrenos.add(seguido);
        Tracker cuenta = nike("corre");
        // The activity is built by hand with the server's id n3, so the download targets that
        // workout without a listing.
        Actividad actividad = new Actividad(-1, cuenta, "n3", 0, Calendar.getInstance(), null, false, false, "tcx", null, null);
        cuenta.bajarActividadSync(actividad);
        assertNull(cuenta.getError());
        String tcx = Files.readString(actividad.getArchivoActividad().toPath());
        // Only the last DistanceMeters element is checked; it holds the final total, written with
        // three decimals.
        assertTrue(tcx.substring(tcx.lastIndexOf("<DistanceMeters>")).startsWith("<DistanceMeters>12.000<"));
    }

    /**
     * A GPX upload that Nike deletes is sent again from the converted TCX.
     */
    @Test
    public void unaSubidaBorradaSeReintentaDesdeElTcxConvertido() throws Exception {
        Tracker cuenta = nike("corre");
        Tracker carpeta = Tracker.build("Directorio", contexto, 9, 0);
        // A GPX activity of a folder account. Its file is written below from a 12-point TCX
        // through TcxAGpx.
        Actividad gpx = new Actividad(1, carpeta, "carrera", 0, Calendar.getInstance(), null, true, false, "gpx", "Con GPX", null);
        File tcx = Datos.tcx("origen", "carrera.tcx", Datos.haceHoras(5), 12);
        new TcxAGpx().generateGpx(tcx, gpx.getArchivoActividad());
        // The server deletes one upload. The entry found afterwards still has all 12 points, which
        // shows the resend went through.
        nike.subidasBorradas = 1;
        Actividad subida = cuenta.subirActividadSync(gpx);
        assertNull(cuenta.getError());
        assertEquals(12, eva.entreno(subida.getIdTracker()).puntos.size());
        assertEquals(4, eva.entrenos.size());
    }

    /**
     * Each upload gives its connection back, so a sync that sends more activities than the
     * client's pool holds ends.
     */
    @Test
    public void unaSincronizacionQueSubeVeintiunaCarrerasTermina() throws Exception {
        for (int i = 0; i < 21; i++) {
            // 21 runs spaced two hours apart, from 1 to 41 hours old, all inside the three-day
            // window. Each file's Sport attribute is rewritten from Other to Running.
            File tcx = Datos.tcx("carreras", "carrera" + i + ".tcx", Datos.haceHoras(2 * i + 1), 15);
            Files.writeString(tcx.toPath(), Files.readString(tcx.toPath()).replace("Sport=\"Other\"", "Sport=\"Running\""));
        }
        // Run only for its login, before the Nike account is added.
        nike("corre");
        Acciones.anadirCuenta(PropiedadesTracker.NIKE_RUN_CLUB, "eva@correo.es", "corre", null);
        Acciones.anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta("carreras"));
        Acciones.sincronizarAhora();
        // Two seeded runs plus 21 uploads. Each upload keeps all 15 of its points.
        assertEquals(23, eva.entrenos.size());
        for (int i = 2; i < 23; i++)
            assertEquals(15, eva.entrenos.get(i).puntos.size());
    }
}
