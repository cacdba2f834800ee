/*
 * Converts a TCX file into the JSON body for a session upload. The public generarSubidaRuntastic
 * parses the file and derives speeds and elevation changes through inherited methods. The private
 * overload then fills one Session from the inherited totals and per-point lists and serializes the
 * wrapper with Gson. The nested private classes exist only as the JSON shape, so their field names
 * become the JSON keys. The GPS and heart-rate traces are packed as fixed-layout binary records
 * and Base64-encoded into string fields.
 */
package com.valtaria.trackers.conversores;

import android.util.Base64;

import com.google.gson.Gson;
import com.valtaria.trackers.commons.Actividad;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TcxARuntastic extends TcxAOtroGenerico {
	

	/**
	 * Top-level JSON object; only syncedUntil, perPage and uploadSessions are set here, and Gson
	 * leaves null fields out by default.
	 */
	private class ActividadesRuntastic {
		
		private Long syncedUntil;
		private List<Session> uploadSessions;
		private List<Session> sessions;
		private Integer perPage;
		private Boolean moreItemsAvailable;
    }
	
	private class DetalleActividad {
		
		private Session runSessions;
    }
	
	/**
	 * One activity record; times and durations are in milliseconds as the builder below fills
	 * them.
	 */
	private class Session {

        private Long startTime;
        private Long endTime;
        private Long duration;
        private Long pause;
        private String id;
        private Integer sportTypeId;
        private Boolean liveTrackingEnabled;
        private Long distance;
        private Long elevationGain;
        private Long elevationLoss;
        private Long gpsElevationGain;
        private Long gpsElevationLoss;
        private String clientId;
        private String deletedAt;
        private Integer calories;
        private AdditionalInfoData additionalInfoData;
        private GpsData gpsData;
        private HeartRateData heartRateData;
        private SpeedData speedData;
        private Long oldSessionId;
        private Boolean manual;
        private Boolean gpsTraceAvailable;
        private Boolean heartRateAvailable;
    }
	
	private class AdditionalInfoData {
		private Integer pulseMax;
		private Integer pulseAvg;
		private String notes;
	}
	
	private class GpsData {
		private Integer count;
		private String trace;
		/**
		 * Preset to "1" so the trace format version is serialized even though nothing else assigns
		 * it.
		 */
		private String version = "1";
	}
	
	private class HeartRateData {
		private Integer max;
		private String trace;
		private Integer count;
		private String version = "1";
		private Integer avg;
	}
	
	private class SpeedData {
		private Double max;
		private Double avg;
	}
	
	/**
	 * Order matters: the lists must be parsed before speeds and elevation changes are derived from
	 * them, and all three before the JSON is built from the inherited fields.
	 */
	public String generarSubidaRuntastic(File tcx, Actividad actividad, String syncedUntil, String sportType) throws Exception {
		generarArrays(tcx);
		calcularVelocidades();
		calcularDesniveles();
		
		return generarSubidaRuntastic(actividad, syncedUntil, sportType);
	}
	
	private String generarSubidaRuntastic(Actividad actividad, String syncedUntil, String sportType) throws Exception {
		ActividadesRuntastic actRuntastic = new ActividadesRuntastic();
		actRuntastic.perPage = 50;
		
		actRuntastic.syncedUntil = Long.parseLong(syncedUntil);
		
		actRuntastic.uploadSessions = new ArrayList<Session> ();
		
		Session sesion = new Session();
		actRuntastic.uploadSessions.add(sesion);
		
		sesion.additionalInfoData = new AdditionalInfoData();
		
		// Notes join title and description with " - " only when both exist; e.g. title "Run" and
		// no description gives "Run".
		String titulo = "";
		if (actividad.getTitulo() != null)
			titulo = actividad.getTitulo();
		String separador = "";
		if (actividad.getTitulo() != null && actividad.getDescripcion() != null)
			separador = " - ";
		String descripcion = "";
		if (actividad.getDescripcion() != null)
			descripcion = actividad.getDescripcion();
		sesion.additionalInfoData.notes = titulo + separador + descripcion;
		
		sesion.additionalInfoData.pulseAvg = (int) Math.round(mediaCorazonTotal);
		sesion.additionalInfoData.pulseMax = (int) Math.round(maximaCorazonTotal);
		sesion.calories = (int) Math.round(caloriasTotal);
		sesion.clientId = "367";
		sesion.distance = Math.round(distanciaTotal);
		
		// Moving time, when known, is in seconds and is scaled to milliseconds; otherwise the
		// rounded total duration is used, e.g. 1800.4 s becomes 1800000 ms.
		if (actividad.getTiempoEnMovimiento() != null)
			sesion.duration = actividad.getTiempoEnMovimiento() * 1000L;
		else
			sesion.duration = Math.round(duracionTotal)*1000;

		sesion.elevationGain = Math.round(ascenso);
		sesion.elevationLoss = Math.round(descenso);

		// End time uses the full duration truncated to whole seconds, so it includes pauses,
		// unlike duration above.
		sesion.endTime = fechaInicio.getTimeInMillis() + ((long) duracionTotal)*1000;
		sesion.gpsElevationGain = Math.round(ascenso);
		sesion.gpsElevationLoss = Math.round(descenso);
		sesion.heartRateData = new HeartRateData();
		sesion.heartRateData.avg = (int) Math.round(mediaCorazonTotal);
		sesion.heartRateData.max = (int) Math.round(maximaCorazonTotal);
		
		// Traces are attached only with more than two samples; with fewer, count and trace stay
		// null and are left out of the JSON.
		if (corazones.size() > 2) {
			sesion.heartRateData.count = corazones.size();
			sesion.heartRateData.trace = generarTrazaHeart();
		}
		
		if (latitudes.size() > 2) {
			sesion.gpsData = new GpsData();
			sesion.gpsData.count = latitudes.size();
			sesion.gpsData.trace = generarTrazaGps();
		}
		
		sesion.speedData = new SpeedData();
		// Average speed is distance over seconds times 3.6, the m/s to km/h factor; e.g. 5000 over
		// 1500 s gives 12.0. Moving time is preferred, then total duration; with neither positive,
		// avg stays null.
		if (actividad.getTiempoEnMovimiento() != null && actividad.getTiempoEnMovimiento() > 0)
			sesion.speedData.avg = ((actividad.getDistancia()/actividad.getTiempoEnMovimiento())*3.6);
		else if (duracionTotal > 0)
			sesion.speedData.avg = ((actividad.getDistancia()/duracionTotal)*3.6);
		if (velocidades.size() > 2)
			sesion.speedData.max = Collections.max(velocidades)*3.6;

		sesion.manual = false;
		sesion.oldSessionId = -1L;		
		// Pause is total duration minus moving time, in milliseconds; e.g. 2000 s total and 1800 s
		// moving gives 200000 ms.
		if (actividad.getTiempoEnMovimiento() == null)
			sesion.pause = 0L;
		else
			sesion.pause = (((long) actividad.getDuracion()-actividad.getTiempoEnMovimiento())*1000);
		
		sesion.sportTypeId = Integer.parseInt(sportType);

		sesion.startTime = fechaInicio.getTimeInMillis();
		
		Gson gson = new Gson();
		return gson.toJson(actRuntastic);
	}
	
	/**
	 * After a 4-byte point count, each point is a 38-byte record: timestamp long, longitude,
	 * latitude and elevation floats, a zero short, speed float times 3.6, elapsed-ms int, distance
	 * int, then ascent and descent shorts.
	 */
	private String generarTrazaGps() throws Exception {
		if (latitudes.size() <= 2)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		dos.writeInt(latitudes.size());
		
		for (int i = 0; i < latitudes.size(); i++) {
			dos.writeLong(tiempos.get(i).getTimeInMillis());
			dos.writeFloat(longitudes.get(i).floatValue());
			dos.writeFloat(latitudes.get(i).floatValue());

			// A series with two or fewer values writes zero in its slot instead of reading its
			// list, which keeps every record the same length.
			if (elevaciones.size() > 2)
				dos.writeFloat(elevaciones.get(i).floatValue());
			else
				dos.writeFloat(0f);
			
			dos.writeShort(0);
			
			if (velocidades.size() > 2)
				dos.writeFloat(velocidades.get(i).floatValue()*3.6f);
			else
				dos.writeFloat(0f);
			
			// Elapsed time is relative to the first sample and narrowed to int, e.g. a point 90 s
			// after the first writes 90000.
			dos.writeInt((int)(tiempos.get(i).getTimeInMillis() - tiempos.get(0).getTimeInMillis()));
			
			if (distancias.size() > 2)
				dos.writeInt(distancias.get(i).intValue());
			else
				dos.writeInt(0);
			
			if (ascensos.size() > 2) {
				dos.writeShort(ascensos.get(i).shortValue());
				dos.writeShort(descensos.get(i).shortValue());
			} else {
				dos.writeShort(0);
				dos.writeShort(0);		
			}
		}
		
		return new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT), "UTF-8");
	
	}
	
/**
 * After a 4-byte count, each heart-rate record is 18 bytes: timestamp long, rate as one byte, a
 * zero byte, elapsed-ms int and distance int.
 */
private String generarTrazaHeart() throws Exception {
		
		if (corazones.size() <= 2)
			return null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		dos.writeInt(corazones.size());
		
		for (int i = 0; i < corazones.size(); i++) {
			
			dos.writeLong(tiempos.get(i).getTimeInMillis());
			dos.writeByte(corazones.get(i).intValue());
			dos.writeByte(0);
			dos.writeInt((int)(tiempos.get(i).getTimeInMillis() - tiempos.get(0).getTimeInMillis()));

			if (distancias.size() > 2)
				dos.writeInt(distancias.get(i).intValue());
			else
				dos.writeInt(0);
		}
		
		// Base64.DEFAULT inserts line breaks into the encoded text; the output is ASCII, so the
		// UTF-8 decode only wraps it in a String.
		return new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT), "UTF-8");
	
	}
	

}
