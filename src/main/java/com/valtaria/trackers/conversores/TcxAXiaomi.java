/*
 * Converts a TCX file into two lists of form fields for an activity upload: per-point series
 * encoded as semicolon-separated strings, and summary values. The public method parses the file
 * and derives speeds and elevation through inherited methods. It takes moving time and distance
 * from the activity when one is given and passes them to the private builder. The builder walks
 * the inherited per-point lists in parallel by index, appending a series only when its list has
 * more than two entries and otherwise sending the field as an empty string. Both lists belong to
 * the caller and are appended to, not cleared.
 */
package com.valtaria.trackers.conversores;

import com.valtaria.trackers.commons.Actividad;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TcxAXiaomi extends TcxAOtroGenerico {

	/**
	 * A null activity leaves moving time and distance null, so the parsed totals are used.
	 */
	public void generarActividadXiaomi(File tcx, List<NameValuePair> lista, List<NameValuePair> listaSummary, Actividad actividad, String tipo, String userid) throws Exception {
		generarArrays(tcx);
		calcularVelocidades();
		calcularDesniveles();
		Integer tiempoEnMovimiento = null;
		Double distancia = null;
		if (actividad != null) {
			tiempoEnMovimiento = actividad.getTiempoEnMovimiento();
			distancia = actividad.getDistancia();
		}
		generarActividadXiaomi(lista, listaSummary, tipo, tiempoEnMovimiento, distancia, userid);
	}
	
	/**
	 * A positive external distance replaces the inherited total, which later feeds the dis summary
	 * field.
	 */
	private void generarActividadXiaomi(List<NameValuePair> lista, List<NameValuePair> listaSummary, String tipo, Integer tiempoEnMovimiento, Double distancia, String userid) throws Exception {
		if (distancia != null && distancia > 0)
			distanciaTotal = distancia;
		
		StringBuilder time = new StringBuilder();
		StringBuilder flag = new StringBuilder();
		
		StringBuilder longitudLatitud = new StringBuilder();
		StringBuilder accuracy = new StringBuilder();
		
		StringBuilder altitud = new StringBuilder();
		StringBuilder pace = new StringBuilder();

		StringBuilder heartRate = new StringBuilder();
		StringBuilder distance = new StringBuilder();

		// Coordenadas anteriores (en 1e-8 grados) para codificar los puntos como diferencias
		long latitudAnterior = 0;
		long longitudAnterior = 0;
		
		long elevacion = 0;
		long tiempoInicio = fechaInicio.getTimeInMillis();
		
		double distanciaAnterior = 0;
		long corazonAnterior = 0;
		
		// Min starts at the largest double and max at the smallest positive one, so the first
		// positive pace replaces both.
		double minPace = Double.MAX_VALUE;
		double maxPace = Double.MIN_VALUE;
		double avgPace = 0;
		int count = 0;
		
		// With two or fewer timestamps no series is built and every series field is sent empty.
		if (tiempos.size() > 2) {
			for (int i = 0; i < tiempos.size(); i++) {

				// Time is encoded as gaps in whole seconds because tiempoInicio moves to each
				// sample; e.g. samples at the start date, +3 s and +5 s give 0;3;2.
				long segundos = (tiempos.get(i).getTimeInMillis() - tiempoInicio)/1000;
				tiempoInicio = tiempos.get(i).getTimeInMillis();

				time.append(segundos);
				
				// Separators go after every entry but the last; flag marks the last point with 2
				// and the others with 1.
				if (i < tiempos.size() - 1) {
					time.append(";");
					flag.append("1;");
				} else
					flag.append("2");
				
				if (latitudes.size() > 2) {
					// Coordinates are scaled to 1e-8 degrees and sent as deltas, and the first
					// delta is the absolute value since the previous starts at 0; e.g. 40.0 then
					// 40.00001 gives 4000000000 then 1000.
					long dLatitud = Math.round(latitudes.get(i)*100000000) - latitudAnterior;
					long dLongitud = Math.round(longitudes.get(i)*100000000) - longitudAnterior;
					latitudAnterior = Math.round(latitudes.get(i)*100000000);
					longitudAnterior = Math.round(longitudes.get(i)*100000000);
					
					longitudLatitud.append(dLatitud + "," + dLongitud);
					
					accuracy.append(0);
					
					if (i < tiempos.size() - 1) {
						longitudLatitud.append(";");
						accuracy.append(";");
					}
				}
				
				if (elevaciones.size() > 2) {
					// Elevation is absolute, in hundredths; 612.34 becomes 61234.
					elevacion = Math.round(elevaciones.get(i)*100);
					altitud.append(elevacion);				
					if (i < tiempos.size() - 1)
						altitud.append(";");
				}

				if (velocidades.size() > 2) {
					// Pace is the inverse of speed, with zero speed giving 0; e.g. 2.5 gives
					// 0.400. It is parsed back from the three-decimal string so the summary stats
					// match the sent text.
					double velocidad = velocidades.get(i) == 0 ? 0 : 1/velocidades.get(i);
					String velocidadString = String.format(Locale.ENGLISH, "%.3f", velocidad);
					velocidad = Double.parseDouble(velocidadString);
					// Zero paces are skipped for min and max but still counted in the average.
					if (velocidad > 0 && velocidad < minPace) {
						minPace = velocidad;
					}
					if (velocidad > 0 && velocidad > maxPace) {
						maxPace = velocidad;
					}
					avgPace += velocidad;
					count++;
					pace.append(velocidadString);				
					if (i < tiempos.size() - 1)
						pace.append(";");
				}

				
				if (corazones.size() > 2) {
					// Heart rate is paired with the same time gap and sent as the change from the
					// previous rounded value, e.g. 120 then 123 gives 3.
					long corazon = Math.round(corazones.get(i));
					corazon -= corazonAnterior;
					corazonAnterior = Math.round(corazones.get(i));
					
					heartRate.append(segundos + "," + corazon);
					if (i < tiempos.size() - 1)
						heartRate.append(";");
				}

				
				if (distancias.size() > 2) {
					// The list holds cumulative distance, so each entry sends the rounded step
					// since the previous point.
					long deltaDistancia = Math.round(distancias.get(i) - distanciaAnterior);
					distanciaAnterior = distancias.get(i);
					
					distance.append(segundos + "," + deltaDistancia);
					if (i < tiempos.size() - 1)
						distance.append(";");
				}

			}
		}
		
		long endTime;
		// End time comes from the last sample when there is a series, else from the start plus the
		// whole-second duration.
		if (tiempos.size() > 2)
			endTime = tiempos.get(tiempos.size() - 1).getTimeInMillis();
		else
			endTime = fechaInicio.getTimeInMillis() + ((long) duracionTotal)*1000;
		
		lista.add(new BasicNameValuePair("accuracy", accuracy.toString()));
		lista.add(new BasicNameValuePair("air_pressure_altitude", ""));
		lista.add(new BasicNameValuePair("altitude", altitud.toString()));
		lista.add(new BasicNameValuePair("cv", "47_3.0.4"));
		lista.add(new BasicNameValuePair("distance", distance.toString()));
		lista.add(new BasicNameValuePair("flag", flag.toString()));
		// gait reuses the accuracy string, so it carries one 0 per point when coordinates exist.
		lista.add(new BasicNameValuePair("gait", accuracy.toString()));
		lista.add(new BasicNameValuePair("heart_rate", heartRate.toString()));
		lista.add(new BasicNameValuePair("kilo_pace", ""));
		lista.add(new BasicNameValuePair("longitude_latitude", longitudLatitud.toString()));
		lista.add(new BasicNameValuePair("mile_pace", ""));
		lista.add(new BasicNameValuePair("pace", pace.toString()));
		lista.add(new BasicNameValuePair("pause", ""));
		lista.add(new BasicNameValuePair("source", "com.xiaomi.hm.health"));
		lista.add(new BasicNameValuePair("time", time.toString()));
		lista.add(new BasicNameValuePair("trackid", "" + fechaInicio.getTimeInMillis()/1000));
		lista.add(new BasicNameValuePair("userid", userid));
		lista.add(new BasicNameValuePair("version", "12"));
		
		listaSummary.add(new BasicNameValuePair("altitude_ascend", "" + Math.round(ascenso)));
		listaSummary.add(new BasicNameValuePair("altitude_descend", "" + Math.round(descenso)));
		// Summary fields use -1 where the series has two or fewer values; avg_pace divides the
		// summed rounded paces by how many were appended.
		listaSummary.add(new BasicNameValuePair("avg_cadence", "" + (cadencias.size() > 2 ? Math.round(calculateAverage(cadencias)) : -1)));
		listaSummary.add(new BasicNameValuePair("avg_frequency", "0"));
		listaSummary.add(new BasicNameValuePair("avg_heart_rate", "" + (mediaCorazonTotal > 0 ? Math.round(mediaCorazonTotal) : -1)));
		listaSummary.add(new BasicNameValuePair("avg_pace", "" + (velocidades.size() > 2 ? avgPace/count : -1)));
		listaSummary.add(new BasicNameValuePair("avg_stride_length", "0"));
		listaSummary.add(new BasicNameValuePair("bind_device", "0:MILI:8"));
		listaSummary.add(new BasicNameValuePair("calorie", "" + Math.round(caloriasTotal)));
		listaSummary.add(new BasicNameValuePair("city", ""));
		listaSummary.add(new BasicNameValuePair("climb_dis_ascend_time", "-1"));
		listaSummary.add(new BasicNameValuePair("climb_dis_descend", "-1"));
		listaSummary.add(new BasicNameValuePair("climb_dis_descend_time", "-1"));
		listaSummary.add(new BasicNameValuePair("cv", "47_3.0.4"));
		listaSummary.add(new BasicNameValuePair("dis", "" + Math.round(distanciaTotal)));
		listaSummary.add(new BasicNameValuePair("distance_ascend", "-1"));
		listaSummary.add(new BasicNameValuePair("end_time", "" + endTime/1000));
		listaSummary.add(new BasicNameValuePair("flight_ratio", "0"));
		listaSummary.add(new BasicNameValuePair("forefoot_ratio", "0"));
		listaSummary.add(new BasicNameValuePair("landing_time", "0"));
		listaSummary.add(new BasicNameValuePair("location", "eyw387b8jjvy"));
		listaSummary.add(new BasicNameValuePair("max_cadence", "" + (cadencias.size() > 2 ? Math.round(Collections.max(cadencias)) : -1)));
		listaSummary.add(new BasicNameValuePair("max_pace", "" + (velocidades.size() > 2 ? maxPace : -1)));
		listaSummary.add(new BasicNameValuePair("min_pace", "" + (velocidades.size() > 2 ? minPace : -1)));
		listaSummary.add(new BasicNameValuePair("run_time", "" + Math.round(duracionTotal)));
		listaSummary.add(new BasicNameValuePair("source", "run.mifit.huami.com"));
		listaSummary.add(new BasicNameValuePair("total_step", "0"));
		listaSummary.add(new BasicNameValuePair("trackid", "" + fechaInicio.getTimeInMillis()/1000));
		listaSummary.add(new BasicNameValuePair("type", tipo));
		listaSummary.add(new BasicNameValuePair("userid", userid));
		listaSummary.add(new BasicNameValuePair("version", "12"));
	}

	@Override
	protected double calculateAverage(ArrayList<Double> marks) {
		double sum = 0.0;
	    if(!marks.isEmpty()) {
	        for (Double mark : marks) {
	            sum += mark;
	        }
	        return sum / marks.size();
	    }
	    return sum;
	}

}
