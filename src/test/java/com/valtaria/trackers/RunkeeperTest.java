/*
 * Robolectric tests of the Runkeeper tracker against RunkeeperServidor through ServidorHttps, with
 * the login web view shadowed. setUp seeds one user with a run and a ride, each with a uuid, and a
 * weight. The runkeeper helper builds an unsaved account, stores its encrypted password and runs
 * the web login, and callers read the result from getError. The last test checks that a point
 * without a distance leaves the other points' distances in place in the downloaded TCX.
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
import com.valtaria.robolectric.ShadowWebViewLogin;
import com.valtaria.servidores.Entreno;
import com.valtaria.servidores.RunkeeperServidor;
import com.valtaria.servidores.ServidorHttps;
import com.valtaria.servidores.Usuario;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.utils.CifradoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebViewLogin.class)
public class RunkeeperTest {

    private Context contexto;
    private ServidorHttps servidor;
    private Usuario pablo;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
        Entorno.instaladaDesdeTienda(contexto);
        RunkeeperServidor runkeeper = new RunkeeperServidor();
        servidor = new ServidorHttps(runkeeper);
        // This server takes users through its own anadir method, not through a sessions list.
        pablo = runkeeper.anadir(new Usuario("pablo", "pablo@correo.es", "trote"));
        Entreno primera = Datos.entreno("801", "RUN", Datos.haceHoras(30), 20);
        // The seeded workouts carry a uuid besides their id; the download test sets one on its own
        // workout as well.
        primera.uuid = "u-801";
        Entreno segunda = Datos.entreno("802", "BIKE", Datos.haceHoras(20), 20);
        segunda.uuid = "u-802";
        pablo.entrenos.add(primera);
        pablo.entrenos.add(segunda);
        pablo.pesos.add(new Usuario.Peso(Datos.haceHoras(40), 75.0));
        Acciones.sincronizarDesdeHaceDias(contexto, 3);
    }

    @After
    public void tearDown() {
        servidor.close();
    }

    private Tracker runkeeper(String password) throws Exception {
        Tracker cuenta = Tracker.build("Runkeeper", contexto, -1, 1);
        cuenta.setUsuario("pablo@correo.es");
        cuenta.setPasswordCifrado(CifradoUtils.cifrar(password));
        // The password stored above and the one sent to the login are the same, so a wrong one
        // surfaces only as the account's error.
        LoginWeb.iniciarSesion(cuenta, "pablo@correo.es", password);
        return cuenta;
    }

    @Test
    public void elLoginConPkceDaElTokenYLaCuentaSeSincronizaConUnaCarpeta() throws Exception {
        assertNull(runkeeper("trote").getError());
        Acciones.anadirCuenta(PropiedadesTracker.RUNKEEPER, "pablo@correo.es", "trote", null);
        // Only after the login is the account added; it then lists both seeded workouts.
        assertEquals(2, Acciones.cuenta(0).getActividades().size());
        Acciones.sincronizarConCarpeta("deporte");
        assertEquals(3, pablo.entrenos.size());
        // The folder's upload arrives with 15 track points.
        assertEquals(15, pablo.entrenos.get(2).puntos.size());
        assertEquals(3, Datos.archivo("deporte", "").listFiles().length);
        assertTrue(Acciones.registroContiene("de Runkeeper (pablo@correo.es) sincronizada con Carpeta de archivos"));
    }

    @Test
    public void elPesoSeLeeYSeGuarda() throws Exception {
        Tracker cuenta = runkeeper("trote");
        cuenta.obtenerPesoSync();
        assertEquals(75000, cuenta.getPeso().getGramos());
        // 74300 grams reads back on the server as 74.3 kilos.
        cuenta.guardarPesoSync(new Peso(74300, Calendar.getInstance()));
        assertNull(cuenta.getError());
        assertEquals(74.3, pablo.ultimoPeso().kilos, 0.001);
    }

    @Test
    public void unaContrasenaErroneaTerminaElLoginConSuMensaje() throws Exception {
        assertEquals(ErrorTracker.DATOS_INCORRECTOS, runkeeper("mala").getError());
    }

    /**
     * A point without a distance step keeps the distances of the others at their own times.
     */
    @Test
    public void lasDistanciasQuedanEnSusTiempos() throws Exception {
        // Five points. The third is replaced by a copy with the same time, position, altitude and
        // heart rate, but no distance.
        Entreno conHueco = Datos.entreno("803", "RUN", Datos.haceHoras(5), 5);
        Entreno.Punto sinDistancia = conHueco.puntos.get(2);
        conHueco.puntos.set(2, new Entreno.Punto(sinDistancia.t, sinDistancia.lat, sinDistancia.lon, sinDistancia.alt, null, sinDistancia.hr));
        conHueco.uuid = "u-803";
        pablo.entrenos.add(conHueco);
        Tracker cuenta = runkeeper("trote");
        // The activity is found in the tracker's own listing by id 803, so the download uses the
        // Actividad that the tracker built.
        cuenta.obtenerActividadesSync();
        Actividad actividad = null;
        for (Actividad a : cuenta.getActividades())
            if (a.getIdTracker().equals("803"))
                actividad = a;
        cuenta.bajarActividadSync(actividad);
        String tcx = new String(Files.readAllBytes(actividad.getArchivoActividad().toPath()));
        List<String> distancias = new ArrayList<>();
        // Each Trackpoint is scanned on its own. DOTALL lets a match span line breaks, and a point
        // with no DistanceMeters is recorded as "-".
        Matcher punto = Pattern.compile("<Trackpoint>(.*?)</Trackpoint>", Pattern.DOTALL).matcher(tcx);
        while (punto.find()) {
            Matcher distancia = Pattern.compile("<DistanceMeters>([0-9.]+)</DistanceMeters>").matcher(punto.group(1));
            distancias.add(distancia.find() ? distancia.group(1) : "-");
        }
        // The gap stays on the third point, and 90 and 120 keep their own points instead of
        // shifting one place earlier.
        assertEquals(List.of("0.000", "30.000", "-", "90.000", "120.000"), distancias);
    }
}
