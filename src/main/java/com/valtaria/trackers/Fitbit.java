/*
 * Connects the tracker framework to the Fitbit web API. A password-grant login stores a bearer
 * token that the API helpers send, so the token must exist before listing, downloading, uploading
 * or weighing. Activity lists are fetched in pages of 20 and mapped into Actividad objects, with
 * sport codes, times in seconds and distance in meters. Downloads rewrite TCX timestamps to UTC
 * and can convert them to GPX. Weight is read from and written to the body log, and a save is
 * checked by reading back the newest entry. Several failures are reported through the inherited
 * error field rather than by throwing.
 */
package com.valtaria.trackers;

import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.TcxAGpx;
import com.valtaria.trackers.deportes.DeportesFitbit;
import com.valtaria.trackers.models.ModelsFitbit.ActividadFitbit;
import com.valtaria.trackers.models.ModelsFitbit.ActividadesFitbit;
import com.valtaria.trackers.models.ModelsFitbit.Activities;
import com.valtaria.trackers.models.ModelsFitbit.LoginApi;
import com.valtaria.trackers.models.ModelsFitbit.PesoFitbit;
import com.valtaria.trackers.models.ModelsFitbit.Weight;
import com.valtaria.utils.ActividadUtils;
import com.valtaria.utils.CalendarUtils;
import com.valtaria.utils.PesoUtils;
import com.valtaria.utils.TcxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class Fitbit extends Tracker {

	/**
	 * OAuth access token set by iniciarSesion. It is null until a login succeeds, and postApi
	 * omits the authorization header only while it is null.
	 */
	private String bearer;
	/**
	 * Raw JSON of the last list page requested, held in a field so the retry handler can log it
	 * after a parse failure.
	 */
	private String pageActividades;
	/**
	 * Formats day-only dates in UTC for the beforeDate parameter of the weight list requests.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	static {
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void iniciarSesion() throws Exception {
		// Password-grant token request, sent through postApi while bearer is still null, so no
		// authorization header is attached.
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		parametros.add(new BasicNameValuePair("grant_type", "password"));
		parametros.add(new BasicNameValuePair("username", this.usuario));
		parametros.add(new BasicNameValuePair("password", this.getPasswordDescifrado()));
		parametros.add(new BasicNameValuePair("session-data", "{\"browser-name\":\"Chrome\","
				+ "\"browser-version\":\"71.0.3578.98\","
				+ "\"os-name\":\"Windows\","
				+ "\"os-version\":\"10\","
				+ "\"device-model\":\"\","
				+ "\"device-manufacturer\":\"\","
				+ "\"device-name\":\"Windows\"}"));
		parametros.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
		parametros.add(new BasicNameValuePair("access_token", "on"));
		parametros.add(new BasicNameValuePair("enableRefreshToken", "true"));

		String respuesta = postApi("https://api.fitbit.com/oauth2/token", parametros);
		LoginApi login = gson.fromJson(respuesta, LoginApi.class);
		// A non-null errors array means the login failed. The credential message maps to
		// DATOS_INCORRECTOS, anything else is logged as a connection error, and bearer stays
		// unset.
		if (login.errors != null){
			if (respuesta.contains("Invalid username/password")){
				error = ErrorTracker.DATOS_INCORRECTOS;
			} else {
				this.escribirExcepciones(respuesta);
				error = ErrorTracker.ERROR_CONEXION;
			}
			return;
		}
		this.bearer = login.access_token;

		// In scenario 1 the whole history is loaded at once, because Integer.MAX_VALUE keeps
		// paging until the API returns an empty page. This must come after bearer is assigned,
		// since listing needs the token.
		if (this.escenario == 1){
			actividades = this.obtenerActividades(Integer.MAX_VALUE, "tcx");
		}

		urlActividades = "https://www.fitbit.com/activities/exercise/%s";
	}
	
	@Override
	public void cerrarSesion() throws Exception {
		getFitbit("https://www.fitbit.com/logout");
	}
	
	@Override
	public ArrayList<Actividad> obtenerActividades(int numActividades, String extension) throws Exception {
		ArrayList<Actividad> actividadesNuevas = new ArrayList<Actividad>();
		// Pages are requested 20 at a time, newest first, and offset advances by 20 per page.
		int offset = 0;

		ActividadesFitbit actividadesTracker = null;
		do {
			// Each page gets up to five attempts. intentos starts at 1, and the fifth failure
			// raises it to 6, so that exception is rethrown.
			int intentos = 1;
			boolean noRepetir = false;
			do{
				try {
					pageActividades = getApi("https://api.fitbit.com/1.2/user/-/activities/list.json?"
							+ "beforeDate=4001-01-01&limit=20&offset=" + offset + "&sort=desc");
					actividadesTracker = gson.fromJson(pageActividades, ActividadesFitbit.class);
					noRepetir = true;
				} catch (Exception e1){
					escribirExcepciones(pageActividades); escribirExcepciones(pageActividades);
					escribirExcepciones(e1); escribirExcepciones(e1);
					if (++intentos > 5)
						throw e1;
				}
			} while (!noRepetir);

			for (int i = 0; i < actividadesTracker.activities.size(); i++){
				Activities act = actividadesTracker.activities.get(i);
				// Entries without a start time are skipped, since they cannot be dated.
				if (act.startTime == null)
					continue;

				Calendar fecha = CalendarUtils.getCalendarValue(act.startTime);

				int deporte = getDeporte(act.activityTypeId + "");

				String nombre = act.activityName;
				if (nombre != null && nombre.trim().isEmpty()){
					nombre = null;
				}

				// The id is the log id as a string, and the flag passed from hasGps is its
				// negation.
				Actividad actividad = new Actividad(-1, this, act.logId + "", deporte, fecha, 
						null, false, !act.hasGps, extension, nombre, null);

				// Calories are set only when positive and are rounded, e.g. 412.6 becomes 413.
				if (act.calories > 0){
					actividad.setCalorias((int)Math.round(act.calories));
				}

				// Durations arrive in milliseconds and are stored in seconds. Without an active
				// duration, the total duration also serves as moving time.
				actividad.setDuracion((int)act.duration / 1000);

				if (act.activeDuration != null){
					actividad.setTiempoEnMovimiento(act.activeDuration.intValue() / 1000);
				} else {
					actividad.setTiempoEnMovimiento((int)act.duration / 1000);
				}

				// Distance is normalised to meters: 5.2 Kilometer gives 5200, Meter is kept as is,
				// and any other or missing unit is multiplied by 1609.347.
				if ("Kilometer".equals(act.distanceUnit)){
					actividad.setDistancia(act.distance * 1000);
				} else if ("Meter".equals(act.distanceUnit)){
					actividad.setDistancia(act.distance);
				} else {
					actividad.setDistancia(act.distance * 1609.347);
				}

				actividadesNuevas.add(actividad);
			}
			// Paging stops after an empty page or once the requested count is reached. Because
			// whole pages are added, the result can exceed numActividades by up to 19.
			offset += 20;
		} while (actividadesTracker.activities.size() > 0 && actividadesNuevas.size() < numActividades);
		
		// Sorting by Actividad's natural order and then reversing gives the opposite of that
		// order, whatever order the pages arrived in.
		Collections.sort(actividadesNuevas);
		Collections.reverse(actividadesNuevas);
				
		return actividadesNuevas;
	}
	
	@Override
	public void bajarActividad(Actividad actividad) throws Exception {
		File archivo = actividad.getArchivoActividad();
		// Any exception from the download, the conversion or the property reading ends in
		// TcxUtils.crearArchivoSinGPS instead of propagating.
		try {
			// TCX is written straight to the target file. GPX is made by downloading to aux.tcx in
			// the same folder, converting it and deleting the temporary file. Any other type skips
			// the download.
			if (actividad.getTipoArchivo().equals("tcx")){
				getFitbitArchivo("https://api.fitbit.com/1.1/user/-/activities/" + actividad.getIdTracker() + ".tcx", archivo);
			} else if (actividad.getTipoArchivo().equals("gpx")){
				File tcx = new File(archivo.getParent(),"aux.tcx");
				this.getFitbitArchivo("https://api.fitbit.com/1.1/user/-/activities/" + actividad.getIdTracker() + ".tcx", tcx);
				TcxAGpx conv = new TcxAGpx();
				conv.generateGpx(tcx, archivo);
				tcx.delete();
			}
			ActividadUtils.leerPropiedadesDesdeArchivo(actividad.actualizarActividad(false), actividad);
		} catch (Exception e){
			TcxUtils.crearArchivoSinGPS(actividad);
		}
	}

	@Override
	public Actividad subirActividad(Actividad actividad) throws Exception {
		String deporteStr = getDeporteInverso(actividad.getDeporte());

		int duracion = 0;
		// Moving time is preferred over total duration when present. Either is in seconds and is
		// sent in milliseconds, e.g. 1800 becomes 1800000.
		if (actividad.getTiempoEnMovimiento() == null){
			duracion = actividad.getDuracion();
		} else {
			duracion = actividad.getTiempoEnMovimiento().intValue();
		}

		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		parametros.add(new BasicNameValuePair("activityTypeId", getDeporteInverso(actividad.getDeporte())));
		parametros.add(new BasicNameValuePair("manualCalories", actividad.getCalorias() + ""));
		parametros.add(new BasicNameValuePair("startTime", CalendarUtils.formatCalendarWithTimezone(actividad.getFechaInicio())));
		parametros.add(new BasicNameValuePair("duration", duracion * 1000 + ""));
		// Distance is sent in kilometers and only when positive, e.g. 8000 m is sent as 8.0.
		if (actividad.getDistancia() > 0.0){
			parametros.add(new BasicNameValuePair("manualDistance", actividad.getDistancia() / 1000 + ""));
		}

		String respuesta = postApi("https://api.fitbit.com/1.1/user/-/activities.json", parametros);
		ActividadFitbit act = gson.fromJson(respuesta, ActividadFitbit.class);
		// A response without activityLog counts as a failed upload: it is logged and null is
		// returned, without setting error.
		if (act != null && act.activityLog != null){		
			String idTracker = act.activityLog.logId + "";
			String nombre = act.activityLog.activityName;
			// If the returned log id is already among the loaded activities, the upload is flagged
			// as a duplicate and null is returned.
			for (int i = 0; i < actividades.size(); i++){
				if (actividades.get(i).getIdTracker().equals(idTracker)){
					error = ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA;
					return null;
				}
			}

			int deporte = this.getDeporte(deporteStr);

			// The returned copy keeps the source's start time, calories, duration and distance.
			// Its sport is mapped back through getDeporte and its name comes from the API.
			Actividad actividadSubida = new Actividad(-1, this, idTracker, deporte, actividad.getFechaInicio(),
					null, true, true, "tcx", nombre, null);

			actividadSubida.setCalorias(actividad.getCalorias());
			actividadSubida.setDuracion(actividad.getDuracion());
			actividadSubida.setDistancia(actividad.getDistancia());
			actividadSubida.setPrivada(false);

			return actividadSubida;

		} else {
			escribirExcepciones(respuesta);
			return null;
		}
	}

	@Override
	public Peso obtenerPeso() throws Exception {
		// beforeDate is set to tomorrow so that entries logged today fall before the bound. With
		// sort=desc, the first element is the newest entry.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		String respuesta = getApi("https://api.fitbit.com/1.1/user/-/body/log/weight/list.json?limit=20&offset=0&sort=desc&"
				+ "beforeDate=" + sdf.format(cal.getTime()));
		PesoFitbit wjson = gson.fromJson(respuesta, PesoFitbit.class);

		// With no entries, get(0) throws to the caller. Kilograms become whole grams, e.g. 72.46
		// gives 72460.
		Weight weight = wjson.weight.get(0);

		int gramos = (int)Math.round(weight.weight * 1000);
		cal = Calendar.getInstance();
		// The log id is treated as an epoch-millisecond time and shifted back by the default
		// zone's offset at that instant, e.g. one hour less in a UTC+1 zone.
		cal.setTimeInMillis(weight.logId - TimeZone.getDefault().getOffset(weight.logId));

		peso = new Peso(gramos, cal);
		if (weight.fat != null){
			peso.setGrasaPorcentaje(weight.fat);
			// Fat mass is derived from the percentage, e.g. 72460 g at 18.5 gives 13405 g after
			// rounding.
			peso.setGrasaGramos((int)Math.round(peso.getGramos() * weight.fat / 100));
		}
		if (weight.bmi != null){
			peso.setBmi(weight.bmi);
		}

		return peso;
	}

	@Override
	public void guardarPeso(Peso peso) throws Exception {
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		// The day and the time of the entry are both those of the weight's own zone.
		parametros.add(new BasicNameValuePair("date", String.format(Locale.ENGLISH, "%tF", peso.getFecha())));
		parametros.add(new BasicNameValuePair("time", String.format(Locale.ENGLISH, "%tT", peso.getFecha())));
		// Grams are sent as kilograms, e.g. 72500 becomes 72.5. The pair is kept in a variable so
		// it can be removed from the list afterwards.
		NameValuePair param = new BasicNameValuePair("weight", peso.getGramos() / 1000.0 + "");
		parametros.add(param);
		postApi("https://api.fitbit.com/1/user/-/body/log/weight.json", parametros);

		// The fat entry reuses the same date and time pairs, with the weight pair swapped for the
		// percentage.
		if (peso.getGrasaPorcentaje() != null){
			parametros.remove(param);
			parametros.add(new BasicNameValuePair("fat", peso.getGrasaPorcentaje() + ""));
			postApi("https://api.fitbit.com/1/user/-/body/log/fat.json", parametros);
		}

		// The save is verified by reading back the newest entry. ERROR_GUARDAR_PESO is set when
		// PesoUtils.sonEquivalentes rejects the sent and received kilograms at a tolerance of 0.1,
		// while the method itself still returns normally.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		String respuesta = getApi("https://api.fitbit.com/1.1/user/-/body/log/weight/list.json?limit=20&offset=0&sort=desc&"
				+ "beforeDate=" + sdf.format(cal.getTime()));
		PesoFitbit pesoRecibido = gson.fromJson(respuesta, PesoFitbit.class);
		double pesoRecibidoKilogramos = pesoRecibido.weight.get(0).weight;
		if (!PesoUtils.sonEquivalentes(peso.getGramos() / 1000.0, 
				pesoRecibidoKilogramos, 0.1 /*error medición*/)){
			error = ErrorTracker.ERROR_GUARDAR_PESO;
		}
	}

	/**
	 * Posts the pairs as a UTF-8 form and returns the whole response body, with a newline after
	 * each line.
	 */
	private String postApi(String url, List<NameValuePair> parametros) throws Exception {
		HttpPost post = new HttpPost(url);
		if (bearer != null){
			post.setHeader("authorization", "Bearer " + bearer);
		}
		post.setEntity(new UrlEncodedFormEntity(parametros, "UTF-8"));
		HttpResponse response = client.execute(post);
		BufferedReader rd = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent()));
		String inputLine;
		StringBuilder siteString = new StringBuilder();
		while ((inputLine = rd.readLine()) != null) {
			siteString.append(inputLine);
			siteString.append("\n");
		}
		return siteString.toString();
	}

	/**
	 * Requests a page on the main site with browser-like headers and reads the body to its end,
	 * discarding it. It is used only by cerrarSesion.
	 */
	private void getFitbit(String url) throws Exception {
		HttpGet get = new HttpGet(url);
		get.setHeader("Host", "www.fitbit.com");
		get.setHeader("User-Agent", "Mozilla/5.0");
		get.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		get.setHeader("Accept-Language", "en-US,en;q=0.5");
		HttpResponse response = client.execute(get);
		BufferedReader rd = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent()));
		// Consume the response body without keeping it
		while (rd.readLine() != null) {
		}
	}

	/**
	 * Authenticated GET that returns the full body with newline-terminated lines, read the same
	 * way as in postApi.
	 */
	private String getApi(String url) throws Exception {
		HttpGet get = new HttpGet(url);
		get.setHeader("authorization", "Bearer " + bearer);
		HttpResponse response = client.execute(get);
		BufferedReader rd = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent()));
		String line;
		StringBuilder sb = new StringBuilder();
		while ((line = rd.readLine()) != null) {
			sb.append(line);
			sb.append('\n');
		}
		return sb.toString();
	}
	
	/**
	 * Streams a TCX file into archivo, overwriting it. Each timestamp on Lap StartTime, Id and
	 * Time lines is rewritten to UTC as yyyy-MM-dd'T'HH:mm:ss'Z'.
	 */
	private void getFitbitArchivo(String url, File archivo) throws Exception {
		HttpGet get = new HttpGet(url);
		get.setHeader("User-Agent", "Mozilla/5.0");
		get.setHeader("Accept", "text/plain, */*; q=0.01");
		get.setHeader("Accept-Language", "en-US,en;q=0.5");
		get.setHeader("content-type", "application/x-www-form-urlencoded; charset=UTF-8");
		get.setHeader("authorization", "Bearer " + bearer);
		HttpResponse response = client.execute(get);
		
		SimpleDateFormat sdfconUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		sdfconUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		BufferedReader rd = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent()));
		String line;
		FileWriter fw = new FileWriter(archivo, false);
		try {
			while ((line = rd.readLine()) != null) {
				// Only the first of the three markers found on a line is handled, checked in this
				// order. The closing marker must follow the value on the same line, otherwise
				// substring throws. replace changes every copy of the value on that line.
				int idx = line.indexOf("<Lap StartTime=\"");
				if (idx >= 0){
					int idx2 = line.indexOf("\">");
					String fecha = line.substring(idx + "<Lap StartTime=\"".length(),
							idx2);

					Calendar cal = CalendarUtils.getCalendarValue(fecha);
					line = line.replace(fecha, sdfconUTC.format(cal.getTime()));

				} else {
					idx = line.indexOf("<Id>");
					if (idx >= 0){
						int idx2 = line.indexOf("</Id>");
						String fecha = line.substring(idx + "<Id>".length(),
								idx2);

						Calendar cal = CalendarUtils.getCalendarValue(fecha);
						line = line.replace(fecha, sdfconUTC.format(cal.getTime()));
					
					} else {
						idx = line.indexOf("<Time>");
						if (idx >= 0){
							int idx2 = line.indexOf("</Time>");
							String fecha = line.substring(idx + "<Time>".length(),
									idx2);

							Calendar cal = CalendarUtils.getCalendarValue(fecha);
							line = line.replace(fecha, sdfconUTC.format(cal.getTime()));
						}
					}
				}

				fw.append(line).append('\n');
			}
		} finally {
			rd.close();
			fw.close();
		}
	}
	
	@Override
	public int getDeporte(String tipoDeporteActividad) {
		// The id is used as a string key, and unmapped ids fall back to 22.
		Integer tipoDeporte = DeportesFitbit.deportes.get(tipoDeporteActividad);
		if (tipoDeporte == null){
			tipoDeporte = 22; //Otro
		}
		return tipoDeporte;
	}
	
	@Override
	public String getDeporteInverso(int tipoDeporteMySyncTrack){
		// Unmapped internal sport codes fall back to the entry for 22, so the result is null only
		// if that entry is missing too.
		String deporte = DeportesFitbit.deportesInverso.get(tipoDeporteMySyncTrack);
		if (deporte == null){
			deporte = DeportesFitbit.deportesInverso.get(22); //Otro
		}
		return deporte;
	}
}
