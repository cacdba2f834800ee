/*
 * Connects the app's tracker abstraction to the Runtastic web services: it logs in with the user's
 * credentials, lists and downloads sessions, uploads activity files, and reads or writes the
 * user's weight. Every request goes through postApi, which signs it with a SHA-1 token built from
 * the app key, the app secret and the current timestamp, and adds the bearer token once
 * iniciarSesion has stored it. Downloads decode the binary GPS and heart-rate traces of a session
 * into parallel arrays and pass them to GeneradorTcx, then convert the result to GPX when that is
 * requested. The syncedUntil cursor is shared state: obtenerActividades resets it and advances it
 * page by page, and subirActividad passes it into the upload payload and stores the value the
 * server returns.
 */
package com.valtaria.trackers;

import android.util.Base64;

import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.GeneradorTcx;
import com.valtaria.trackers.conversores.GpxToTcx;
import com.valtaria.trackers.conversores.TcxAGpx;
import com.valtaria.trackers.conversores.TcxARuntastic;
import com.valtaria.trackers.deportes.DeportesRuntastic;
import com.valtaria.trackers.models.ModelsRuntastic;
import com.valtaria.utils.PesoUtils;
import com.valtaria.utils.TrackerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Runtastic extends Tracker {

	private static final String GRANT_TYPE = "password";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String APP_KEY = "com.runtastic.android";
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	private static final String APP_VERSION = "11.24.1";
	/**
	 * Set by a successful login and used as the path segment when guardarPeso writes the user
	 * record.
	 */
	private String idUsuario;
	/**
	 * Stays null until login succeeds, and while it is null postApi sends no Authorization header.
	 */
	private String accessToken;
	/**
	 * Server sync cursor; "0" asks for sessions from the beginning.
	 */
	private String syncedUntil = "0";

	public Runtastic() {
	}

	@Override
	public void iniciarSesion()
			throws Exception {

		// The login body carries the client id, the app secret, the "password" grant type, the
		// user name and the decrypted password.
		ModelsRuntastic.LoginPost loginPost = new ModelsRuntastic.LoginPost(CLIENT_ID, APP_SECRET, GRANT_TYPE, usuario,
				getPasswordDescifrado());
		String respuesta = postApi("https://appws.runtastic.com/webapps/services/auth/v2/login/runtastic",
				gson.toJson(loginPost));
		// postApi returns this literal for HTTP 401 to 403, so rejected credentials end here with
		// idUsuario and accessToken left unchanged.
		if (respuesta.equals("No autorizado")) {
			error = ErrorTracker.DATOS_INCORRECTOS;
			return;
		}
		ModelsRuntastic.Login login = gson.fromJson(respuesta, ModelsRuntastic.Login.class);
		idUsuario = login.me.id;
		accessToken = login.accessToken;
		// In scenario 1 the full activity list is loaded right after login, and subirActividad
		// later scans that list for duplicate ids.
		if (escenario == 1) {
			actividades = obtenerActividades(Integer.MAX_VALUE, "tcx");
		}
		// The format slot takes a session id.
		urlActividades = "https://www.runtastic.com/sport-sessions/%s";
	}

	@Override
	public void cerrarSesion()
			throws Exception {
		postApi("https://appws.runtastic.com/webapps/services/auth/logout", "");
	}

	@Override
	public ArrayList<Actividad> obtenerActividades(int limite, String tipoArchivo)
			throws Exception {
		ArrayList<Actividad> actividades = new ArrayList<>();
		syncedUntil = "0";
		boolean moreItemsAvailable = true;
		// Pages through the sync endpoint 50 sessions at a time, and each response supplies the
		// next cursor and the moreItemsAvailable flag that ends the loop.
		while (moreItemsAvailable) {
			String respuesta = postApi("https://appws.runtastic.com/webapps/services/runsessions/v3/sync",
					"{\"perPage\":\"50\",\"syncedUntil\":\"" + syncedUntil + "\"}");
			ModelsRuntastic.ActividadesRuntastic actividadesRuntastic = gson.fromJson(respuesta,
					ModelsRuntastic.ActividadesRuntastic.class);
			// Any errors field aborts the whole listing, with the raw response as the exception
			// message.
			if (actividadesRuntastic.errors != null) {
				throw new RuntimeException(respuesta);
			}
			syncedUntil = actividadesRuntastic.syncedUntil;
			moreItemsAvailable = actividadesRuntastic.moreItemsAvailable;
			if (actividadesRuntastic.sessions != null) {
				for (ModelsRuntastic.Session session: actividadesRuntastic.sessions) {
					// Null entries and sessions that carry a deletedAt value are skipped.
					if (session == null || session.deletedAt != null) {
						continue;
					}
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(session.startTime);
					String notas = null;
					if (session.additionalInfoData != null && session.additionalInfoData.notes != null) {
						notas = session.additionalInfoData.notes;
					}
					// The sinMapa argument is the inverse of gpsTraceAvailable.
					Actividad actividad = new Actividad(-1, this, session.id, getDeporte(session.sportTypeId), calendar,
							null, false, !session.gpsTraceAvailable, tipoArchivo, null, notas);
					// Duration and pause are in milliseconds, so 1,800,000 + 60,000 gives 1860 s
					// here, while the moving time below uses duration alone and gives 1800 s.
					int duracion = (int) (session.duration + session.pause) / 1000;
					actividad.setDuracion(duracion);
					actividad.setDistancia(session.distance);
					// Heart rate comes from heartRateData when it is present and otherwise falls
					// back to the pulse fields of additionalInfoData.
					if (session.heartRateData != null) {
						actividad.setMediaCorazon(session.heartRateData.avg);
						actividad.setMaximaCorazon(session.heartRateData.max);
					} else if (session.additionalInfoData != null) {
						actividad.setMediaCorazon(session.additionalInfoData.pulseAvg);
						actividad.setMaximaCorazon(session.additionalInfoData.pulseMax);
					}
					actividad.setCalorias((int) Math.round(session.calories));
					actividad.setTiempoEnMovimiento((int) session.duration / 1000);
					// Skips an activity that Actividad.equals reports as already collected.
					if (!actividades.contains(actividad)) {
						actividades.add(actividad);
					}
				}
			}
		}
		// Sorting and then reversing leaves the list in the reverse of Actividad's natural order.
		Collections.sort(actividades);
		Collections.reverse(actividades);
		return actividades;
	}

	@Override
	public void bajarActividad(Actividad actividad)
			throws Exception {
		// The details request asks for the GPS trace, the heart-rate trace and the heart-rate
		// zones.
		String respuesta = postApi(
				"https://appws.runtastic.com/webapps/services/runsessions/v2/" + actividad.getIdTracker() + "/details",
				"{\"includeGpsTrace\":{\"include\":\"true\",\"version\":\"1\"},\"includeHeartRateTrace\":{\"include\":\"true\",\"version\":\"1\"},\"includeHeartRateZones\":\"true\"}");
		ModelsRuntastic.DetalleActividad detalleActividad = gson.fromJson(respuesta,
				ModelsRuntastic.DetalleActividad.class);
		ModelsRuntastic.Session session = detalleActividad.runSessions;
		File archivoActividad = actividad.getArchivoActividad();
		// A TCX target is written directly. A GPX target goes through a temporary aux.tcx in the
		// same folder, which is converted and then deleted. Any other file type writes nothing.
		if (actividad.getTipoArchivo().equals("tcx")) {
			rellenarArrays(session, archivoActividad);
		} else if (actividad.getTipoArchivo().equals("gpx")) {
			File auxFile = new File(archivoActividad.getParent(), "aux.tcx");
			rellenarArrays(session, auxFile);
			new TcxAGpx().generateGpx(auxFile, archivoActividad);
			auxFile.delete();
		}
	}

	@Override
	public Actividad subirActividad(Actividad actividad)
			throws Exception {
		// The title and description are joined with " - " only when both exist. For example, "Run"
		// and "Easy" give "Run - Easy", "Run" alone gives "Run", and neither gives an empty string
		// that later becomes null.
		String titulo = actividad.getTitulo() == null ? "" : actividad.getTitulo();
		titulo = titulo + ((actividad.getTitulo() == null || actividad.getDescripcion() == null) ? "" : " - ");
		String descripcion = titulo + (actividad.getDescripcion() == null ? "" : actividad.getDescripcion());
		File archivoActividad = actividad.getArchivoActividad();
		String deporteRuntastic = getDeporteInverso(actividad.getDeporte());
		// GPX input is first converted to aux.tcx, because the payload builder below is given a
		// TCX file.
		if (archivoActividad.getName().toLowerCase().endsWith(".gpx")) {
			File auxFile = new File(archivoActividad.getParent(), "aux.tcx");
			new GpxToTcx().generateTcx(archivoActividad, auxFile, actividad.getCalorias());
			archivoActividad = auxFile;
		}
		String jsonCrear = new TcxARuntastic().generarSubidaRuntastic(archivoActividad, actividad, syncedUntil,
				deporteRuntastic);
		// The aux.tcx converted from a GPX is no longer needed.
		if (!archivoActividad.equals(actividad.getArchivoActividad()))
			archivoActividad.delete();
		// Uploads use the same sync endpoint as listing, and the response lists the created
		// sessions.
		String respuesta = postApi("https://appws.runtastic.com/webapps/services/runsessions/v3/sync", jsonCrear);
		ModelsRuntastic.ActividadesRuntastic actividadesRuntastic = gson.fromJson(respuesta,
				ModelsRuntastic.ActividadesRuntastic.class);
		// When the response holds no sessions, the payload is logged through escribirExcepciones,
		// the error is set and null is returned.
		if (actividadesRuntastic == null || actividadesRuntastic.sessions == null
				|| actividadesRuntastic.sessions.isEmpty()) {
			escribirExcepciones(jsonCrear);
			error = ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
			return null;
		}
		syncedUntil = actividadesRuntastic.syncedUntil;
		String id = getIdTracker(actividadesRuntastic, actividad);
		// Compares the returned id with the activities loaded at login and reports a duplicate if
		// it is already there.
		for (int i = 0; i < actividades.size(); i++) {
			if (actividades.get(i).getIdTracker().equals(id)) {
				error = ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA;
				return null;
			}
		}
		// Maps the Runtastic sport name back to an id, so unknown names end up as 22 through
		// getDeporte.
		int deporte = getDeporte(deporteRuntastic);
		Actividad actividadNueva = new Actividad(-1, this, id, deporte, actividad.getFechaInicio(),
				actividad.getTimeZone(), true, actividad.isSinMapa(), "tcx", null,
				descripcion.isEmpty() ? null : descripcion);
		actividadNueva.setCalorias(actividad.getCalorias());
		actividadNueva.setDuracion(actividad.getDuracion());
		actividadNueva.setDistancia(actividad.getDistancia());
		actividadNueva.setMediaCorazon(actividad.getMediaCorazon());
		actividadNueva.setMaximaCorazon(actividad.getMaximaCorazon());
		actividadNueva.setPrivada(false);
		return actividadNueva;
	}

	@Override
	public Peso obtenerPeso()
			throws Exception {
		String respuesta = postApi("https://appws.runtastic.com/webapps/services/users/me", "{}");
		ModelsRuntastic.PesoRuntastic pesoRuntastic = gson.fromJson(respuesta, ModelsRuntastic.PesoRuntastic.class);
		// Converts kilograms to rounded grams; for example, 72.4567 kg becomes 72457 g.
		int gramos = (int) Math.round(pesoRuntastic.userInfo.userData.weight.doubleValue() * 1000);
		// The weight is dated today at local midnight, not at the moment the server recorded it.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		peso = new Peso(gramos, calendar);
		return peso;
	}

	@Override
	public void guardarPeso(Peso peso)
			throws Exception {
		// Reads the full user record first, so the write sends every existing field with only the
		// weight changed.
		String respuesta = postApi("https://appws.runtastic.com/webapps/services/users/me", "{}");
		ModelsRuntastic.PesoRuntastic pesoRuntastic = gson.fromJson(respuesta, ModelsRuntastic.PesoRuntastic.class);
		ModelsRuntastic.UserData userData = pesoRuntastic.userInfo.userData;
		userData.weight = peso.getGramos() / 1000d;
		String json = gson.toJson(userData);
		postApi("https://appws.runtastic.com/webapps/services/users/" + idUsuario, json);
		//Comprobar que se ha guardado correctamente
		respuesta = postApi("https://appws.runtastic.com/webapps/services/users/me", "{}");
		pesoRuntastic = gson.fromJson(respuesta, ModelsRuntastic.PesoRuntastic.class);
		// Rereads the record and compares the requested weight, formatted to three decimals (72457
		// g becomes 72.457), with the stored value at a 0.1 tolerance. A mismatch only sets
		// ERROR_GUARDAR_PESO and does not throw.
		if (!PesoUtils
				.sonEquivalentes(Double.parseDouble(String.format(Locale.ENGLISH, "%.3f", (peso.getGramos() / 1000d))),
						pesoRuntastic.userInfo.userData.weight.doubleValue(), 0.1)) {
			error = ErrorTracker.ERROR_GUARDAR_PESO;
		}
	}

	/**
	 * Hashes "--key--secret--date--" with SHA-1 as lowercase hex, and fechaISO must be the same
	 * string sent as the X-Date header.
	 */
	private String getAuthorisationToken(String fechaISO)
			throws NoSuchAlgorithmException {
		String auth = String.format("--%s--%s--%s--", APP_KEY, APP_SECRET, fechaISO);
		auth = generarHashSha1(auth).toLowerCase().replace("-", "");
		return auth;
	}

	/**
	 * Hashes the UTF-8 bytes of the text.
	 */
	private static String generarHashSha1(String texto)
			throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.reset();
		md.update(texto.getBytes(StandardCharsets.UTF_8));
		byte[] digest = md.digest();
		return byteToHex(digest);
	}

	/**
	 * Each byte becomes two zero-padded lowercase hex digits, with negative bytes printed as
	 * unsigned, so a 20-byte SHA-1 digest gives 40 characters.
	 */
	private static String byteToHex(byte[] bytes) {
		Formatter formatter = new Formatter();
		for (byte b: bytes) {
			formatter.format("%02x", b);
		}
		String ret = formatter.toString();
		formatter.close();
		return ret;
	}

	private String postApi(String url, String json)
			throws Exception {
		// The timestamp is formatted once in the device's time zone and reused for both X-Date and
		// the auth token, which keeps the two identical.
		String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
		RequestBody body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
		Request.Builder builder = new Request.Builder().url(url).post(body)
				.addHeader("Content-Type", "application/json").addHeader("X-App-Key", APP_KEY)
				.addHeader("X-App-Version", APP_VERSION).addHeader("X-Auth-Token", getAuthorisationToken(fecha))
				.addHeader("X-Date", fecha);
		if (accessToken != null) {
			builder.addHeader("Authorization", "Bearer " + accessToken);
		}
		Call call = okHttpClient.newCall(builder.build());
		Response response = call.execute();
		// Only codes 401, 402 and 403 close the response and return the sentinel; every other
		// status, including 400 and 404, returns the body text.
		if (response.code() > 400 && response.code() < 404) {
			response.close();
			return "No autorizado";
		}
		return Objects.requireNonNull(response.body()).string();
	}

	@Override
	public int getDeporte(String deporte) {
		// Sport names not in the table map to id 22.
		Integer id = DeportesRuntastic.deportes.get(deporte);
		if (id == null) {
			return 22;
		}
		return id;
	}

	@Override
	public String getDeporteInverso(int idDeporte) {
		// Ids not in the table fall back to the name stored for id 22.
		String nombre = DeportesRuntastic.deportesInverso.get(idDeporte);
		if (nombre == null) {
			return DeportesRuntastic.deportesInverso.get(22);
		} else {
			return nombre;
		}
	}

	/**
	 * Builds parallel arrays from the session's traces and writes them as TCX to archivoActividad.
	 */
	private void rellenarArrays(ModelsRuntastic.Session session, File archivoActividad)
			throws Exception {
		ArrayList<Double> tiemposNavegacion = new ArrayList<>();
		ArrayList<Double> tiemposFrecuencia = new ArrayList<>();
		ArrayList<Double> longitudes = new ArrayList<>();
		ArrayList<Double> latitudes = new ArrayList<>();
		ArrayList<Double> elevaciones = new ArrayList<>();
		ArrayList<Double> velocidades = new ArrayList<>();
		ArrayList<Double> distancias = new ArrayList<>();
		ArrayList<Double> fCardiacas = new ArrayList<>();

		// GPS points are read only when the session flags a trace and the trace text is present;
		// otherwise every GPS array stays empty.
		if (session.gpsTraceAvailable && session.gpsData != null && session.gpsData.trace != null) {
			List<ModelsRuntastic.PuntoGps> puntosGps = parseGPSData(session.gpsData.trace);
			for (int i = 0; i < puntosGps.size(); i++) {
				ModelsRuntastic.PuntoGps puntoGps = puntosGps.get(i);
				// Descartar puntos que no avanzan en el tiempo
				if (!tiemposNavegacion.isEmpty()
						&& tiemposNavegacion.get(tiemposNavegacion.size() - 1) >= puntoGps.time) {
					continue;
				}
				tiemposNavegacion.add(puntoGps.time.doubleValue());
				longitudes.add(puntoGps.longitude.doubleValue());
				latitudes.add(puntoGps.latitude.doubleValue());
				elevaciones.add(puntoGps.elevation.doubleValue());
				// Converts km/h to m/s, so 18 km/h becomes 5 m/s. A null speed stays null so that
				// the lists stay aligned by index.
				velocidades.add(puntoGps.speed == null ? null : puntoGps.speed.doubleValue() / 3.6);
				distancias.add(puntoGps.distance.doubleValue());
			}
		}

		if (session.heartRateAvailable && session.heartRateData != null && session.heartRateData.trace != null) {
			List<ModelsRuntastic.HeartData> puntosCor = parseHeartData(session.heartRateData.trace);
			for (int i = 0; i < puntosCor.size(); i++) {
				ModelsRuntastic.HeartData heartData = puntosCor.get(i);
				// Like the GPS loop, this drops any sample whose time is not later than the last
				// kept one; for example, times 1000, 1000, 900, 2000 keep only 1000 and 2000.
				if (!tiemposFrecuencia.isEmpty()
						&& tiemposFrecuencia.get(tiemposFrecuencia.size() - 1) >= heartData.time) {
					continue;
				}
				tiemposFrecuencia.add(heartData.time.doubleValue());
				fCardiacas.add((double) heartData.heartRate);
			}
		}
		GeneradorTcx genTcx = new GeneradorTcx();
		genTcx.tiemposLongitudes = TrackerUtils.listToArray(tiemposNavegacion);
		// Every kept GPS point adds one entry to each GPS list, so all GPS channels share one time
		// array, while heart rate keeps its own timeline.
		genTcx.tiemposLatitudes = genTcx.tiemposLongitudes;
		genTcx.tiemposAltitudes = genTcx.tiemposLongitudes;
		genTcx.tiemposSpeeds = genTcx.tiemposLongitudes;
		genTcx.tiemposDistances = genTcx.tiemposLongitudes;
		genTcx.tiemposHeartRates = TrackerUtils.listToArray(tiemposFrecuencia);
		genTcx.longitudes = TrackerUtils.listToArray(longitudes);
		genTcx.latitudes = TrackerUtils.listToArray(latitudes);
		genTcx.altitudes = TrackerUtils.listToArray(elevaciones);
		genTcx.speeds = TrackerUtils.listToArray(velocidades);
		genTcx.distances = TrackerUtils.listToArray(distancias);
		genTcx.heartRates = TrackerUtils.listToArray(fCardiacas);
		genTcx.startTime = Calendar.getInstance();
		genTcx.startTime.setTimeInMillis(session.startTime);
		genTcx.calories = session.calories;
		genTcx.distance = (double) session.distance;
		// Session duration is in milliseconds and is stored here in seconds.
		genTcx.duration = session.duration / 1000.0;
		if (session.heartRateData != null) {
			genTcx.avgHeartRate = session.heartRateData.avg;
			genTcx.maxHeartRate = session.heartRateData.max;
		} else if (session.additionalInfoData != null) {
			genTcx.avgHeartRate = session.additionalInfoData.pulseAvg;
			genTcx.maxHeartRate = session.additionalInfoData.pulseMax;
		}
		if (session.speedData != null) {
			// The maximum speed is also converted from km/h to m/s.
			genTcx.maxSpeed = session.speedData.max / 3.6;
		}
		genTcx.generateTcx(archivoActividad);
	}

	/**
	 * The trace can span several lines, so each line is Base64-decoded on its own and the bytes
	 * are concatenated in order.
	 */
	private byte[] decodificarTraza(String trace)
			throws Exception {
		String[] parts = trace.split("\\n");
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (String part: parts) {
			outputStream.write(Base64.decode(part, Base64.DEFAULT));
		}
		return outputStream.toByteArray();
	}

	private List<ModelsRuntastic.PuntoGps> parseGPSData(String base64)
			throws Exception {
		if (base64 == null) {
			return null;
		}
		byte[] decoded = decodificarTraza(base64);
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decoded);
		DataInputStream in = new DataInputStream(byteArrayInputStream);
		// DataInputStream reads big-endian, so the first four bytes give the record count, and
		// that many fixed-size records follow.
		int count = in.readInt();
		List<ModelsRuntastic.PuntoGps> ret = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ret.add(parsePuntoGps(in));
		}
		return ret;
	}

	private List<ModelsRuntastic.HeartData> parseHeartData(String base64)
			throws Exception {
		if (base64 == null) {
			return null;
		}
		byte[] decoded = decodificarTraza(base64);
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decoded);
		DataInputStream in = new DataInputStream(byteArrayInputStream);
		int count = in.readInt();
		List<ModelsRuntastic.HeartData> ret = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ret.add(parsePuntoHeart(in));
		}
		return ret;
	}

	/**
	 * Each record is 38 bytes: an 8-byte time, three floats, a 2-byte value read only to keep
	 * alignment, a float speed, two ints, and two shorts.
	 */
	private ModelsRuntastic.PuntoGps parsePuntoGps(DataInputStream in)
			throws Exception {
		ModelsRuntastic.PuntoGps puntoGps = new ModelsRuntastic.PuntoGps();
		puntoGps.time = in.readLong();
		puntoGps.longitude = in.readFloat();
		puntoGps.latitude = in.readFloat();
		puntoGps.elevation = in.readFloat();
		in.readShort();
		puntoGps.speed = in.readFloat();
		puntoGps.elapsed = in.readInt();
		puntoGps.distance = in.readInt();
		puntoGps.elevationGain = in.readShort();
		puntoGps.elevationLoss = in.readShort();
		return puntoGps;
	}

	/**
	 * Each record is 18 bytes: an 8-byte time, an unsigned byte heart rate from 0 to 255, one
	 * skipped byte, and two ints.
	 */
	private ModelsRuntastic.HeartData parsePuntoHeart(DataInputStream in)
			throws Exception {
		ModelsRuntastic.HeartData heartData = new ModelsRuntastic.HeartData();
		heartData.time = in.readLong();
		heartData.heartRate = in.readUnsignedByte();
		in.readByte();
		heartData.elapsed = in.readInt();
		heartData.distance = in.readInt();
		return heartData;
	}

	/**
	 * Picks the returned session whose start time matches the uploaded activity to the
	 * millisecond, and falls back to the first session's id when none matches.
	 */
	private String getIdTracker(ModelsRuntastic.ActividadesRuntastic actividades, Actividad actividadSubida) {
		for (int i = 0; i < actividades.sessions.size(); i++) {
			if (actividadSubida.getFechaInicio().getTimeInMillis() == actividades.sessions.get(i).startTime) {
				return actividades.sessions.get(i).id;
			}
		}
		return actividades.sessions.get(0).id;
	}
}
