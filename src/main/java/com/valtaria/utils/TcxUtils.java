/*
 * Writes an activity's file from a GeneradorTcx. crearArchivoSinGPS fills a generator with only
 * the activity's totals and hands it to escribirArchivoActividad. That method writes TCX directly
 * or, for a GPX activity, writes a TCX first and converts it.
 */
package com.valtaria.utils;

import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.conversores.GeneradorTcx;
import com.valtaria.trackers.conversores.TcxAGpx;

import java.io.File;

public final class TcxUtils {

    private TcxUtils() {
    }

    /**
     * Writes the activity's file with its totals only, for when the track can't be had.
     */
    public static void crearArchivoSinGPS(Actividad actividad) throws Exception {
        GeneradorTcx generador = new GeneradorTcx();
        generador.startTime = actividad.getFechaInicio();
        // Moving time is preferred, and the total duration is used only when the activity has
        // none.
        generador.duration = (double) (actividad.getTiempoEnMovimiento() != null ? actividad.getTiempoEnMovimiento() : actividad.getDuracion());
        generador.distance = actividad.getDistancia();
        generador.calories = (double) actividad.getCalorias();
        generador.avgHeartRate = actividad.getMediaCorazon();
        generador.maxHeartRate = actividad.getMaximaCorazon();
        escribirArchivoActividad(generador, actividad);
    }

    /**
     * Writes what the generator holds as the activity's file, TCX or GPX.
     */
    public static void escribirArchivoActividad(GeneradorTcx generador, Actividad actividad) throws Exception {
        File archivo = actividad.getArchivoActividad();
        if ("gpx".equals(actividad.getTipoArchivo())) {
            // The intermediate TCX sits in the same folder as the target file and is deleted once
            // converted.
            File tcx = new File(archivo.getParent(), "aux.tcx");
            generador.generateTcx(tcx);
            new TcxAGpx().generateGpx(tcx, archivo);
            tcx.delete();
        } else {
            // Any file type other than "gpx", null included, gets the TCX written straight to the
            // activity's file.
            generador.generateTcx(archivo);
        }
    }
}
