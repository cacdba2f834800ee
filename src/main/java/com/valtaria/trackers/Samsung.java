/*
 * Works through the Samsung Health data store reached via PermisosSamsung, which is created on
 * first use when none was set. Listing turns each stored exercise into an activity keyed by its
 * uuid, with its figures and a no-map flag. Downloading finds that exercise again and writes a TCX
 * from its tracks. Uploading reads the activity's TCX, converting a GPX first, into a new exercise
 * with a random uuid. Weights are read as the newest entry and written as new entries, converting
 * kilograms to and from grams, and sports pass both ways through numeric type strings.
 */
package com.valtaria.trackers;

import com.samsung.android.sdk.healthdata.Exercise;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.Weight;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.GeneradorTcx;
import com.valtaria.trackers.conversores.GpxToTcx;
import com.valtaria.trackers.conversores.TcxAOtroGenerico;
import com.valtaria.trackers.permisos.PermisosSamsung;
import com.valtaria.utils.TcxUtils;
import com.valtaria.utils.TrackerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Samsung Health on the phone: its exercises and weights, read and written once the user allowed
 * it (PermisosSamsung).
 */
public class Samsung extends Tracker {

    /**
     * Either set from outside or created lazily by getStore; every store call goes through it.
     */
    private PermisosSamsung permisosSamsung;

    public void setPermisosSamsung(PermisosSamsung permisosSamsung) {
        this.permisosSamsung = permisosSamsung;
    }

    private HealthDataStore getStore() {
        if (permisosSamsung == null)
            permisosSamsung = new PermisosSamsung(contexto);
        return permisosSamsung.getStore();
    }

    @Override
    public void iniciarSesion() throws Exception {
        // Without permission no store call is attempted. The error is set without throwing, so
        // iniciarSesionSync keeps it.
        if (!getStore().hasPermission()) {
            error = ErrorTracker.ERROR_SIN_AUTORIZACION;
            return;
        }
        if (escenario == 1)
            actividades = obtenerActividades(Integer.MAX_VALUE, "tcx");
    }

    @Override
    public void cerrarSesion() {
    }

    @Override
    public ArrayList<Actividad> obtenerActividades(int numero, String tipoArchivo) throws Exception {
        ArrayList<Actividad> lista = new ArrayList<>();
        for (Exercise exercise : getStore().readExercises()) {
            Calendar inicio = Calendar.getInstance();
            inicio.setTimeInMillis(exercise.startTime);
            // An exercise with two or fewer latitude points counts as having no map. This matches
            // LectorEjercicio, which stores no track below three points.
            Actividad actividad = new Actividad(-1, this, exercise.uuid, getDeporte(exercise.exerciseType + ""), inicio, null,
                    false, exercise.latitudes == null || exercise.latitudes.length <= 2, tipoArchivo, exercise.title, exercise.comment);
            // The store keeps duration in milliseconds; integer division truncates, so 90500 ms
            // gives 90 s.
            actividad.setDuracion((int) (exercise.duration / 1000));
            actividad.setDistancia(exercise.distance);
            actividad.setCalorias((int) Math.round(exercise.calorie));
            actividad.setMediaCorazon(exercise.meanHeartRate);
            actividad.setMaximaCorazon(exercise.maxHeartRate);
            lista.add(actividad);
        }
        // Actividad sorts by start ascending, so reversing gives newest first.
        Collections.sort(lista);
        Collections.reverse(lista);
        return lista;
    }

    @Override
    public void bajarActividad(Actividad actividad) throws Exception {
        Exercise exercise = null;
        // Scans every exercise; if several share the uuid, the last one read wins.
        for (Exercise e : getStore().readExercises()) {
            if (e.uuid.equals(actividad.getIdTracker()))
                exercise = e;
        }
        if (exercise == null)
            throw new IllegalStateException("No existe el ejercicio " + actividad.getIdTracker());
        GeneradorTcx generador = new GeneradorTcx();
        generador.startTime = actividad.getFechaInicio();
        // Kept as fractional seconds here, so 90500 ms gives 90.5.
        generador.duration = exercise.duration / 1000d;
        generador.distance = exercise.distance;
        generador.calories = exercise.calorie;
        generador.avgHeartRate = exercise.meanHeartRate;
        generador.maxHeartRate = exercise.maxHeartRate;
        // The store keeps one time array for all location samples, so latitude, longitude and
        // altitude share it.
        generador.tiemposLatitudes = generador.tiemposLongitudes = generador.tiemposAltitudes = exercise.locationTimes;
        generador.latitudes = exercise.latitudes;
        generador.longitudes = exercise.longitudes;
        generador.altitudes = exercise.altitudes;
        generador.tiemposHeartRates = exercise.heartRateTimes;
        generador.heartRates = exercise.heartRates;
        TcxUtils.escribirArchivoActividad(generador, actividad);
    }

    /**
     * An exercise that starts at the same time is already on the phone.
     */
    @Override
    public Actividad subirActividad(Actividad actividad) throws Exception {
        for (Exercise e : getStore().readExercises()) {
            // Only an exact millisecond match of the start counts as a duplicate; a start one
            // millisecond off is inserted again.
            if (e.startTime == actividad.getFechaInicio().getTimeInMillis()) {
                error = ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA;
                return null;
            }
        }
        File archivo = actividad.getArchivoActividad();
        if (archivo.getName().toLowerCase().endsWith(".gpx")) {
            // The converted file goes next to the activity file under a fixed name, and each GPX
            // upload replaces it.
            File tcx = new File(archivo.getParent(), "aux.tcx");
            new GpxToTcx().generateTcx(archivo, tcx, actividad.getCalorias());
            archivo = tcx;
        }
        Exercise exercise = new LectorEjercicio().leer(archivo, actividad);
        // Every value getDeporteInverso returns is a numeric string, so parseInt succeeds here.
        exercise.exerciseType = Integer.parseInt(getDeporteInverso(actividad.getDeporte()));
        getStore().insertExercise(exercise);

        // The copy is keyed by the new exercise's uuid and typed "tcx", whatever the source file
        // was.
        Actividad subida = new Actividad(-1, this, exercise.uuid, actividad.getDeporte(), actividad.getFechaInicio(), actividad.getTimeZone(),
                true, actividad.isSinMapa(), "tcx", actividad.getTitulo(), actividad.getDescripcion());
        subida.setCalorias(actividad.getCalorias());
        subida.setDuracion(actividad.getDuracion());
        subida.setDistancia(actividad.getDistancia());
        subida.setMediaCorazon(actividad.getMediaCorazon());
        subida.setMaximaCorazon(actividad.getMaximaCorazon());
        subida.setPrivada(actividad.isPrivada());
        return subida;
    }

    /**
     * The newest weight.
     */
    @Override
    public Peso obtenerPeso() throws Exception {
        Weight ultimo = null;
        for (Weight weight : getStore().readWeights()) {
            // Only a strictly newer weight replaces the current one, so among equal times the
            // first one read is kept.
            if (ultimo == null || weight.time > ultimo.time)
                ultimo = weight;
        }
        if (ultimo == null)
            return null;
        Calendar fecha = Calendar.getInstance();
        fecha.setTimeInMillis(ultimo.time);
        // Converts kilograms to rounded grams: 72.35 kg gives 72350. The field is set as well, so
        // getPeso returns the same value.
        peso = new Peso((int) Math.round(ultimo.weight * 1000), fecha);
        if (ultimo.bodyFat != null) {
            peso.setGrasaPorcentaje(ultimo.bodyFat);
            // Fat grams come from the percentage: 72350 g at 20.0 gives 14470.
            peso.setGrasaGramos((int) Math.round(peso.getGramos() * ultimo.bodyFat / 100));
        }
        return peso;
    }

    @Override
    public void guardarPeso(Peso peso) throws Exception {
        // Converts grams back to kilograms, so 72350 gives 72.35; the fat percentage is passed as
        // it is and may be null.
        getStore().insertWeight(new Weight(peso.getFecha().getTimeInMillis(), peso.getGramos() / 1000d, peso.getGrasaPorcentaje()));
    }

    /**
     * Samsung Health's exercise types: 1001 walking, 1002 running, 11007 cycling, 14001 swimming,
     * 0 other.
     */
    @Override
    public int getDeporte(String tipo) {
        // Maps each listed type to one sport code: 1001 to 18, 1002 to 0, 11007 to 2 and 14001 to
        // 20. Any other type, 0 included, maps to 22.
        switch (tipo) {
            case "1001":
                return 18;
            case "1002":
                return 0;
            case "11007":
                return 2;
            case "14001":
                return 20;
            default:
                return 22;
        }
    }

    @Override
    public String getDeporteInverso(int deporte) {
        // Sports 1, 2, 3 and 73 all write 11007 and read back as 2. Any code not listed here, such
        // as 21, 52 or 22, writes "0".
        switch (deporte) {
            case 18:
                return "1001";
            case 0:
                return "1002";
            case 1:
            case 2:
            case 3:
            case 73:
                return "11007";
            case 20:
                return "14001";
            default:
                return "0";
        }
    }

    /**
     * Reads an uploaded TCX file into an exercise.
     */
    private static class LectorEjercicio extends TcxAOtroGenerico {
        Exercise leer(File tcx, Actividad actividad) throws Exception {
            generarArrays(tcx);
            Exercise exercise = new Exercise();
            exercise.uuid = UUID.randomUUID().toString();
            exercise.startTime = actividad.getFechaInicio().getTimeInMillis();
            // A total read from the file is used when it is positive, otherwise the activity's own
            // value. With no duration in the file and an activity of 1800 s, this gives 1800000
            // ms.
            exercise.duration = Math.round((duracionTotal > 0 ? duracionTotal : actividad.getDuracion()) * 1000);
            exercise.distance = distanciaTotal > 0 ? distanciaTotal : actividad.getDistancia();
            exercise.calorie = caloriasTotal > 0 ? caloriasTotal : actividad.getCalorias();
            exercise.meanHeartRate = mediaCorazonTotal;
            exercise.maxHeartRate = maximaCorazonTotal;
            exercise.title = actividad.getTitulo();
            exercise.comment = actividad.getDescripcion();
            // Stores each point's time as epoch milliseconds in a double, the form the track
            // arrays take.
            List<Double> tiemposPuntos = new ArrayList<>();
            for (Calendar tiempo : tiempos)
                tiemposPuntos.add((double) tiempo.getTimeInMillis());
            // A track of two or fewer points is left out, so the exercise reads back as having no
            // map.
            if (latitudes.size() > 2) {
                exercise.locationTimes = TrackerUtils.listToArray(tiemposPuntos);
                exercise.latitudes = TrackerUtils.listToArray(latitudes);
                exercise.longitudes = TrackerUtils.listToArray(longitudes);
                // Altitude is kept only when there are three or more elevations; otherwise it is
                // null.
                exercise.altitudes = elevaciones.size() > 2 ? TrackerUtils.listToArray(elevaciones) : null;
            }
            if (corazones.size() > 2) {
                // Heart rates are paired with the same point times as the location track.
                exercise.heartRateTimes = TrackerUtils.listToArray(tiemposPuntos);
                exercise.heartRates = TrackerUtils.listToArray(corazones);
            }
            return exercise;
        }
    }
}
