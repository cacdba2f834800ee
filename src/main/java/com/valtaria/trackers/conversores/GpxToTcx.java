/*
 * Converts a GPX file to TCX by reading its track points with the DOM. It collects one
 * time-stamped series per measure and hands them all to GeneradorTcx, which writes the file.
 * Latitudes and longitudes share the time array of every kept point. Elevation, heart rate and
 * cadence each get their own times, holding only the points that carry that value. Points are
 * matched by tag name whatever their namespace prefix, so extension tags such as a prefixed hr are
 * found.
 */
package com.valtaria.trackers.conversores;

import com.valtaria.utils.CalendarUtils;
import com.valtaria.utils.TrackerUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * GPX to TCX: the track points with their time become trackpoints, and the calories, which GPX
 * does not carry, are given.
 */
public class GpxToTcx {

    public void generateTcx(File gpx, File tcx, int calorias) throws Exception {
        Element raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx).getDocumentElement();
        NodeList puntos = raiz.getElementsByTagName("trkpt");
        ArrayList<Double> tiempos = new ArrayList<>();
        ArrayList<Double> latitudes = new ArrayList<>();
        ArrayList<Double> longitudes = new ArrayList<>();
        ArrayList<Double> tiemposAltitudes = new ArrayList<>();
        ArrayList<Double> altitudes = new ArrayList<>();
        ArrayList<Double> tiemposPulsos = new ArrayList<>();
        ArrayList<Double> pulsos = new ArrayList<>();
        ArrayList<Double> tiemposCadencias = new ArrayList<>();
        ArrayList<Double> cadencias = new ArrayList<>();
        for (int i = 0; i < puntos.getLength(); i++) {
            Element punto = (Element) puntos.item(i);
            String hora = texto(punto, "time");
            // A point without a time is skipped whole, position included.
            if (hora == null)
                continue;
            double tiempo = CalendarUtils.getCalendarValue(hora).getTimeInMillis();
            // Times must go up
            if (!tiempos.isEmpty() && tiempo <= tiempos.get(tiempos.size() - 1))
                continue;
            tiempos.add(tiempo);
            // getAttribute gives an empty string for a missing attribute, so a point without lat
            // or lon throws NumberFormatException and stops the conversion.
            latitudes.add(Double.parseDouble(punto.getAttribute("lat")));
            longitudes.add(Double.parseDouble(punto.getAttribute("lon")));
            anadir(punto, "ele", tiempo, tiemposAltitudes, altitudes);
            anadir(punto, "hr", tiempo, tiemposPulsos, pulsos);
            anadir(punto, "cad", tiempo, tiemposCadencias, cadencias);
        }

        GeneradorTcx generador = new GeneradorTcx();
        // Both coordinate series use the same array object, since every kept point has both
        // coordinates.
        generador.tiemposLatitudes = generador.tiemposLongitudes = TrackerUtils.listToArray(tiempos);
        generador.latitudes = TrackerUtils.listToArray(latitudes);
        generador.longitudes = TrackerUtils.listToArray(longitudes);
        generador.tiemposAltitudes = TrackerUtils.listToArray(tiemposAltitudes);
        generador.altitudes = TrackerUtils.listToArray(altitudes);
        generador.tiemposHeartRates = TrackerUtils.listToArray(tiemposPulsos);
        generador.heartRates = TrackerUtils.listToArray(pulsos);
        generador.tiemposCadences = TrackerUtils.listToArray(tiemposCadencias);
        generador.cadences = TrackerUtils.listToArray(cadencias);
        // Calories come from the caller because the GPX carries none.
        generador.calories = (double) calorias;
        // Without points the start is the file's own time; with them, the first point's
        String inicio = texto(raiz, "time");
        if (tiempos.isEmpty() && inicio != null)
            generador.startTime = CalendarUtils.getCalendarValue(inicio);
        generador.generateTcx(tcx);
    }

    /**
     * A time is recorded only with a value, so a series' times are a subset of the point times and
     * stay in step with its values.
     */
    private static void anadir(Element punto, String nombre, double tiempo, ArrayList<Double> tiemposSerie, ArrayList<Double> serie) {
        String valor = texto(punto, nombre);
        if (valor != null) {
            tiemposSerie.add(tiempo);
            serie.add(Double.parseDouble(valor));
        }
    }

    /**
     * The text of the first descendant with that name, whatever its namespace prefix, or null.
     */
    private static String texto(Element padre, String nombre) {
        // Descendants come in document order at any depth. A tag matches if its name equals the
        // one given or ends with a colon and that name, so gpxtpx:hr matches hr.
        NodeList hijos = padre.getElementsByTagName("*");
        for (int i = 0; i < hijos.getLength(); i++) {
            Node hijo = hijos.item(i);
            if (hijo.getNodeName().equals(nombre) || hijo.getNodeName().endsWith(":" + nombre))
                return hijo.getTextContent().trim();
        }
        return null;
    }
}
