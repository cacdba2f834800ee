/*
 * Converts TCX to GPX 1.1. generarArrays fills the inherited lists first, and then each entry of
 * latitudes becomes one trkpt written with its time in UTC. The base class's rule of more than two
 * entries decides whether elevation, heart rate and cadence are present. A file without positions
 * gives an empty track segment.
 */
package com.valtaria.trackers.conversores;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * TCX to GPX: one track point per trackpoint with a position, with its altitude, time, heart rate
 * and cadence.
 */
public class TcxAGpx extends TcxAOtroGenerico {

    public void generateGpx(File tcx, File gpx) throws Exception {
        generarArrays(tcx);
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (Writer w = new FileWriter(gpx, false)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<gpx version=\"1.1\" creator=\"Valtaria\" xmlns=\"http://www.topografix.com/GPX/1/1\" "
                    + "xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">\n");
            // The metadata time is written only when the TCX gave a start.
            if (fechaInicio != null)
                w.write("  <metadata><time>" + formato.format(fechaInicio.getTime()) + "</time></metadata>\n");
            w.write("  <trk>\n    <trkseg>\n");
            // latitudes is either empty or runs parallel to tiempos, so index i is valid in
            // tiempos and in every list with more than two entries.
            for (int i = 0; i < latitudes.size(); i++) {
                w.write("      <trkpt lat=\"" + latitudes.get(i) + "\" lon=\"" + longitudes.get(i) + "\">");
                if (elevaciones.size() > 2)
                    w.write("<ele>" + elevaciones.get(i) + "</ele>");
                w.write("<time>" + formato.format(tiempos.get(i).getTime()) + "</time>");
                // The extension block is written only if heart rate or cadence exists, and each
                // value is rounded to a whole number.
                if (corazones.size() > 2 || cadencias.size() > 2) {
                    w.write("<extensions><gpxtpx:TrackPointExtension>");
                    if (corazones.size() > 2)
                        w.write("<gpxtpx:hr>" + Math.round(corazones.get(i)) + "</gpxtpx:hr>");
                    if (cadencias.size() > 2)
                        w.write("<gpxtpx:cad>" + Math.round(cadencias.get(i)) + "</gpxtpx:cad>");
                    w.write("</gpxtpx:TrackPointExtension></extensions>");
                }
                w.write("</trkpt>\n");
            }
            w.write("    </trkseg>\n  </trk>\n</gpx>\n");
        }
    }
}
