/*
 * Checks the TCX and GPX converters. GeneradorTcx writes a TCX from arrays of samples, and Puntos
 * reads one back through the steps of TcxAOtroGenerico. The first test takes a generated TCX
 * through TcxAGpx and back through GpxToTcx, and expects each point's time, position, elevation
 * and heart rate unchanged, along with the calories given to GpxToTcx. The second writes only
 * totals and expects no points, but the same duration, distance and start.
 */
package com.valtaria.trackers.conversores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtaria.Datos;
import com.valtaria.Entorno;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ConversoresTest {

    @Before
    public void setUp() throws Exception {
        Entorno.iniciar();
    }

    /**
     * The points of a TCX file, as the converters read it.
     */
    private static class Puntos extends TcxAOtroGenerico {
        /**
         * Calls generarArrays before calcularVelocidades and calcularDesniveles, and the tests
         * read the lists and totals only once all three have run.
         */
        Puntos(File tcx) throws Exception {
            generarArrays(tcx);
            calcularVelocidades();
            calcularDesniveles();
        }
    }

    @Test
    public void unTcxDeSeriesPasaAGpxYVuelveConLosMismosPuntos() throws Exception {
        long inicio = Datos.haceHoras(3);
        GeneradorTcx generador = new GeneradorTcx();
        generador.startTime = Calendar.getInstance();
        generador.startTime.setTimeInMillis(inicio);
        // Position and altitude every 10 s; heart rate on its own times, some shared
        generador.tiemposLatitudes = generador.tiemposLongitudes = generador.tiemposAltitudes = new double[]{inicio, inicio + 10_000, inicio + 20_000, inicio + 30_000};
        generador.latitudes = new double[]{40.0, 40.001, 40.002, 40.003};
        generador.longitudes = new double[]{-3.0, -3.0, -3.0, -3.0};
        generador.altitudes = new double[]{600, 610, 605, 620};
        // Heart-rate times of 0, 5, 10, 20 and 30 s merge with the position times of 0, 10, 20 and
        // 30 s into five distinct times. Only the one at 5 s lacks a position.
        generador.tiemposHeartRates = new double[]{inicio, inicio + 5_000, inicio + 10_000, inicio + 20_000, inicio + 30_000};
        generador.heartRates = new double[]{120, 125, 130, 135, 140};
        generador.calories = 95.0;
        File tcx = Datos.archivo("c", "origen.tcx");
        tcx.getParentFile().mkdirs();
        generador.generateTcx(tcx);

        Puntos origen = new Puntos(tcx);
        // One trackpoint per distinct time; the one without position takes the previous one
        assertEquals(5, origen.tiempos.size());
        assertEquals(inicio + 5_000, origen.tiempos.get(1).getTimeInMillis());
        assertEquals(40.0, origen.latitudes.get(1), 1e-9);
        assertEquals(125, origen.corazones.get(1), 1e-9);
        // Counted in seconds from the first to the last time: 30 − 0 = 30.
        assertEquals(30, origen.duracionTotal, 1e-9);
        // Distances measured along the track, about 111 m per 0.001 degrees of latitude
        assertEquals(333.6, origen.distanciaTotal, 0.5);
        // Altitudes 600, 610, 605 and 620 climb 10 + 15 = 25 and drop 5.
        assertEquals(25, origen.ascenso, 1e-9);
        assertEquals(5, origen.descenso, 1e-9);

        File gpx = Datos.archivo("c", "ruta.gpx");
        new TcxAGpx().generateGpx(tcx, gpx);
        File vuelta = Datos.archivo("c", "vuelta.tcx");
        // The 95 given here is what the rebuilt TCX reports as calories, the same as the source's
        // 95.0.
        new GpxToTcx().generateTcx(gpx, vuelta, 95);
        Puntos regreso = new Puntos(vuelta);
        assertEquals(origen.tiempos.size(), regreso.tiempos.size());
        for (int i = 0; i < origen.tiempos.size(); i++) {
            assertEquals(origen.tiempos.get(i).getTimeInMillis(), regreso.tiempos.get(i).getTimeInMillis());
            assertEquals(origen.latitudes.get(i), regreso.latitudes.get(i), 1e-9);
            assertEquals(origen.longitudes.get(i), regreso.longitudes.get(i), 1e-9);
            assertEquals(origen.elevaciones.get(i), regreso.elevaciones.get(i), 1e-9);
            assertEquals(origen.corazones.get(i), regreso.corazones.get(i), 1e-9);
        }
        assertEquals(95, regreso.caloriasTotal, 1e-9);
    }

    @Test
    public void sinSeriesElTcxLlevaSoloLosTotales() throws Exception {
        GeneradorTcx generador = new GeneradorTcx();
        generador.startTime = Calendar.getInstance();
        // No position or heart-rate arrays are set and the speed arrays are empty, so only a
        // duration of 1200 and a distance of 4000 go into the file.
        generador.duration = 1200.0;
        generador.distance = 4000.0;
        generador.tiemposSpeeds = new double[0];
        generador.speeds = new double[0];
        File tcx = Datos.archivo("c", "totales.tcx");
        tcx.getParentFile().mkdirs();
        generador.generateTcx(tcx);
        Puntos puntos = new Puntos(tcx);
        assertTrue(puntos.tiempos.isEmpty());
        assertEquals(1200, puntos.duracionTotal, 1e-9);
        assertEquals(4000, puntos.distanciaTotal, 1e-9);
        // Even without points, the start date read from the file equals generador.startTime.
        assertEquals(generador.startTime.getTimeInMillis(), puntos.fechaInicio.getTimeInMillis());
    }
}
