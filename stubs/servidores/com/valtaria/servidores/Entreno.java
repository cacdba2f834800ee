/*
 * Holds one activity's totals and timestamped track points, and moves them between memory and TCX
 * or GPX text. aTcx and aGpx write the points in list order, and aTcx takes the maximum speed from
 * velocidadMaxima. desdeArchivo parses a file back. It takes the totals from the file where they
 * are present, and otherwise works out the duration from the times of the first and last points.
 */
package com.valtaria.servidores;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An activity as a replacement server holds it: its totals and its track, which the server serves
 * as TCX or GPX and reads from an uploaded file.
 */
public class Entreno {

    public static class Punto {
        public final long t;
        public final double lat;
        public final double lon;
        public final Double alt;
        /**
         * Metres from the start.
         */
        public final Double dist;
        public final Double hr;

        public Punto(long t, double lat, double lon, Double alt, Double dist, Double hr) {
            this.t = t;
            this.lat = lat;
            this.lon = lon;
            this.alt = alt;
            this.dist = dist;
            this.hr = hr;
        }
    }

    public String id;
    /**
     * A second id of the service, where it has one (Runkeeper's trip UUID).
     */
    public String uuid;
    public String deporte;
    public long inicio;
    /**
     * Seconds.
     */
    public long duracion;
    /**
     * Metres.
     */
    public double distancia;
    public double calorias;
    public String titulo;
    public String notas;
    public boolean privado;
    public double pulsoMedio;
    public double pulsoMax;
    public boolean borrado;
    public List<Punto> puntos = new ArrayList<>();

    public Entreno(String id, String deporte, long inicio, long duracion, double distancia, double calorias) {
        this.id = id;
        this.deporte = deporte;
        this.inicio = inicio;
        this.duracion = duracion;
        this.distancia = distancia;
        this.calorias = calorias;
    }

    /**
     * The maximum speed in metres per second along the track, or 0.
     */
    public double velocidadMaxima() {
        double maxima = 0;
        for (int i = 1; i < puntos.size(); i++) {
            Punto a = puntos.get(i - 1), b = puntos.get(i);
            // Pairs lacking a distance, or not moving forward in time, are skipped; 50 m over
            // 10000 ms gives 50*1000/10000 = 5 m/s.
            if (a.dist != null && b.dist != null && b.t > a.t)
                maxima = Math.max(maxima, (b.dist - a.dist) * 1000 / (b.t - a.t));
        }
        return maxima;
    }

    /**
     * TCX with the Id line followed by the Lap's, one trackpoint per line; the maximum speed is
     * multiplied by escalaVelocidad (1 for m/s, 3.6 for km/h).
     */
    public String aTcx(String sport, double escalaVelocidad) {
        StringBuilder tcx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\">\n"
                + " <Activities>\n  <Activity Sport=\"" + sport + "\">\n");
        tcx.append("   <Id>").append(Instant.ofEpochMilli(inicio)).append("</Id>\n");
        tcx.append("   <Lap StartTime=\"").append(Instant.ofEpochMilli(inicio)).append("\">\n");
        tcx.append(String.format(Locale.ENGLISH, "    <TotalTimeSeconds>%d</TotalTimeSeconds>\n    <DistanceMeters>%.1f</DistanceMeters>\n"
                        + "    <MaximumSpeed>%.3f</MaximumSpeed>\n    <Calories>%d</Calories>\n", duracion, distancia,
                velocidadMaxima() * escalaVelocidad, Math.round(calorias)));
        if (!puntos.isEmpty()) {
            tcx.append("    <Track>\n");
            for (Punto p : puntos) {
                tcx.append("     <Trackpoint><Time>").append(Instant.ofEpochMilli(p.t)).append("</Time>");
                tcx.append("<Position><LatitudeDegrees>").append(p.lat).append("</LatitudeDegrees><LongitudeDegrees>")
                        .append(p.lon).append("</LongitudeDegrees></Position>");
                if (p.alt != null)
                    tcx.append("<AltitudeMeters>").append(p.alt).append("</AltitudeMeters>");
                if (p.dist != null)
                    tcx.append("<DistanceMeters>").append(p.dist).append("</DistanceMeters>");
                if (p.hr != null)
                    tcx.append("<HeartRateBpm><Value>").append(Math.round(p.hr)).append("</Value></HeartRateBpm>");
                tcx.append("</Trackpoint>\n");
            }
            tcx.append("    </Track>\n");
        }
        return tcx.append("   </Lap>\n  </Activity>\n </Activities>\n</TrainingCenterDatabase>\n").toString();
    }

    public String aGpx() {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"servidor\" "
                + "xmlns=\"http://www.topografix.com/GPX/1/1\">\n <metadata><time>" + Instant.ofEpochMilli(inicio) + "</time></metadata>\n <trk><trkseg>\n");
        for (Punto p : puntos) {
            gpx.append("  <trkpt lat=\"").append(p.lat).append("\" lon=\"").append(p.lon).append("\">");
            if (p.alt != null)
                gpx.append("<ele>").append(p.alt).append("</ele>");
            gpx.append("<time>").append(Instant.ofEpochMilli(p.t)).append("</time></trkpt>\n");
        }
        return gpx.append(" </trkseg></trk>\n</gpx>\n").toString();
    }

    /**
     * Reads the track and the totals of an uploaded TCX or GPX file.
     */
    public static Entreno desdeArchivo(String id, String deporte, byte[] archivo) throws Exception {
        Element raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(archivo)).getDocumentElement();
        boolean gpx = raiz.getTagName().equals("gpx");
        NodeList nodos = raiz.getElementsByTagName(gpx ? "trkpt" : "Trackpoint");
        List<Punto> puntos = new ArrayList<>();
        for (int i = 0; i < nodos.getLength(); i++) {
            Element nodo = (Element) nodos.item(i);
            String lat = gpx ? nodo.getAttribute("lat") : texto(nodo, "LatitudeDegrees");
            String lon = gpx ? nodo.getAttribute("lon") : texto(nodo, "LongitudeDegrees");
            String tiempo = texto(nodo, gpx ? "time" : "Time");
            if (lat == null || lat.isEmpty() || tiempo == null)
                continue;
            puntos.add(new Punto(Instant.parse(tiempo).toEpochMilli(), Double.parseDouble(lat), Double.parseDouble(lon),
                    numero(nodo, gpx ? "ele" : "AltitudeMeters"), numero(nodo, "DistanceMeters"), numero(nodo, "Value")));
        }
        String inicio = gpx ? texto(raiz, "time") : texto(raiz, "Id");
        Entreno entreno = new Entreno(id, deporte, Instant.parse(inicio).toEpochMilli(), 0, 0, 0);
        entreno.puntos = puntos;
        Double duracion = numero(raiz, "TotalTimeSeconds");
        // getElementsByTagName returns elements in document order, so in a TCX this finds the
        // Lap's DistanceMeters before any trackpoint's.
        Double distancia = numero(raiz, "DistanceMeters");
        Double calorias = numero(raiz, "Calories");
        if (!puntos.isEmpty())
            entreno.duracion = (puntos.get(puntos.size() - 1).t - puntos.get(0).t) / 1000;
        if (duracion != null)
            entreno.duracion = Math.round(duracion);
        if (distancia != null)
            entreno.distancia = distancia;
        if (calorias != null)
            entreno.calorias = calorias;
        return entreno;
    }

    private static String texto(Element padre, String nombre) {
        NodeList nodos = padre.getElementsByTagName(nombre);
        return nodos.getLength() == 0 ? null : nodos.item(0).getTextContent().trim();
    }

    private static Double numero(Element padre, String nombre) {
        String texto = texto(padre, nombre);
        return texto == null ? null : Double.parseDouble(texto);
    }
}
