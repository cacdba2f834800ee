package com.valtaria.utils;

import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.GpxToTcx;
import com.valtaria.trackers.conversores.TcxAOtroGenerico;

import java.io.File;
import java.util.ArrayList;

public final class ActividadUtils {

    /**
     * Two activities of different accounts are the same one when they are of the same sport and
     * start within two minutes of each other.
     */
    private static final long MARGEN_INICIO = 2 * 60 * 1000;

    private ActividadUtils() {
    }

    /**
     * @return a synchronised activity of the list, of another account, that is the same one as
     * actividad, or null
     */
    public static Actividad buscarActividadSemejanteSync(ArrayList<Actividad> actividades, Actividad actividad) {
        for (Actividad otra : actividades) {
            if (otra.isSincronizada() && semejantes(otra, actividad))
                return otra;
        }
        return null;
    }

    /**
     * @return whether the account holds the same activity, not yet synchronised
     */
    public static boolean buscarActividadSemejanteNoSincronizadaSync(Tracker cuenta, Actividad actividad) {
        for (Actividad otra : cuenta.getActividades()) {
            if (!otra.isSincronizada() && semejantes(otra, actividad))
                return true;
        }
        return false;
    }

    private static boolean semejantes(Actividad una, Actividad otra) {
        return !una.getCuenta().equals(otra.getCuenta()) && una.getDeporte() == otra.getDeporte()
                && Math.abs(una.getFechaInicio().getTimeInMillis() - otra.getFechaInicio().getTimeInMillis()) <= MARGEN_INICIO;
    }

    /**
     * Takes from a downloaded TCX or GPX file the figures it has (distance, duration, calories,
     * heart rate) and whether it has a map.
     */
    public static void leerPropiedadesDesdeArchivo(File archivo, Actividad actividad) throws Exception {
        if (archivo.getName().toLowerCase().endsWith(".gpx")) {
            File tcx = new File(archivo.getParent(), "propiedades.tcx");
            new GpxToTcx().generateTcx(archivo, tcx, actividad.getCalorias());
            new Lector().leer(tcx, actividad);
            tcx.delete();
        } else {
            new Lector().leer(archivo, actividad);
        }
    }

    private static class Lector extends TcxAOtroGenerico {
        void leer(File tcx, Actividad actividad) throws Exception {
            generarArrays(tcx);
            actividad.setSinMapa(latitudes.size() <= 2);
            if (distanciaTotal > 0)
                actividad.setDistancia(distanciaTotal);
            if (duracionTotal > 0)
                actividad.setDuracion((int) Math.round(duracionTotal));
            if (caloriasTotal > 0)
                actividad.setCalorias((int) Math.round(caloriasTotal));
            if (mediaCorazonTotal > 0)
                actividad.setMediaCorazon(mediaCorazonTotal);
            if (maximaCorazonTotal > 0)
                actividad.setMaximaCorazon(maximaCorazonTotal);
        }
    }
}
