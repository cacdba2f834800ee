/*
 * Turns a TCX file and the stored activity into the activity Runkeeper expects. generarArrays
 * fills the inherited per-point lists and totals, and everything after it reads them. For each
 * total, the activity's own figure is used when positive, and the TCX total otherwise. Path and
 * heart-rate times are measured in ms from the activity's start.
 */
package com.valtaria.trackers.conversores;

import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.models.ModelsRunkeeper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.UUID;

/**
 * TCX to the activity that Runkeeper's app pushes: its totals, and a path whose points are [ms from
 * the start, point type, latitude, longitude, altitude, 0, metres from the previous point], with
 * the heart rate apart.
 */
public class TcxARunkeeper extends TcxAOtroGenerico {

    public ModelsRunkeeper.ActivityFull generarArchivoRunkeeper(File tcx, Actividad actividad, String activityType, String autoShare,
                                                              String autoShareMap) throws Exception {
        // Must run first: it fills latitudes, tiempos, distancias, elevaciones, corazones and the
        // totals used below.
        generarArrays(tcx);
        long inicio = actividad.getFechaInicio().getTimeInMillis();
        ModelsRunkeeper.ActivityFull activity = new ModelsRunkeeper.ActivityFull();
        activity.tripUuid = UUID.randomUUID().toString();
        activity.activityType = activityType;
        activity.share = actividad.isPrivada() ? "0" : autoShare;
        activity.shareMap = autoShareMap;
        activity.startTime = inicio;
        activity.startTimeMs = inicio;
        // Whole hours, since the integer division drops the rest; an offset of 19800000 ms gives
        // 5.
        activity.utcOffset = TimeZone.getDefault().getOffset(inicio) / 3600000;
        activity.nickname = actividad.getTitulo();
        activity.notes = actividad.getDescripcion();

        activity.activityStats = new ModelsRunkeeper.ActivityStats();
        activity.activityStats.distance = actividad.getDistancia() > 0 ? actividad.getDistancia() : distanciaTotal;
        activity.activityStats.calories = (double) (actividad.getCalorias() > 0 ? actividad.getCalorias() : Math.round(caloriasTotal));
        double media = actividad.getMediaCorazon() > 0 ? actividad.getMediaCorazon() : mediaCorazonTotal;
        // Null rather than 0 when neither the activity nor the file has a heart rate.
        activity.activityStats.averageHeartrate = media > 0 ? media : null;
        // Seconds to ms: 1800.4 s gives 1800400.
        activity.activityStats.elapsedTimeMs = Math.round((actividad.getDuracion() > 0 ? actividad.getDuracion() : duracionTotal) * 1000);

        activity.path = new ArrayList<>();
        for (int i = 0; i < latitudes.size(); i++) {
            // The file's distances are cumulative, so the step is this one minus the previous one:
            // 120 then 150 gives 30. The first point gets 0, and every step is 0 when there are
            // two or fewer distances.
            double delta = distancias.size() > 2 ? distancias.get(i) - (i == 0 ? 0 : distancias.get(i - 1)) : 0;
            // Point type 0 marks the first point and 1 every later one. Altitude falls back to 0
            // under the same two-value rule as distance.
            activity.path.add(Arrays.asList(tiempos.get(i).getTimeInMillis() - inicio, i == 0 ? 0 : 1, latitudes.get(i), longitudes.get(i),
                    elevaciones.size() > 2 ? elevaciones.get(i) : 0d, 0, delta));
        }
        activity.heartRate = new ArrayList<>();
        for (int i = 0; i < corazones.size(); i++) {
            ModelsRunkeeper.HR hr = new ModelsRunkeeper.HR();
            hr.hr = corazones.get(i);
            // Uses tiempos at the same index, so heart rates are read as parallel to the
            // timestamps.
            hr.t = tiempos.get(i).getTimeInMillis() - inicio;
            activity.heartRate.add(hr);
        }
        activity.controlEvents = new ArrayList<>();
        activity.controlEvents.add(evento(activity.tripUuid, 0, 0));
        // The end event sits at the elapsed time computed above, so the two events span the whole
        // activity.
        activity.controlEvents.add(evento(activity.tripUuid, 1, activity.activityStats.elapsedTimeMs));

        // With no path points, the activity is sent as a manual one.
        boolean conPuntos = !activity.path.isEmpty();
        activity.isManual = !conPuntos;
        activity.hasPoints = String.valueOf(conPuntos);
        activity.debugInfo = new ModelsRunkeeper.DebugInfo();
        activity.debugInfo.tripPointCount = activity.path.size();
        activity.debugInfo.dbPointCount = activity.path.size();
        return activity;
    }

    /**
     * Event 0 starts the trip and 1 ends it, t ms from the start.
     */
    private static ModelsRunkeeper.ControlEvent evento(String tripUuid, int e, long t) {
        ModelsRunkeeper.ControlEvent evento = new ModelsRunkeeper.ControlEvent();
        evento.e = e;
        evento.tripUuid = tripUuid;
        evento.a = false;
        evento.t = t;
        return evento;
    }
}
