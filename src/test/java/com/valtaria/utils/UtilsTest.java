/*
 * Tests helpers of com.valtaria.utils under Robolectric. They cover matching an activity against
 * those of other accounts, the CifradoUtils round trip, CalendarUtils parsing and formatting of
 * service timestamps, and reading figures from a TCX or GPX file into an Actividad. The actividad
 * helper builds an Actividad with id 1, type "tcx" and a start given in epoch milliseconds, which
 * the matching and file tests use.
 */
package com.valtaria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.TcxAGpx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private Context contexto;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
    }

    private Actividad actividad(Tracker cuenta, String id, int deporte, long inicio, boolean sincronizada) {
        Calendar fecha = Calendar.getInstance();
        fecha.setTimeInMillis(inicio);
        return new Actividad(1, cuenta, id, deporte, fecha, null, sincronizada, false, "tcx", null, null);
    }

    @Test
    public void unaActividadSemejanteEsDeOtraCuentaDelMismoDeporteYCasiALaVez() {
        Tracker a = Tracker.build("Directorio", contexto, 1, 1);
        Tracker b = Tracker.build("Directorio", contexto, 2, 1);
        long inicio = Datos.haceHoras(5);
        Actividad buscada = actividad(a, "x", 0, inicio, true);
        Actividad misma = actividad(b, "y", 0, inicio + 90_000, true);
        // Each entry but misma differs from a match in one way: "propia" shares buscada's account,
        // "otroDeporte" has sport 2, "tarde" starts 180 s later, and "sinSincronizar" is not
        // synced. misma, on another account with the same sport and 90 s later, is the only match.
        ArrayList<Actividad> lista = new ArrayList<>(Arrays.asList(
                actividad(a, "propia", 0, inicio, true),
                actividad(b, "otroDeporte", 2, inicio, true),
                actividad(b, "tarde", 0, inicio + 180_000, true),
                actividad(b, "sinSincronizar", 0, inicio, false),
                misma));
        assertSame(misma, ActividadUtils.buscarActividadSemejanteSync(lista, buscada));
        lista.remove(misma);
        assertNull(ActividadUtils.buscarActividadSemejanteSync(lista, buscada));
        // The one not yet synchronised is found by the other search
        b.setActividades(lista);
        // Once lista is b's activity list, the unsynced entry counts as a similar activity not yet
        // synced.
        assertTrue(ActividadUtils.buscarActividadSemejanteNoSincronizadaSync(b, buscada));
        // With misma already removed, index 3 is sinSincronizar, the only unsynced entry, so the
        // next search finds nothing.
        lista.remove(3);
        assertFalse(ActividadUtils.buscarActividadSemejanteNoSincronizadaSync(b, buscada));
    }

    @Test
    public void elCifradoEsDeterministaYVuelveAlTexto() {
        String cifrado = CifradoUtils.cifrar("contraseña secreta");
        assertEquals(cifrado, CifradoUtils.cifrar("contraseña secreta"));
        assertNotEquals(cifrado, CifradoUtils.cifrar("contraseña secretA"));
        // The output is repeatable, and a single changed letter changes it.
        assertTrue(cifrado.endsWith("\n"));
        assertEquals("contraseña secreta", CifradoUtils.descifrar(cifrado));
        // A null input gives null both ways rather than an exception.
        assertNull(CifradoUtils.cifrar(null));
        assertNull(CifradoUtils.descifrar(null));
    }

    @Test
    public void lasFechasDeLosServiciosSeLeenConSuZona() {
        assertEquals(1714557600000L, CalendarUtils.getCalendarValue("2024-05-01T10:00:00Z").getTimeInMillis());
        assertEquals(1714557600250L, CalendarUtils.getCalendarValue("2024-05-01T10:00:00.250Z").getTimeInMillis());
        // The Z time is 1714557600000 ms. An offset of +02:00 moves it 7200000 ms earlier, and one
        // of −07:00 moves it 25200000 ms later, as the next line shows.
        assertEquals(1714550400000L, CalendarUtils.getCalendarValue("2024-05-01T10:00:00+02:00").getTimeInMillis());
        assertEquals(1714582800000L, CalendarUtils.getCalendarValue("2024-05-01T10:00:00.000-07:00").getTimeInMillis());
        // The default zone is set to GMT+3 for the zone-less string and restored in finally, so
        // later tests keep the original zone.
        TimeZone zona = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+3"));
            // Without an offset, the string is read in the default zone: 10:00 at GMT+3 is
            // 10800000 ms before the same clock time in UTC.
            assertEquals(1714546800000L, CalendarUtils.getCalendarValue("2024-05-01T10:00:00").getTimeInMillis());
            Calendar fecha = Calendar.getInstance(TimeZone.getTimeZone("GMT+3"));
            fecha.setTimeInMillis(1714546800000L);
            // Formatting writes milliseconds and the calendar's own offset, +03:00.
            assertEquals("2024-05-01T10:00:00.000+03:00", CalendarUtils.formatCalendarWithTimezone(fecha));
        } finally {
            TimeZone.setDefault(zona);
        }
    }

    @Test
    public void lasCifrasYElMapaSeLeenDeUnTcxYDeUnGpx() throws Exception {
        Tracker cuenta = Tracker.build("Directorio", contexto, 1, 1);
        File tcx = Datos.tcx("a", "a.tcx", Datos.haceHoras(5), 12);
        Actividad conRuta = actividad(cuenta, "a", 0, Datos.haceHoras(5), false);
        ActividadUtils.leerPropiedadesDesdeArchivo(tcx, conRuta);
        assertFalse(conRuta.isSinMapa());
        assertEquals(110, conRuta.getDuracion());
        assertEquals(250, conRuta.getCalorias());
        assertEquals(135.5, conRuta.getMediaCorazon(), 0.01);
        // 11 steps of 0.0003 degrees of latitude, about 33.4 m each
        assertEquals(367, conRuta.getDistancia(), 1);

        // The GPX made from the same TCX gives the same duration and distance; its calories and
        // heart rate are not checked.
        File gpx = Datos.archivo("a", "a.gpx");
        new TcxAGpx().generateGpx(tcx, gpx);
        Actividad desdeGpx = actividad(cuenta, "g", 0, Datos.haceHoras(5), false);
        ActividadUtils.leerPropiedadesDesdeArchivo(gpx, desdeGpx);
        assertFalse(desdeGpx.isSinMapa());
        assertEquals(110, desdeGpx.getDuracion());
        assertEquals(367, desdeGpx.getDistancia(), 1);

        Actividad sinRuta = actividad(cuenta, "s", 0, Datos.haceHoras(5), false);
        // A TCX with no route is marked as having no map, and its duration of 1800 and distance of
        // 5000 still reach the Actividad.
        ActividadUtils.leerPropiedadesDesdeArchivo(Datos.tcxSinRuta("a", "s.tcx", Datos.haceHoras(5)), sinRuta);
        assertTrue(sinRuta.isSinMapa());
        assertEquals(1800, sinRuta.getDuracion());
        assertEquals(5000, sinRuta.getDistancia(), 0.01);
    }
}
