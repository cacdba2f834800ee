/*
 * Parses a TCX with the DOM into the protected lists and totals that subclasses turn into other
 * formats. generarArrays must run first. It sums the lap totals and collects one row per timed
 * trackpoint. It then turns each column into a list through rellenarSerie, and fills in totals the
 * laps lacked from the samples. calcularVelocidades and calcularDesniveles work on the lists
 * already filled and need generarArrays to have run. Tags are matched whatever their namespace
 * prefix, so prefixed extension tags such as ns3:Speed are read.
 */
package com.valtaria.trackers.conversores;

import com.valtaria.utils.CalendarUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a TCX file into per-point lists for the converters to other formats. Every list is either
 * shorter than three entries, meaning the file has no such data, or runs parallel to tiempos, one
 * entry per trackpoint with no nulls: a trackpoint without the value takes the nearest earlier one.
 */
public class TcxAOtroGenerico {

    /**
     * Taken from the Id, else from the first lap's StartTime, else from the first trackpoint's
     * time.
     */
    protected Calendar fechaInicio;
    /**
     * One entry per trackpoint that has a Time, in document order, with no sorting.
     */
    protected List<Calendar> tiempos = new ArrayList<>();
    protected ArrayList<Double> latitudes = new ArrayList<>();
    protected ArrayList<Double> longitudes = new ArrayList<>();
    protected ArrayList<Double> elevaciones = new ArrayList<>();
    protected ArrayList<Double> distancias = new ArrayList<>();
    protected ArrayList<Double> velocidades = new ArrayList<>();
    protected ArrayList<Double> corazones = new ArrayList<>();
    protected ArrayList<Double> cadencias = new ArrayList<>();
    protected ArrayList<Double> potencias = new ArrayList<>();
    /**
     * Accumulated climb and descent per point, filled only by calcularDesniveles.
     */
    protected ArrayList<Double> ascensos = new ArrayList<>();
    protected ArrayList<Double> descensos = new ArrayList<>();

    /**
     * Seconds.
     */
    protected double duracionTotal;
    /**
     * Metres.
     */
    protected double distanciaTotal;
    /**
     * Calories are summed over laps; the heart rate maximum is the highest among the laps'
     * maximums.
     */
    protected double caloriasTotal;
    protected double mediaCorazonTotal;
    protected double maximaCorazonTotal;
    /**
     * Totals from calcularDesniveles, in metres.
     */
    protected double ascenso;
    protected double descenso;

    protected void generarArrays(File tcx) throws Exception {
        Document documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tcx);
        // The first Id anywhere in the document is used.
        Element id = primero(documento.getDocumentElement(), "Id");
        if (id != null)
            fechaInicio = CalendarUtils.getCalendarValue(id.getTextContent());

        NodeList laps = documento.getElementsByTagName("Lap");
        double sumaCorazon = 0;
        for (int i = 0; i < laps.getLength(); i++) {
            Element lap = (Element) laps.item(i);
            if (fechaInicio == null && lap.hasAttribute("StartTime"))
                fechaInicio = CalendarUtils.getCalendarValue(lap.getAttribute("StartTime"));
            double duracionLap = numero(lap, "TotalTimeSeconds");
            duracionTotal += duracionLap;
            distanciaTotal += numero(lap, "DistanceMeters");
            caloriasTotal += numero(lap, "Calories");
            // The lap averages are weighted by lap duration: 600 s at 150 and 300 s at 120 give
            // (90000 + 36000) / 900 = 140.
            sumaCorazon += numero(lap, "AverageHeartRateBpm") * duracionLap;
            maximaCorazonTotal = Math.max(maximaCorazonTotal, numero(lap, "MaximumHeartRateBpm"));
        }
        // Without any lap duration the average stays 0 here and may come from the samples further
        // down.
        if (duracionTotal > 0)
            mediaCorazonTotal = sumaCorazon / duracionTotal;

        List<Double[]> puntos = new ArrayList<>();
        NodeList trackpoints = documento.getElementsByTagName("Trackpoint");
        for (int i = 0; i < trackpoints.getLength(); i++) {
            Element trackpoint = (Element) trackpoints.item(i);
            // A trackpoint without a Time is left out of both tiempos and puntos, which keeps them
            // aligned.
            Element time = primero(trackpoint, "Time");
            if (time == null)
                continue;
            tiempos.add(CalendarUtils.getCalendarValue(time.getTextContent()));
            // The column order must match the order of the series list below, since column s fills
            // series s.
            puntos.add(new Double[]{valor(trackpoint, "LatitudeDegrees"), valor(trackpoint, "LongitudeDegrees"),
                    valor(trackpoint, "AltitudeMeters"), valor(trackpoint, "DistanceMeters"), valor(trackpoint, "Speed"),
                    valor(trackpoint, "HeartRateBpm"), valor(trackpoint, "Cadence"), valor(trackpoint, "Watts")});
        }
        List<ArrayList<Double>> series = Arrays.asList(latitudes, longitudes, elevaciones, distancias, velocidades, corazones, cadencias, potencias);
        for (int s = 0; s < series.size(); s++)
            rellenarSerie(series.get(s), puntos, s);
        // A position needs both coordinates
        if (latitudes.size() != longitudes.size()) {
            latitudes.clear();
            longitudes.clear();
        }

        if (fechaInicio == null && !tiempos.isEmpty())
            fechaInicio = tiempos.get(0);
        // Without lap durations, the span between the first and last trackpoint is used: times 60
        // s apart give 60.
        if (duracionTotal <= 0 && tiempos.size() > 1)
            duracionTotal = (tiempos.get(tiempos.size() - 1).getTimeInMillis() - tiempos.get(0).getTimeInMillis()) / 1000d;
        // Cumulative distances are measured from positions when the file gives too few.
        if (distancias.size() <= 2 && latitudes.size() > 2)
            calcularDistancias();
        // The last cumulative distance is the total.
        if (distanciaTotal <= 0 && distancias.size() > 2)
            distanciaTotal = distancias.get(distancias.size() - 1);
        if (corazones.size() > 2) {
            if (mediaCorazonTotal <= 0)
                mediaCorazonTotal = calculateAverage(corazones);
            if (maximaCorazonTotal <= 0)
                for (double corazon : corazones)
                    maximaCorazonTotal = Math.max(maximaCorazonTotal, corazon);
        }
    }

    /**
     * Metres per second at each point, from the distances where the file has no speeds.
     */
    protected void calcularVelocidades() {
        // Runs only when there are distances but no speeds; distancias is then parallel to
        // tiempos.
        if (velocidades.size() > 2 || distancias.size() <= 2)
            return;
        velocidades.clear();
        velocidades.add(0d);
        for (int i = 1; i < tiempos.size(); i++) {
            double segundos = (tiempos.get(i).getTimeInMillis() - tiempos.get(i - 1).getTimeInMillis()) / 1000d;
            // Speed is the distance covered over the time since the previous point: 50 m in 10 s
            // gives 5 m/s. A zero or negative time gap repeats the previous speed, and the first
            // point gets 0.
            velocidades.add(segundos > 0 ? (distancias.get(i) - distancias.get(i - 1)) / segundos : velocidades.get(i - 1));
        }
    }

    /**
     * Climb and descent in metres, in total and accumulated at each point.
     */
    protected void calcularDesniveles() {
        // Too few elevations leave the totals and lists untouched.
        if (elevaciones.size() <= 2)
            return;
        ascenso = 0;
        descenso = 0;
        ascensos.clear();
        descensos.clear();
        for (int i = 0; i < elevaciones.size(); i++) {
            // Elevations 100, 105 and 102 give accumulated climbs 0, 5, 5 and descents 0, 0, 3.
            double diferencia = i == 0 ? 0 : elevaciones.get(i) - elevaciones.get(i - 1);
            if (diferencia > 0)
                ascenso += diferencia;
            else
                descenso -= diferencia;
            ascensos.add(ascenso);
            descensos.add(descenso);
        }
    }

    protected double calculateAverage(ArrayList<Double> valores) {
        double suma = 0;
        for (double valor : valores)
            suma += valor;
        // An empty list gives 0 instead of dividing by zero.
        return valores.isEmpty() ? 0 : suma / valores.size();
    }

    /**
     * The list runs parallel to latitudes and starts at 0.
     */
    private void calcularDistancias() {
        distancias.clear();
        double total = 0;
        distancias.add(total);
        for (int i = 1; i < latitudes.size(); i++) {
            total += distanciaEntre(latitudes.get(i - 1), longitudes.get(i - 1), latitudes.get(i), longitudes.get(i));
            distancias.add(total);
        }
    }

    /**
     * Metres between two points on a sphere the size of the Earth.
     */
    static double distanciaEntre(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The haversine formula with a radius of 6371000 m: 0.001 degrees of latitude comes to
        // about 111.2 m.
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Column s of the points, kept only when at least three points have it; a gap takes the nearest
     * earlier value, or the first one for the leading points.
     */
    private static void rellenarSerie(ArrayList<Double> serie, List<Double[]> puntos, int s) {
        // The first pass counts the values and keeps the first one found, which then fills the
        // leading gaps.
        Double ultimo = null;
        int conValor = 0;
        for (Double[] punto : puntos) {
            if (punto[s] != null) {
                conValor++;
                if (ultimo == null)
                    ultimo = punto[s];
            }
        }
        // Fewer than three values leave the list empty, which the other methods read as no data.
        if (conValor < 3)
            return;
        // The column null, 5, 6, null, 7 becomes 5, 5, 6, 6, 7.
        for (Double[] punto : puntos) {
            if (punto[s] != null)
                ultimo = punto[s];
            serie.add(ultimo);
        }
    }

    /**
     * The first descendant with that name, whatever its namespace prefix; with directo, only a child.
     */
    private static Element primero(Element padre, String nombre, boolean directo) {
        // Child nodes include text nodes, hence the element type check. Without directo, all
        // descendant elements are searched in document order.
        NodeList hijos = directo ? padre.getChildNodes() : padre.getElementsByTagName("*");
        for (int i = 0; i < hijos.getLength(); i++) {
            Node hijo = hijos.item(i);
            String tag = hijo.getNodeName();
            if (hijo.getNodeType() == Node.ELEMENT_NODE && (tag.equals(nombre) || tag.endsWith(":" + nombre)))
                return (Element) hijo;
        }
        return null;
    }

    private static Element primero(Element padre, String nombre) {
        return primero(padre, nombre, false);
    }

    /**
     * The number in the first descendant with that name (in its Value child for heart rates), or
     * null.
     */
    private static Double valor(Element padre, String nombre) {
        // getTextContent joins the text of all descendants, so for HeartRateBpm it yields the
        // number inside its Value child, trimmed of whitespace.
        Element elemento = primero(padre, nombre);
        if (elemento == null)
            return null;
        try {
            return Double.parseDouble(elemento.getTextContent().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The number in a child of the lap, or 0.
     */
    private static double numero(Element lap, String nombre) {
        // Only direct children are read, so the DistanceMeters of trackpoints nested in the lap's
        // Track are not taken as lap totals.
        Element elemento = primero(lap, nombre, true);
        try {
            return elemento == null ? 0 : Double.parseDouble(elemento.getTextContent().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
