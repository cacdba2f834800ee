/*
 * Converts an activity file into a Google Fit session insert request, drawing samples and totals
 * from the inherited parser state. The public method runs the inherited parsing and calculation
 * steps and chooses the identifier, title and description. It then hands off to a private overload
 * that builds the session plus an activity segment, calories and summary distance and speed sets
 * inside the request. Per-sample cadence, distance, heart rate, power, speed and location data
 * sets are cut into 15-minute blocks and stored in listaDataSet instead of the request, so callers
 * read them through getListaDataSet after generating. That list is shared by every call on the
 * instance and nothing here clears it.
 */
package com.valtaria.trackers.conversores;

import android.content.Context;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.valtaria.trackers.commons.Actividad;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TcxAGooglefit extends TcxAOtroGenerico {

	// Separacion de las listas en bloques de tiempo (minutos)
	public static final int MINUTOS_SPLIT = 15;

	/**
	 * Used only to stamp the app package name on every data source built below.
	 */
	private Context context;
	/**
	 * Receives one data set per sample stream per 15-minute block, in build order; a block with no
	 * samples still adds an empty data set.
	 */
	private List<DataSet> listaDataSet;

	public TcxAGooglefit(Context context) {
		this.context = context;
		listaDataSet = new ArrayList<DataSet>();
	}

	/**
	 * Returns the live list itself, so it holds the data sets of every generation made with this
	 * instance, not just the last one.
	 */
	public List<DataSet> getListaDataSet() {
		return listaDataSet;
	}

	/**
	 * Genera actividad para GoogleFit con los atributos de una actividad
	 * 
	 * @param archivo
	 *            Archivo de donde se crea la actividad
	 * @param actividad
	 *            Actividad de donde tomar título, descripción, tiempo en
	 *            movimiento y distancia (puede ser null)
	 * @param tipoDeporte
	 *            Tipo de deporte como FitnessActivities.*
	 * @return la petición de inserción de la sesión creada
	 * @throws Exception
	 */
	public SessionInsertRequest generarActividadGooglefit(File archivo,
			Actividad actividad, String tipoDeporte) throws Exception {
		String name, description;
		// Without actividad these stay null, so the overload takes active time from duracionTotal
		// and keeps the distance already in distanciaTotal.
		Integer tiempoEnMovimiento = null;
		Double distancia = null;

		// Inicializamos según el fichero
		generarArrays(archivo);
		calcularVelocidades();
		calcularDesniveles();

		// Determinamos Identificador
		String identifier = "SMT_" + fechaInicio.getTimeInMillis();

		// Determinamos título y descripción
		name = "";
		description = "";

		// A null title or description leaves the empty string, so the session name and stream
		// names such as " - distance" never carry a null.
		if (actividad != null) {
			if (actividad.getTitulo() != null)
				name = actividad.getTitulo();
			if (actividad.getDescripcion() != null)
				description = actividad.getDescripcion();
			// Both are passed on as read, null included; a zero or negative distance is ignored by
			// the overload and the file total is kept.
			tiempoEnMovimiento = actividad.getTiempoEnMovimiento();
			distancia = actividad.getDistancia();
		}

		// Llamada a la generación
		return generarActividadGooglefit(identifier, tipoDeporte, name,
				description, tiempoEnMovimiento, distancia);
	}

	/**
	 * Genera una sesión de GoogleFit completa
	 * 
	 * @param identificador
	 *            Identificador de la sesión
	 * @param tipoDeporte
	 *            Tipo de deporte como FitnessActivities.*
	 * @param nombre
	 *            Nombre de la sesión
	 * @param descripcion
	 *            Descripción de la sesión
	 * @param tiempoEnMovimiento
	 *            Tiempo real en movimiento (segundos)
	 * @param distancia
	 *            Distancia total
	 * @return la petición de inserción de la sesión creada
	 */
	private SessionInsertRequest generarActividadGooglefit(
			String identificador, String tipoDeporte,
			String nombre, String descripcion,
			Integer tiempoEnMovimiento, Double distancia) {

		// Creamos la sesión
		if (distancia != null && distancia > 0)
			distanciaTotal = distancia;
		// A positive floor keeps the end time after the start and the fallback speed divisor
		// non-zero. A positive distancia above replaces the distance taken from the file.
		if (duracionTotal <= 0)
			duracionTotal = 1;

		// With more than two samples the end is the last sample's time; otherwise it is start plus
		// duracionTotal seconds, e.g. 1800 puts the end 1,800,000 ms after the start.
		long fin;
		if (tiempos.size() > 2) {
			fin = tiempos.get(tiempos.size() - 1).getTimeInMillis();
		} else {
			fin = fechaInicio.getTimeInMillis() + ((long) duracionTotal) * 1000;
		}

		// Active time is tiempoEnMovimiento seconds times 1000, falling back to duracionTotal;
		// e.g. 1250 s moving gives 1,250,000 ms even when start to end spans longer.
		Session session = new Session.Builder()
				.setName(nombre)
				.setDescription(descripcion)
				.setIdentifier(identificador)
				.setActivity(tipoDeporte)
				.setStartTime(fechaInicio.getTimeInMillis(),
						TimeUnit.MILLISECONDS).setEndTime(fin, TimeUnit.MILLISECONDS)
				.setActiveTime(
						(tiempoEnMovimiento == null ? (long) duracionTotal
								: tiempoEnMovimiento) * 1000,
						TimeUnit.MILLISECONDS).build();

		// Only the segment, calories and summary distance and speed sets go into this builder;
		// every per-sample set goes to listaDataSet instead.
		SessionInsertRequest.Builder builder = new SessionInsertRequest.Builder()
				.setSession(session);

		// Añadimos segmento
		DataSource dataSource = new DataSource.Builder()
				.setAppPackageName(context.getPackageName())
				.setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
				.setStreamName(nombre + " - activity segments").setType(DataSource.TYPE_RAW).build();

		// A single segment point spans the whole session and carries tipoDeporte as its activity.
		DataPoint dataPointCaloriesSegments = DataPoint
				.builder(dataSource)
				.setTimeInterval(session.getStartTime(TimeUnit.MILLISECONDS),
						session.getEndTime(TimeUnit.MILLISECONDS),
						TimeUnit.MILLISECONDS)
				.setActivityField(Field.FIELD_ACTIVITY, tipoDeporte)
				.build();

		// Unlike the sets that follow, this add is not wrapped, so an exception from building or
		// adding the segment leaves the method.
		builder.addDataSet(DataSet.builder(dataSource)
				.add(dataPointCaloriesSegments).build());

		// Añadimos calorias
		dataSource = new DataSource.Builder()
				.setAppPackageName(context.getPackageName())
				.setDataType(DataType.TYPE_CALORIES_EXPENDED)
				.setStreamName(nombre + " - calories").setType(DataSource.TYPE_RAW).build();

		// Calories are one value over the whole session, narrowed from caloriasTotal to float.
		DataPoint dataPointCalories = DataPoint
				.builder(dataSource)
				.setTimeInterval(session.getStartTime(TimeUnit.MILLISECONDS),
						session.getEndTime(TimeUnit.MILLISECONDS),
						TimeUnit.MILLISECONDS)
				.setField(Field.FIELD_CALORIES, (float) caloriasTotal).build();

		// If building or adding fails, the request is still returned, just without calories.
		try {
			builder.addDataSet(DataSet.builder(dataSource)
					.add(dataPointCalories).build());
		} catch (Exception e) {
			// se descarta y se continua
		}

		// Añadimos distancia y velocidad
		if (distancias.size() <= 2) {
			// Summary distance is written only when the distance stream has two entries or fewer;
			// with more, the per-block deltas below replace it and the request gets neither
			// summary set.
			dataSource = new DataSource.Builder()
					.setAppPackageName(context.getPackageName())
					.setDataType(DataType.TYPE_DISTANCE_DELTA)
					.setStreamName(nombre + " - distance").setType(DataSource.TYPE_RAW)
					.build();

			DataPoint dataPointDistance = DataPoint
					.builder(dataSource)
					.setTimeInterval(session.getStartTime(TimeUnit.MILLISECONDS),
							session.getEndTime(TimeUnit.MILLISECONDS),
							TimeUnit.MILLISECONDS)
					.setField(Field.FIELD_DISTANCE, (float) distanciaTotal).build();

			try {
				builder.addDataSet(DataSet.builder(dataSource)
						.add(dataPointDistance).build());
			} catch (Exception e) {
				// se descarta y se continua
			}

			// Nested under the distance check, so a summary speed also needs a short distance
			// stream, and a speed stream of more than two samples suppresses it.
			if (velocidades.size() <= 2) {
				dataSource = new DataSource.Builder()
						.setAppPackageName(context.getPackageName())
						.setDataType(DataType.TYPE_SPEED)
						.setStreamName(nombre + " - speed").setType(DataSource.TYPE_RAW).build();

				DataPoint.Builder speedDataPointBuilder = DataPoint
						.builder(dataSource)
						.setTimeInterval(
								session.getStartTime(TimeUnit.MILLISECONDS),
								session.getEndTime(TimeUnit.MILLISECONDS),
								TimeUnit.MILLISECONDS);
				// Example: distanciaTotal 5000 over 1250 s moving gives 4.0; with no moving time,
				// 5000 over a duracionTotal of 2000 gives 2.5.
				if (tiempoEnMovimiento != null && tiempoEnMovimiento > 0) {
					speedDataPointBuilder.setField(Field.FIELD_SPEED, (float) (distanciaTotal / tiempoEnMovimiento));
				} else if (duracionTotal > 0) {
					speedDataPointBuilder.setField(Field.FIELD_SPEED, (float) (distanciaTotal / duracionTotal));
				}

				try {
					builder.addDataSet(DataSet.builder(dataSource)
							.add(speedDataPointBuilder.build()).build());
				} catch (Exception e) {
					// se descarta y se continua
				}
			}
		}

		// Añadimos las demas listas
		if (tiempos.size() > 2) {
			// Blocks are MINUTOS_SPLIT minutes, 900,000 ms, counted from fechaInicio; count is the
			// block number.
			int count = 0;
			long finIntervalo;
			long inicioIntervalo;
			inicioIntervalo = fechaInicio.getTimeInMillis()
					+ count
					* (MINUTOS_SPLIT * 60 * 1000L);
			finIntervalo = fechaInicio.getTimeInMillis() + (count + 1)
					* (MINUTOS_SPLIT * 60 * 1000L);
			// The do-while always runs the first block, then continues while a block starts at or
			// before fin; for a 40-minute span blocks start at 0, 900,000 and 1,800,000 ms, and
			// the next start of 2,700,000 ends the loop.
			do {
				long tiempo, tiempoSiguiente;
				// Añadimos cadencia
				if (cadencias.size() > 2) {
					// Any tipoDeporte containing "biking" gets pedaling cadence; every other sport
					// gets step cadence, both filled through FIELD_RPM.
					if (tipoDeporte.contains("biking"))
						dataSource = new DataSource.Builder()
								.setAppPackageName(context.getPackageName())
								.setDataType(
										DataType.TYPE_CYCLING_PEDALING_CADENCE)
								.setStreamName(
										nombre + " - cadence").setType(DataSource.TYPE_RAW)
								.build();
					else
						dataSource = new DataSource.Builder()
								.setAppPackageName(context.getPackageName())
								.setDataType(
										DataType.TYPE_STEP_COUNT_CADENCE)
								.setStreamName(
										nombre + " - cadence").setType(DataSource.TYPE_RAW)
								.build();

					DataSet.Builder cadenceDataSetBuilder = DataSet.builder(dataSource);
					// Each sample whose time falls inside the block covers the span up to the next
					// sample, and the last sample runs to the session end; every stream below
					// repeats this scan.
					for (int i = 0; i < tiempos.size(); i++) {
						tiempo = tiempos.get(i).getTimeInMillis();
						if (tiempo >= inicioIntervalo
								&& tiempo < finIntervalo) {
							if (i < tiempos.size() - 1)
								tiempoSiguiente = tiempos.get(i + 1)
										.getTimeInMillis();
							else
								tiempoSiguiente = session
										.getEndTime(TimeUnit.MILLISECONDS);

							// Zero or negative spans are skipped, which drops repeated timestamps
							// and also the last sample when fin equals its own time.
							if (tiempo < tiempoSiguiente) {
								DataPoint cadenceDataPoint = DataPoint
										.builder(dataSource)
										.setTimeInterval(tiempo,
												tiempoSiguiente,
												TimeUnit.MILLISECONDS)
										.setField(Field.FIELD_RPM,
												cadencias.get(i).floatValue())
										.build();
								// A point the builder rejects is dropped on its own and the scan
								// of the block continues.
								try {
									cadenceDataSetBuilder
											.add(cadenceDataPoint);
								} catch (Exception e) {
									// se descarta y se continua
								}
							}
						}
					}
					// Added even when no sample fell inside this block.
					listaDataSet.add(cadenceDataSetBuilder.build());
				}

				// Añadimos distancia
				if (distancias.size() > 2) {
					dataSource = new DataSource.Builder()
							.setAppPackageName(context.getPackageName())
							.setDataType(DataType.TYPE_DISTANCE_DELTA)
							.setStreamName(nombre + " - distance").setType(DataSource.TYPE_RAW)
							.build();

					DataSet.Builder distanceDataSetBuilder = DataSet.builder(dataSource);
					// distancias is read as a running total; each point holds the step from the
					// previous sample, e.g. 0, 12.5 and 30 give 0, 12.5 and 17.5.
					float distanciaAnterior = 0;
					for (int i = 0; i < tiempos.size(); i++) {
						tiempo = tiempos.get(i).getTimeInMillis();
						if (tiempo >= inicioIntervalo
								&& tiempo < finIntervalo) {
							if (i < tiempos.size() - 1)
								tiempoSiguiente = tiempos.get(i + 1)
										.getTimeInMillis();
							else
								tiempoSiguiente = session
										.getEndTime(TimeUnit.MILLISECONDS);

							if (tiempo < tiempoSiguiente) {
								DataPoint distanceDataPoint = DataPoint
										.builder(dataSource)
										.setTimeInterval(tiempo,
												tiempoSiguiente,
												TimeUnit.MILLISECONDS)
										.setField(Field.FIELD_DISTANCE,
												distancias.get(i).floatValue()
														- distanciaAnterior)
										.build();
								try {
									distanceDataSetBuilder
											.add(distanceDataPoint);
								} catch (Exception e) {
									// se descarta y se continua
								}
							}
						}

						// Updated for every sample, inside the block or not, so the first point of
						// a later block holds only its own step rather than the whole distance so
						// far.
						distanciaAnterior = distancias.get(i).floatValue();
					}
					listaDataSet.add(distanceDataSetBuilder.build());
				}

				// Añadimos Ritmo cardiaco
				if (corazones.size() > 2) {
					// Heart rate, power and speed use the same per-sample scan, each writing its
					// own list's value at index i as the point's single field.
					dataSource = new DataSource.Builder()
							.setAppPackageName(context.getPackageName())
							.setDataType(DataType.TYPE_HEART_RATE_BPM)
							.setStreamName(nombre + " - heart_rate").setType(DataSource.TYPE_RAW)
							.build();

					DataSet.Builder heartrateDataSetBuilder = DataSet.builder(dataSource);
					for (int i = 0; i < tiempos.size(); i++) {
						tiempo = tiempos.get(i).getTimeInMillis();
						if (tiempo >= inicioIntervalo
								&& tiempo < finIntervalo) {
							if (i < tiempos.size() - 1)
								tiempoSiguiente = tiempos.get(i + 1)
										.getTimeInMillis();
							else
								tiempoSiguiente = session
										.getEndTime(TimeUnit.MILLISECONDS);

							if (tiempo < tiempoSiguiente) {
								DataPoint hrDataPoint = DataPoint
										.builder(dataSource)
										.setTimeInterval(tiempo,
												tiempoSiguiente,
												TimeUnit.MILLISECONDS)
										.setField(Field.FIELD_BPM,
												corazones.get(i).floatValue())
										.build();
								try {
									heartrateDataSetBuilder.add(hrDataPoint);
								} catch (Exception e) {
									// se descarta y se continua
								}
							}
						}
					}
					listaDataSet.add(heartrateDataSetBuilder.build());
				}

				// Añadimos Potencia
				if (potencias.size() > 2) {
					dataSource = new DataSource.Builder()
							.setAppPackageName(context.getPackageName())
							.setDataType(DataType.TYPE_POWER_SAMPLE)
							.setStreamName(nombre + " - power").setType(DataSource.TYPE_RAW)
							.build();

					DataSet.Builder powerDataSetBuilder = DataSet.builder(dataSource);
					for (int i = 0; i < tiempos.size(); i++) {
						tiempo = tiempos.get(i).getTimeInMillis();
						if (tiempo >= inicioIntervalo
								&& tiempo < finIntervalo) {
							if (i < tiempos.size() - 1)
								tiempoSiguiente = tiempos.get(i + 1)
										.getTimeInMillis();
							else
								tiempoSiguiente = session
										.getEndTime(TimeUnit.MILLISECONDS);

							if (tiempo < tiempoSiguiente) {
								DataPoint powerDataPoint = DataPoint
										.builder(dataSource)
										.setTimeInterval(tiempo,
												tiempoSiguiente,
												TimeUnit.MILLISECONDS)
										.setField(Field.FIELD_WATTS,
												potencias.get(i).floatValue())
										.build();

								try {
									powerDataSetBuilder.add(powerDataPoint);
								} catch (Exception e) {
									// se descarta y se continua
								}
							}
						}
					}
					listaDataSet.add(powerDataSetBuilder.build());
				}

				// Añadimos Velocidad
				if (velocidades.size() > 2) {
					// Sample speeds only reach this branch when the summary speed above was
					// skipped, so the two never appear together.
					dataSource = new DataSource.Builder()
							.setAppPackageName(context.getPackageName())
							.setDataType(DataType.TYPE_SPEED)
							.setStreamName(nombre + " - speed").setType(DataSource.TYPE_RAW)
							.build();

					DataSet.Builder speedDataSetBuilder = DataSet.builder(dataSource);
					for (int i = 0; i < tiempos.size(); i++) {
						tiempo = tiempos.get(i).getTimeInMillis();
						if (tiempo >= inicioIntervalo
								&& tiempo < finIntervalo) {
							if (i < tiempos.size() - 1)
								tiempoSiguiente = tiempos.get(i + 1)
										.getTimeInMillis();
							else
								tiempoSiguiente = session
										.getEndTime(TimeUnit.MILLISECONDS);

							if (tiempo < tiempoSiguiente) {
								DataPoint speedDataPoint = DataPoint
										.builder(dataSource)
										.setTimeInterval(tiempo,
												tiempoSiguiente,
												TimeUnit.MILLISECONDS)
										.setField(Field.FIELD_SPEED,
												velocidades.get(i)
														.floatValue()).build();
								try {
									speedDataSetBuilder.add(speedDataPoint);
								} catch (Exception e) {
									// se descarta y se continua
								}
							}
						}
					}
					listaDataSet.add(speedDataSetBuilder.build());
				}

				// Añadimos GPS
				if (latitudes.size() > 2) {
					dataSource = new DataSource.Builder()
							.setAppPackageName(context.getPackageName())
							.setDataType(DataType.TYPE_LOCATION_SAMPLE)
							.setStreamName(nombre + " - location").setType(DataSource.TYPE_RAW)
							.build();

					DataSet.Builder geolocationDataSetBuilder = DataSet.builder(dataSource);
					for (int i = 0; i < tiempos.size(); i++) {
						tiempo = tiempos.get(i).getTimeInMillis();
						if (tiempo >= inicioIntervalo
								&& tiempo < finIntervalo) {
							if (i < tiempos.size() - 1)
								tiempoSiguiente = tiempos.get(i + 1)
										.getTimeInMillis();
							else
								tiempoSiguiente = session
										.getEndTime(TimeUnit.MILLISECONDS);

							if (tiempo < tiempoSiguiente) {
								// Longitude, latitude and altitude are read at the same index i as
								// tiempos, so these lists are expected to be at least as long as
								// it.
								DataPoint.Builder geolocationDataPoint = DataPoint
										.builder(dataSource)
										.setTimeInterval(tiempo,
												tiempoSiguiente,
												TimeUnit.MILLISECONDS)
										.setField(Field.FIELD_LONGITUDE,
												longitudes.get(i).floatValue())
										.setField(Field.FIELD_LATITUDE,
												latitudes.get(i).floatValue());

								// Altitude is set only when elevaciones has more than two entries;
								// otherwise points carry position and accuracy alone.
								if (elevaciones.size() > 2)
									geolocationDataPoint
											.setField(
													Field.FIELD_ALTITUDE,
													elevaciones.get(i)
															.floatValue());

								// Accuracy is a fixed 1 for every point, not a measured value.
								geolocationDataPoint.setField(
										Field.FIELD_ACCURACY, 1f);

								try {
									geolocationDataSetBuilder
											.add(geolocationDataPoint.build());
								} catch (Exception e) {
									// se descarta y se continua
								}
							}
						}
					}
					listaDataSet.add(geolocationDataSetBuilder.build());
				}

				// The next block starts exactly where this one ended, recomputed from fechaInicio
				// and count.
				count++;
				inicioIntervalo = fechaInicio.getTimeInMillis() + count
						* (MINUTOS_SPLIT * 60 * 1000L);
				finIntervalo = fechaInicio.getTimeInMillis() + (count + 1)
						* (MINUTOS_SPLIT * 60 * 1000L);
			} while (inicioIntervalo <= fin);
		}

		// Construimos y devolvemos la sesión construida
		return builder.build();
	}

}
