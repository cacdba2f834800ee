/*
 * Builds the JSON of an activity upload from a TCX and the activity's own data. generarArrays
 * reads the file, and calcularVelocidades derives speeds from distances where the file has none.
 * Totals then come from the activity when it has them and from the file otherwise. Each present
 * per-point list becomes one metric whose samples carry the trackpoint's epoch time. The JSON is
 * written to the given file.
 */
package com.valtaria.trackers.conversores;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valtaria.trackers.commons.Actividad;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

/**
 * TCX to the JSON of a Nike upload, in the form Nike lists an activity: summaries, and metrics of
 * samples (distance as increments in km, speed in km/h). clientId keys the answer; the attempt is
 * sent too, so a retry is a new upload.
 */
public class TcxANike extends TcxAOtroGenerico {

    public void generarArchivoNike(File tcx, File json, Actividad actividad, String clientId, int reintento, Context contexto) throws Exception {
        generarArrays(tcx);
        // Speeds must be derived before the metrics are built, or a file with distances but no
        // speeds would send no speed metric.
        calcularVelocidades();
        long inicio = actividad.getFechaInicio().getTimeInMillis();
        // Moving time is preferred over total duration, in seconds turned into milliseconds:
        // 1800.4 s gives 1800400 ms.
        long duracion = Math.round((actividad.getTiempoEnMovimiento() != null ? actividad.getTiempoEnMovimiento() : actividad.getDuracion()) * 1000d);
        double distancia = actividad.getDistancia() > 0 ? actividad.getDistancia() : distanciaTotal;

        JsonObject nike = new JsonObject();
        nike.addProperty("client_id", clientId);
        nike.addProperty("upload_attempt", reintento);
        nike.addProperty("type", "run");
        nike.addProperty("start_epoch_ms", inicio);
        // The end uses the full duration, not the moving time, so the active time can be shorter
        // than the span.
        nike.addProperty("end_epoch_ms", inicio + Math.round(actividad.getDuracion() * 1000d));
        nike.addProperty("active_duration_ms", duracion);
        JsonObject tags = new JsonObject();
        tags.addProperty("com.nike.name", actividad.getTitulo());
        tags.addProperty("notes", actividad.getDescripcion());
        nike.add("tags", tags);

        JsonArray summaries = new JsonArray();
        summaries.add(resumen("distance", distancia / 1000));
        // A value of zero or below from the activity counts as unknown and falls back to the
        // file's lap totals.
        summaries.add(resumen("calories", actividad.getCalorias() > 0 ? actividad.getCalorias() : caloriasTotal));
        if (actividad.getMediaCorazon() > 0 || mediaCorazonTotal > 0)
            summaries.add(resumen("heart_rate", actividad.getMediaCorazon() > 0 ? actividad.getMediaCorazon() : mediaCorazonTotal));
        // Average speed in km/h: 5000 m over 1800000 ms is 5 km / 0.5 h, giving 10. With zero time
        // the summary is left out.
        if (duracion > 0)
            summaries.add(resumen("speed", distancia / 1000 / (duracion / 3600000d)));
        nike.add("summaries", summaries);

        JsonArray metrics = new JsonArray();
        anadirMetrica(metrics, "latitude", "DEG", latitudes, 1, false);
        anadirMetrica(metrics, "longitude", "DEG", longitudes, 1, false);
        anadirMetrica(metrics, "elevation", "M", elevaciones, 1, false);
        anadirMetrica(metrics, "speed", "KMH", velocidades, 3.6, false);
        // Distances are cumulative metres, sent as changes in kilometres from one point to the
        // next.
        anadirMetrica(metrics, "distance", "KM", distancias, 0.001, true);
        anadirMetrica(metrics, "heart_rate", "BPM", corazones, 1, false);
        anadirMetrica(metrics, "cadence", "SPM", cadencias, 1, false);
        nike.add("metrics", metrics);

        try (Writer w = new FileWriter(json, false)) {
            w.write(nike.toString());
        }
    }

    private static JsonObject resumen(String metrica, double valor) {
        JsonObject resumen = new JsonObject();
        resumen.addProperty("metric", metrica);
        resumen.addProperty("summary", "total");
        resumen.addProperty("value", valor);
        return resumen;
    }

    /**
     * One sample per trackpoint, scaled; with incrementos, each sample is the change from the
     * previous one.
     */
    private void anadirMetrica(JsonArray metrics, String tipo, String unidad, java.util.List<Double> serie, double escala, boolean incrementos) {
        // Two entries or fewer mean the file has no such data, and the metric is left out.
        if (serie.size() <= 2)
            return;
        JsonArray values = new JsonArray();
        double anterior = 0;
        for (int i = 0; i < serie.size(); i++) {
            JsonObject value = new JsonObject();
            value.addProperty("start_epoch_ms", tiempos.get(i).getTimeInMillis());
            // anterior starts at 0, so the first increment is the first value itself; distances 0,
            // 120 and 250 m send 0, 0.12 and 0.13 km.
            value.addProperty("value", (serie.get(i) - (incrementos ? anterior : 0)) * escala);
            anterior = serie.get(i);
            values.add(value);
        }
        JsonObject metrica = new JsonObject();
        metrica.addProperty("type", tipo);
        metrica.addProperty("unit", unidad);
        metrica.add("values", values);
        metrics.add(metrica);
    }
}
