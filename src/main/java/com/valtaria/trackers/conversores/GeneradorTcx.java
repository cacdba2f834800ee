/*
 * Builds a TCX activity with one lap from time-stamped series set on the public fields, then
 * writes it in one pass. generateTcx merges the times of every series into one sorted set. That
 * set gives the lap's start and its fallback duration, and it drives escribirTrack. escribirTrack
 * looks up each series at every time with valor and writes only the values found there. The fields
 * must be set before generateTcx is called, and each times array must be ascending and match its
 * values array index for index.
 */
package com.valtaria.trackers.conversores;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Writes a TCX file from series that each keep their own times (epoch milliseconds). The track has
 * one trackpoint per distinct time of any series, with the values that have a sample at that time.
 * Any series or total may be null; with no series the file holds the lap's totals alone.
 */
public class GeneradorTcx {

    /**
     * When null, generateTcx uses the earliest sample time, or the current time if there are no
     * series at all.
     */
    public Calendar startTime;
    /**
     * Seconds.
     */
    public Double duration;
    /**
     * Metres.
     */
    public Double distance;
    public Double calories;
    public Double avgHeartRate;
    public Double maxHeartRate;
    /**
     * Metres per second.
     */
    public Double maxSpeed;

    /**
     * Each pair is a times array and a values array matched by index; a null array in either half
     * makes the series absent.
     */
    public double[] tiemposLongitudes, longitudes;
    public double[] tiemposLatitudes, latitudes;
    public double[] tiemposAltitudes, altitudes;
    public double[] tiemposSpeeds, speeds;
    /**
     * Accumulated metres. Without them, and with positions, they are measured along the track.
     */
    public double[] tiemposDistances, distances;
    public double[] tiemposHeartRates, heartRates;
    public double[] tiemposCadences, cadences;
    public double[] tiemposPowers, powers;

    public void generateTcx(File archivo) throws Exception {
        // UTC with milliseconds and a literal Z, so an instant at 1.5 s past the epoch prints as
        // 1970-01-01T00:00:01.500Z.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A sorted set merges the series: a time shared by several series gives one trackpoint,
        // and times print in ascending order even when series interleave.
        TreeSet<Double> tiempos = new TreeSet<>();
        for (double[] serie : new double[][]{tiemposLongitudes, tiemposLatitudes, tiemposAltitudes, tiemposSpeeds,
                tiemposDistances, tiemposHeartRates, tiemposCadences, tiemposPowers}) {
            if (serie != null)
                for (double t : serie)
                    tiempos.add(t);
        }
        // The start must be fixed before writing because both Id and Lap StartTime use it.
        Calendar inicio = startTime;
        if (inicio == null) {
            inicio = Calendar.getInstance();
            if (!tiempos.isEmpty())
                inicio.setTimeInMillis(tiempos.first().longValue());
        }
        String fechaInicio = formato.format(inicio.getTime());

        // The file is overwritten, not appended to.
        try (Writer w = new FileWriter(archivo, false)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\" "
                    + "xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">\n");
            w.write("  <Activities>\n    <Activity Sport=\"Other\">\n");
            w.write("      <Id>" + fechaInicio + "</Id>\n");
            w.write("      <Lap StartTime=\"" + fechaInicio + "\">\n");
            // Without a duration the lap spans the first to the last sample time: samples at 1000
            // and 61000 ms give 60 s, and one sample or none gives 0.
            double segundos = duration != null ? duration
                    : tiempos.size() > 1 ? (tiempos.last() - tiempos.first()) / 1000 : 0;
            w.write("        <TotalTimeSeconds>" + numero(segundos) + "</TotalTimeSeconds>\n");
            if (distance != null)
                w.write("        <DistanceMeters>" + numero(distance) + "</DistanceMeters>\n");
            if (maxSpeed != null)
                w.write("        <MaximumSpeed>" + numero(maxSpeed) + "</MaximumSpeed>\n");
            // Calories are always written, rounded to a whole number, and as 0 when unknown.
            w.write("        <Calories>" + (calories == null ? 0 : Math.round(calories)) + "</Calories>\n");
            // A heart rate of zero or below counts as unknown and the element is left out.
            if (avgHeartRate != null && avgHeartRate > 0)
                w.write("        <AverageHeartRateBpm><Value>" + Math.round(avgHeartRate) + "</Value></AverageHeartRateBpm>\n");
            if (maxHeartRate != null && maxHeartRate > 0)
                w.write("        <MaximumHeartRateBpm><Value>" + Math.round(maxHeartRate) + "</Value></MaximumHeartRateBpm>\n");
            w.write("        <Intensity>Active</Intensity>\n        <TriggerMethod>Manual</TriggerMethod>\n");
            // An empty Track is not written, so a lap without series holds its totals alone.
            if (!tiempos.isEmpty()) {
                w.write("        <Track>\n");
                escribirTrack(w, formato, tiempos);
                w.write("        </Track>\n");
            }
            w.write("      </Lap>\n    </Activity>\n  </Activities>\n</TrainingCenterDatabase>\n");
        }
    }

    private void escribirTrack(Writer w, SimpleDateFormat formato, TreeSet<Double> tiempos) throws Exception {
        // Distances are measured only when none are given and both coordinate arrays exist.
        boolean medirDistancias = (distances == null || distances.length == 0) && latitudes != null && longitudes != null;
        double distanciaMedida = 0;
        Double latitudAnterior = null, longitudAnterior = null;
        for (double t : tiempos) {
            Double latitud = valor(tiemposLatitudes, latitudes, t);
            Double longitud = valor(tiemposLongitudes, longitudes, t);
            Double altitud = valor(tiemposAltitudes, altitudes, t);
            Double distancia = valor(tiemposDistances, distances, t);
            Double pulso = valor(tiemposHeartRates, heartRates, t);
            Double cadencia = valor(tiemposCadences, cadences, t);
            Double velocidad = valor(tiemposSpeeds, speeds, t);
            Double potencia = valor(tiemposPowers, powers, t);
            boolean posicion = latitud != null && longitud != null;
            // The measured total accumulates from the first positioned point, which gets 0; points
            // 100 m and then 50 m apart get 0, 100 and 150. Points without a position get no
            // distance.
            if (posicion && medirDistancias) {
                if (latitudAnterior != null)
                    distanciaMedida += TcxAOtroGenerico.distanciaEntre(latitudAnterior, longitudAnterior, latitud, longitud);
                latitudAnterior = latitud;
                longitudAnterior = longitud;
                distancia = distanciaMedida;
            }

            Calendar tiempo = Calendar.getInstance();
            // The time is cut to whole milliseconds.
            tiempo.setTimeInMillis((long) t);
            w.write("          <Trackpoint>\n            <Time>" + formato.format(tiempo.getTime()) + "</Time>\n");
            // Coordinates are written in full precision through Double's string form, not with
            // numero's three decimals.
            if (posicion)
                w.write("            <Position><LatitudeDegrees>" + latitud + "</LatitudeDegrees><LongitudeDegrees>"
                        + longitud + "</LongitudeDegrees></Position>\n");
            if (altitud != null)
                w.write("            <AltitudeMeters>" + numero(altitud) + "</AltitudeMeters>\n");
            if (distancia != null)
                w.write("            <DistanceMeters>" + numero(distancia) + "</DistanceMeters>\n");
            if (pulso != null)
                w.write("            <HeartRateBpm><Value>" + Math.round(pulso) + "</Value></HeartRateBpm>\n");
            if (cadencia != null)
                w.write("            <Cadence>" + Math.round(cadencia) + "</Cadence>\n");
            // Speed and power have no trackpoint element of their own in TCX, so they go in the
            // ActivityExtension TPX block, which is written only if one of them exists.
            if (velocidad != null || potencia != null) {
                w.write("            <Extensions><ns3:TPX>");
                if (velocidad != null)
                    w.write("<ns3:Speed>" + numero(velocidad) + "</ns3:Speed>");
                if (potencia != null)
                    w.write("<ns3:Watts>" + Math.round(potencia) + "</ns3:Watts>");
                w.write("</ns3:TPX></Extensions>\n");
            }
            w.write("          </Trackpoint>\n");
        }
    }

    /**
     * The sample of the series at exactly that time, or null. Series times go up.
     */
    private static Double valor(double[] tiemposSerie, double[] serie, double t) {
        // The result is null unless the series has a sample at exactly t.
        if (tiemposSerie == null || serie == null)
            return null;
        // The binary search needs the series times in ascending order; it returns a negative index
        // when t is absent. An index past the end of a shorter values array also gives null.
        int i = Arrays.binarySearch(tiemposSerie, t);
        return i >= 0 && i < serie.length ? serie[i] : null;
    }

    private static String numero(double valor) {
        // Three decimals with an English locale, so the decimal mark is always a point: 12.34567
        // becomes 12.346.
        return String.format(Locale.ENGLISH, "%.3f", valor);
    }
}
