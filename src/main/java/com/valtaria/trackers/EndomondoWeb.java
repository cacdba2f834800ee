/*
 * Synchronizes workouts and body weight between the app and the Endomondo website by acting like a
 * browser: it scrapes HTML pages and calls the site's JSON endpoints under one cookie session.
 * Every request goes through a dispatcher that uses HttpURLConnection below Android M and the
 * shared Apache client from M upward. Both paths share the CSRF token, the user id and the
 * relative form address held in fields. Two AsyncTasks run the bulk export and import: each logs
 * in, reads the workout list through tratarPracticas, moves files one at a time with up to three
 * attempts and a fresh login between attempts, and finally deletes the session. The Tracker
 * overrides reuse the same login, upload and patch steps for one-off sync calls, and each must run
 * after a login, because the token and user id it captures go into every later request.
 */
package com.valtaria.trackers;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.valtaria.R;
import com.valtaria.iu.ExportImportFragment;
import com.valtaria.utils.CalendarUtils;
import com.valtaria.utils.MySSLSocketFactory;
import com.valtaria.utils.PesoUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * client, cm, fragmento1, peso, actividades, actividadesExportacion and the sync settings used
 * below are not declared here; this class only fills and reads them.
 */
public class EndomondoWeb extends Tracker
{
	/**
	 * Maps the sport code that Endomondo sends as a JSON string to the app's sport number. Codes 0
	 * to 50 map to themselves, and 87 to 94 fill the gap as 51 to 58, so "90" becomes 54.
	 * getDeporte reads this map and falls back to 22 for any code that is not a key.
	 */
	public static final HashMap<String, Integer> deportes = new HashMap<>();
	/**
	 * Sent as the User-Agent header on every request, on both HTTP paths.
	 */
	final private transient String USER_AGENT = "Chrome/34.0.1847.137";
	/**
	 * Endomondo user id taken from the session POST response. Every /rest/v1/users/ address is
	 * built from it, so it stays null until a login succeeds.
	 */
	private transient String idUsuario;
	/**
	 * Relative "?x=..." address of the current step of the web import form. Each parser overwrites
	 * it, and the request that follows is sent to the new value.
	 */
	private transient String direccion;

	static
	{
		deportes.put("0", 0);
		deportes.put("1", 1);
		deportes.put("2", 2);
		deportes.put("3", 3);
		deportes.put("4", 4);
		deportes.put("5", 5);
		deportes.put("6", 6);
		deportes.put("7", 7);
		deportes.put("8", 8);
		deportes.put("9", 9);
		deportes.put("10", 10);
		deportes.put("11", 11);
		deportes.put("12", 12);
		deportes.put("13", 13);
		deportes.put("14", 14);
		deportes.put("15", 15);
		deportes.put("16", 16);
		deportes.put("17", 17);
		deportes.put("18", 18);
		deportes.put("19", 19);
		deportes.put("20", 20);
		deportes.put("21", 21);
		deportes.put("22", 22);
		deportes.put("23", 23);
		deportes.put("24", 24);
		deportes.put("25", 25);
		deportes.put("26", 26);
		deportes.put("27", 27);
		deportes.put("28", 28);
		deportes.put("29", 29);
		deportes.put("30", 30);
		deportes.put("31", 31);
		deportes.put("32", 32);
		deportes.put("33", 33);
		deportes.put("34", 34);
		deportes.put("35", 35);
		deportes.put("36", 36);
		deportes.put("37", 37);
		deportes.put("38", 38);
		deportes.put("39", 39);
		deportes.put("40", 40);
		deportes.put("41", 41);
		deportes.put("42", 42);
		deportes.put("43", 43);
		deportes.put("44", 44);
		deportes.put("45", 45);
		deportes.put("46", 46);
		deportes.put("47", 47);
		deportes.put("48", 48);
		deportes.put("49", 49);
		deportes.put("50", 50);
		// Codes 51 to 86 have no entry, so getDeporte turns them into 22.
		deportes.put("87", 51);
		deportes.put("88", 52);
		deportes.put("89", 53);
		deportes.put("90", 54);
		deportes.put("91", 55);
		deportes.put("92", 56);
		deportes.put("93", 57);
		deportes.put("94", 58);
	}

	/**
	 * Reverse of deportes, used for uploads: app sport number to Endomondo code string. Keys 0 to
	 * 58 undo deportes exactly, so 54 goes back to "90".
	 */
	public static final HashMap<Integer, String> deportesInverso = new HashMap<>();

	static
	{
		deportesInverso.put(0, "0");
		deportesInverso.put(1, "1");
		deportesInverso.put(2, "2");
		deportesInverso.put(3, "3");
		deportesInverso.put(4, "4");
		deportesInverso.put(5, "5");
		deportesInverso.put(6, "6");
		deportesInverso.put(7, "7");
		deportesInverso.put(8, "8");
		deportesInverso.put(9, "9");
		deportesInverso.put(10, "10");
		deportesInverso.put(11, "11");
		deportesInverso.put(12, "12");
		deportesInverso.put(13, "13");
		deportesInverso.put(14, "14");
		deportesInverso.put(15, "15");
		deportesInverso.put(16, "16");
		deportesInverso.put(17, "17");
		deportesInverso.put(18, "18");
		deportesInverso.put(19, "19");
		deportesInverso.put(20, "20");
		deportesInverso.put(21, "21");
		deportesInverso.put(22, "22");
		deportesInverso.put(23, "23");
		deportesInverso.put(24, "24");
		deportesInverso.put(25, "25");
		deportesInverso.put(26, "26");
		deportesInverso.put(27, "27");
		deportesInverso.put(28, "28");
		deportesInverso.put(29, "29");
		deportesInverso.put(30, "30");
		deportesInverso.put(31, "31");
		deportesInverso.put(32, "32");
		deportesInverso.put(33, "33");
		deportesInverso.put(34, "34");
		deportesInverso.put(35, "35");
		deportesInverso.put(36, "36");
		deportesInverso.put(37, "37");
		deportesInverso.put(38, "38");
		deportesInverso.put(39, "39");
		deportesInverso.put(40, "40");
		deportesInverso.put(41, "41");
		deportesInverso.put(42, "42");
		deportesInverso.put(43, "43");
		deportesInverso.put(44, "44");
		deportesInverso.put(45, "45");
		deportesInverso.put(46, "46");
		deportesInverso.put(47, "47");
		deportesInverso.put(48, "48");
		deportesInverso.put(49, "49");
		deportesInverso.put(50, "50");
		deportesInverso.put(51, "87");
		deportesInverso.put(52, "88");
		deportesInverso.put(53, "89");
		deportesInverso.put(54, "90");
		deportesInverso.put(55, "91");
		deportesInverso.put(56, "92");
		deportesInverso.put(57, "93");
		deportesInverso.put(58, "94");

		//Tipos no existentes en Endomondo
		deportesInverso.put(59, "91");
		// Several app numbers share a code here, so an upload followed by a download does not
		// always return the original number: 64, 65, 68, 70, 72, 74, 75 and 76 all come back as
		// 22, and 59 comes back as 55.
		deportesInverso.put(60, "30");
		deportesInverso.put(61, "31");
		deportesInverso.put(62, "1");
		deportesInverso.put(63, "6");
		deportesInverso.put(64, "22");
		deportesInverso.put(65, "22");
		deportesInverso.put(66, "4");
		deportesInverso.put(67, "46");
		deportesInverso.put(68, "22");
		deportesInverso.put(69, "10");
		deportesInverso.put(70, "22");
		deportesInverso.put(71, "90");
		deportesInverso.put(72, "22");
		deportesInverso.put(73, "2");
		deportesInverso.put(74, "22");
		deportesInverso.put(75, "22");
		deportesInverso.put(76, "22");
	}

	/**
	 * Pattern is year-month-day, 24-hour time and a literal " UTC" suffix. One static instance is
	 * shared by every object of this class.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");

	static
	{
		// Without this the formatter would use the device's zone even though the pattern prints
		// UTC.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Value of the CSRF_TOKEN cookie, captured by GetPageContent when its cookie flag is true. It
	 * is sent as the X-CSRF-TOKEN header on JSON calls and as the csrftoken field in import
	 * addresses and form posts, so a request made before any capture sends null.
	 */
	private String csrfToken;
	/**
	 * Raw set-cookie values from the last cookie-reading GET on the HttpURLConnection path.
	 */
	private List<String> cookies;
	/**
	 * Connection opened by the most recent HttpURLConnection request; each such request replaces
	 * it.
	 */
	private HttpURLConnection conn;


	/**
	 * Constructor for background sync. It installs the inherited cm as the JVM-wide default cookie
	 * handler so that HttpURLConnection requests carry its session. The Tracker overrides call
	 * setDefault(cm) again at their start, because the relogin steps and the tasks replace the
	 * default.
	 */
	public EndomondoWeb(Context context, int idService, String user, String password, String nombreDeporte, boolean login, boolean publicarPrivadas, Calendar fechaSincronizar, int sincronizarDatosGps)
	{
		super(context, idService, user, password, nombreDeporte, login, publicarPrivadas, fechaSincronizar, sincronizarDatosGps);

        this.client = MySSLSocketFactory.getNewHttpClient();

		CookieHandler.setDefault(cm);
	}


	/**
	 * Constructor for the export and import screen. It starts with an empty CookieManager, and
	 * each task installs another one when it starts running.
	 */
	public EndomondoWeb(String user, String password, ExportImportFragment importExportFragment, FileWriter ficheroExcepciones, boolean debug, int deporteDefecto, boolean sincronizarPrivadas)
	{
		super(user, password, importExportFragment, ficheroExcepciones, debug, deporteDefecto, sincronizarPrivadas);

		this.client = MySSLSocketFactory.getNewHttpClient();

		CookieHandler.setDefault(new CookieManager());
	}


	@Override
	public void obtenerArchivosActividades(String tipoArchivo, File directorio)
	{
		// The task runs off the UI thread and is handed to fragmento1 as the running task. With no
		// count and no dates it keeps every workout, because numPracticas stays Integer.MAX_VALUE.
		ObtenerArchivosPracticasTask obtenerArchivosPracticasTask = new ObtenerArchivosPracticasTask(tipoArchivo, directorio);
		obtenerArchivosPracticasTask.execute();

		fragmento1.setTaskEnEjecucion(obtenerArchivosPracticasTask);
	}


	@Override
	public void obtenerArchivosActividades(int numPracticas, String tipoArchivo, File directorio)
	{
		// After the task's sort only the first numPracticas workouts are kept. A count of 0 skips
		// the workout list and the downloads entirely.
		ObtenerArchivosPracticasTask obtenerArchivosPracticasTask = new ObtenerArchivosPracticasTask(numPracticas, tipoArchivo, directorio);
		obtenerArchivosPracticasTask.execute();

		fragmento1.setTaskEnEjecucion(obtenerArchivosPracticasTask);
	}


	@Override
	public void obtenerArchivosActividades(Calendar desde, Calendar hasta, String tipoArchivo, File directorio)
	{
		// Keeps workouts whose start is neither before desde nor after hasta, so both ends of the
		// range are included.
		ObtenerArchivosPracticasTask obtenerArchivosPracticasTask = new ObtenerArchivosPracticasTask(desde, hasta, tipoArchivo, directorio);
		obtenerArchivosPracticasTask.execute();

		fragmento1.setTaskEnEjecucion(obtenerArchivosPracticasTask);
	}


	@Override
	public void subirArchivosActividades(Actividad[] arrayActividades, File directorio, Peso peso)
	{
		// generarArchivosParaSubir turns the activities into a map from file to Actividad. The
		// task uploads the files in the map's iteration order and saves peso first when it is not
		// null.
		HashMap<File, Actividad> mapa = generarArchivosParaSubir(arrayActividades, directorio);

		SubirArchivosPracticasTask subirArchivosPracticasTask = new SubirArchivosPracticasTask(mapa, peso);
		subirArchivosPracticasTask.execute();

		fragmento1.setTaskEnEjecucion(subirArchivosPracticasTask);
	}


	/**
	 * Joins the pairs as name=value separated by '&', encoding each value as UTF-8 form data. For
	 * example, [a = "1 b", c = "2"] gives "a=1+b&c=2". Names after the first are encoded too; the
	 * first name is appended as given.
	 */
	private String toStringParams(List<NameValuePair> parameters) throws Exception
	{
		StringBuilder urlParameters = new StringBuilder();

		for(NameValuePair param : parameters)
		{
			if(urlParameters.length() == 0)
				urlParameters.append(param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8"));
			else
				urlParameters.append("&" + URLEncoder.encode(param.getName(), "UTF-8") + "=" + URLEncoder.encode(param.getValue(), "UTF-8"));
		}

		return urlParameters.toString();
	}


	/**
	 * Sends a JSON body with the X-CSRF-TOKEN header and returns the response body with a newline
	 * after each line. Below Android M it uses HttpURLConnection, whose cookies come from the
	 * default CookieHandler; from M upward it uses the shared Apache client.
	 */
	private String sendPost(String url, String entity) throws Exception
	{
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			return sendPostNormal(url, entity);
		else
			return sendPostApache(url, entity);
	}


	private String sendPostNormal(String url, String entity) throws Exception
	{
		URL obj = new URL(url);

		// The cast to HttpsURLConnection needs an https address, and every caller in this class
		// passes one.
		conn = (HttpsURLConnection) obj.openConnection();

		// Acts like a browser
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Host", "www.endomondo.com");
		conn.setRequestProperty("User-Agent", USER_AGENT);
		conn.setRequestProperty("Accept", "application/json, text/plain, */*");
		conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		conn.setRequestProperty("Accept-Charset", "UTF-8");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("Pragma", "no-cache");
		conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		conn.setRequestProperty("X-CSRF-TOKEN", csrfToken);
		// Without setDoOutput the getOutputStream call below would throw, because a connection is
		// input-only by default.
		conn.setDoOutput(true);

		// Send post request
		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		wr.writeBytes(entity);
		wr.flush();
		wr.close();

		// This call sends the request and waits for the status. A status of 400 or more makes
		// getInputStream below throw an IOException, which reaches the callers' retry loops.
		int responseCode = conn.getResponseCode();

		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String inputLine;

		StringBuffer response = new StringBuffer();

		while((inputLine = in.readLine()) != null)
		{
			response.append(inputLine + "\n");
		}

		in.close();

		return response.toString();
	}


	/**
	 * Unlike the HttpURLConnection path, an error status does not throw here. The error body is
	 * returned instead, and callers detect failure from its content, such as the "errors" key
	 * after a login.
	 */
	private String sendPostApache(String url, String entity) throws Exception
	{
		HttpPost post = new HttpPost(url);

		// add header
		post.setHeader("Host", "www.endomondo.com");
		post.setHeader("User-Agent", USER_AGENT);
		post.setHeader("Accept", "application/json, text/plain, */*");
		post.setHeader("Accept-Language", "en-US,en;q=0.5");
		post.setHeader("Accept-Charset", "UTF-8");
		post.setHeader("Connection", "keep-alive");
		post.setHeader("Pragma", "no-cache");
		post.setHeader("Content-Type", "application/json;charset=UTF-8");
		post.setHeader("X-CSRF-TOKEN", csrfToken);

		// UTF-8 matches the charset declared in the Content-Type header above.
		post.setEntity(new StringEntity(entity, "UTF-8"));

		HttpResponse response = client.execute(post);

		int responseCode = response.getStatusLine().getStatusCode();

		BufferedReader mainReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

		String inputLine;
		StringBuffer resultado = new StringBuffer();

		while((inputLine = mainReader.readLine()) != null)
		{
			resultado.append(inputLine + "\n");
		}

		return resultado.toString();
	}


	/**
	 * Used to change single fields of a workout and the user's weight, with the same dispatch rule
	 * as sendPost.
	 */
	private String sendPut(String url, String entity) throws Exception
	{
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			return sendPutNormal(url, entity);
		else
			return sendPutApache(url, entity);
	}


	private String sendPutNormal(String url, String entity) throws Exception
	{
		URL obj = new URL(url);
		conn = (HttpsURLConnection) obj.openConnection();

		// Acts like a browser
		conn.setUseCaches(false);
		conn.setRequestMethod("PUT");
		conn.setRequestProperty("Host", "www.endomondo.com");
		conn.setRequestProperty("User-Agent", USER_AGENT);
		conn.setRequestProperty("Accept", "application/json, text/plain, */*");
		conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		conn.setRequestProperty("Accept-Charset", "UTF-8");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		conn.setRequestProperty("X-CSRF-TOKEN", csrfToken);
		conn.setDoOutput(true);

		// Send put request
		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		wr.writeBytes(entity);
		wr.flush();
		wr.close();

		int responseCode = conn.getResponseCode();

		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String inputLine;

		StringBuffer response = new StringBuffer();

		while((inputLine = in.readLine()) != null)
		{
			response.append(inputLine + "\n");
		}

		in.close();

		return response.toString();
	}


	private String sendPutApache(String url, String entity) throws Exception
	{
		HttpPut put = new HttpPut(url);

		// add header
		put.setHeader("Host", "www.endomondo.com");
		put.setHeader("User-Agent", USER_AGENT);
		put.setHeader("Accept", "application/json, text/plain, */*");
		put.setHeader("Accept-Language", "en-US,en;q=0.5");
		put.setHeader("Accept-Charset", "UTF-8");
		put.setHeader("Connection", "keep-alive");
		put.setHeader("Pragma", "no-cache");
		put.setHeader("Content-Type", "application/json;charset=UTF-8");
		put.setHeader("X-CSRF-TOKEN", csrfToken);

		put.setEntity(new StringEntity(entity, "UTF-8"));

		HttpResponse response = client.execute(put);
		int responseCode = response.getStatusLine().getStatusCode();

		BufferedReader mainReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

		String inputLine;
		StringBuffer resultado = new StringBuffer();

		while((inputLine = mainReader.readLine()) != null)
		{
			resultado.append(inputLine + "\n");
		}

		return resultado.toString();
	}


	/**
	 * Plain GET that does not read cookies, so csrfToken is left as it is.
	 */
	private String GetPageContent(String url) throws Exception
	{
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			return GetPageContentNormal(url);
		else
			return GetPageContentApache(url);
	}


	private String GetPageContentNormal(String url) throws Exception
	{
		return GetPageContentNormal(url, false);
	}


	private String GetPageContentApache(String url) throws Exception
	{
		return GetPageContentApache(url, false);
	}


	/**
	 * When cookie is true, the GET also reads the set-cookie headers of the response and stores
	 * any CSRF_TOKEN value in csrfToken. Logins request the login page or the home page this way
	 * before posting their credentials.
	 */
	private String GetPageContent(String url, boolean cookie) throws Exception
	{
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			return GetPageContentNormal(url, cookie);
		else
			return GetPageContentApache(url, cookie);
	}


	private String GetPageContentNormal(String url, boolean cookie) throws Exception
	{
		String address = url;

		URL obj = new URL(address);
		conn = (HttpURLConnection) obj.openConnection();

		// default is GET
		conn.setRequestMethod("GET");

		conn.setUseCaches(false);

		// act like a browser
		conn.setRequestProperty("User-Agent", USER_AGENT);
		conn.setRequestProperty("Host", "www.endomondo.com");
		conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3");
		conn.setRequestProperty("Accept-Language", "es-ES,es;q=0.5");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("upgrade-insecure-requests", "1");

		// The call sends the request; an error status then makes getInputStream throw.
		int responseCode = conn.getResponseCode();

		BufferedReader mainReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

		String mainInputLine;
		StringBuffer resultado = new StringBuffer();

		while((mainInputLine = mainReader.readLine()) != null)
			resultado.append(mainInputLine + "\n");

		mainReader.close();

		if(cookie)
		{
			// The headers are read after the body has been consumed, and they stay available on
			// the same connection.
			cookies = conn.getHeaderFields().get("set-cookie");

			if(cookies != null)
			{
				for(int i = 0; i < cookies.size(); i++)
				{
					String cookieElegida = cookies.get(i);

					if(cookieElegida.contains("CSRF_TOKEN="))
					{
						// The value runs from just after "CSRF_TOKEN=" up to the next ';'. For
						// example, "CSRF_TOKEN=abc123; Path=/" gives "abc123". A value with no ';'
						// after it makes substring throw, and the caller's retry loop catches
						// that.
						int indiceInicial = cookieElegida.indexOf("CSRF_TOKEN=") + "CSRF_TOKEN=".length();
						int indiceFinal = cookieElegida.indexOf(";", indiceInicial);

						// If several cookies match, the last one wins.
						csrfToken = cookieElegida.substring(indiceInicial, indiceFinal);
					}
				}
			}
		}

		return resultado.toString();
	}


	private String GetPageContentApache(String url, boolean cookie) throws Exception
	{
		String address = url;

		HttpGet get = new HttpGet(address);

		get.setHeader("User-Agent", USER_AGENT);
		get.setHeader("Host", "www.endomondo.com");
		get.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3");
		get.setHeader("Accept-Language", "es-ES,es;q=0.5");
		get.setHeader("Connection", "keep-alive");
		get.setHeader("upgrade-insecure-requests", "1");

		HttpResponse response = client.execute(get);
		int responseCode = response.getStatusLine().getStatusCode();

		BufferedReader mainReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

		String mainInputLine;
		StringBuffer resultado = new StringBuffer();

		while((mainInputLine = mainReader.readLine()) != null)
		{
			resultado.append(mainInputLine + "\n");
		}

		if(cookie)
		{
			// toString on an Apache Header gives "Set-Cookie: name=value; ...", so the same search
			// for "CSRF_TOKEN=" works on it.
			Header[] cookies = response.getHeaders("set-cookie");

			if(cookies != null)
			{
				for(int i = 0; i < cookies.length; i++)
				{
					String cookieElegida = cookies[i].toString();

					if(cookieElegida.contains("CSRF_TOKEN="))
					{
						int indiceInicial = cookieElegida.indexOf("CSRF_TOKEN=") + "CSRF_TOKEN=".length();
						int indiceFinal = cookieElegida.indexOf(";", indiceInicial);

						csrfToken = cookieElegida.substring(indiceInicial, indiceFinal);
					}
				}
			}
		}

		return resultado.toString();
	}


	/**
	 * Sends a DELETE carrying the CSRF header and the XMLHttpRequest marker. Here it is always
	 * sent to /rest/session to end the login, and the response body is not read.
	 */
	private void deleteContent(String url) throws Exception
	{
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			deleteContentNormal(url);
		else
			deleteContentApache(url);
	}


	private void deleteContentNormal(String url) throws Exception
	{
		URL obj = new URL(url);
		conn = (HttpURLConnection) obj.openConnection();

		conn.setRequestMethod("DELETE");

		conn.setUseCaches(false);

		// act like a browser
		conn.setRequestProperty("User-Agent", USER_AGENT);
		conn.setRequestProperty("Host", "www.endomondo.com");
		conn.setRequestProperty("Accept", "*/*");
		conn.setRequestProperty("Accept-Language", "es-ES,es;q=0.5");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("X-CSRF-TOKEN", csrfToken);
		conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

		// HttpURLConnection connects lazily, so without this call the DELETE would never be sent.
		int responseCode = conn.getResponseCode();
	}


	private void deleteContentApache(String url) throws Exception
	{
		HttpDelete delete = new HttpDelete(url);

		// act like a browser
		delete.setHeader("User-Agent", USER_AGENT);
		delete.setHeader("Host", "www.endomondo.com");
		delete.setHeader("Accept", "*/*");
		delete.setHeader("Accept-Language", "es-ES,es;q=0.5");
		delete.setHeader("Connection", "keep-alive");
		delete.setHeader("X-CSRF-TOKEN", csrfToken);
		delete.setHeader("X-Requested-With", "XMLHttpRequest");

		// Nothing of the response is read beyond its status.
		HttpResponse response = client.execute(delete);
		int responseCode = response.getStatusLine().getStatusCode();
	}


	/**
	 * Gson target for the session POST response; only the id is read from it.
	 */
	private class User
	{
		private String id;
	}


	/**
	 * Gson target for one page of the workout history; data holds up to 20 workouts, matching the
	 * limit in the request.
	 */
	private class Data
	{
		private ArrayList<ActividadEndomondo> data;
	}

	/**
	 * Fields carry the JSON key names because Gson fills them by name. tratarPracticas multiplies
	 * distance by 1000 and rounds duration and calories to ints; live entries are skipped.
	 */
	private class ActividadEndomondo
	{
		private String id;
		private String sport;
		private double duration;
		private double distance;
		private double calories;
		private double heart_rate_avg;
		private double heart_rate_max;
		private String start_time;
		private String notes;
		private String title;
		private String message;
		private boolean has_points;
		private boolean is_live;
	}
	
	/**
	 * Gson target for a single workout. A show_workout of 2 marks it as private, and the same
	 * value is sent in PUT requests to make uploads private.
	 */
	private class ActividadEndomondoPagina
	{
		private int show_workout;
	}


	/**
	 * Downloads an export into rutaFichero, with the same dispatch rule as the other requests.
	 */
	private void GetPageContentArchivo(String url, File rutaFichero) throws Exception
	{
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			GetPageContentArchivoNormal(url, rutaFichero);
		else
			GetPageContentArchivoApache(url, rutaFichero);
	}


	private void GetPageContentArchivoNormal(String url, File rutaFichero) throws Exception
	{
		String address = url;

		URL obj = new URL(address);
		conn = (HttpURLConnection) obj.openConnection();

		// 1,000,000 ms is about 16.7 minutes for connecting and for each read, which leaves time
		// for large exports.
		conn.setConnectTimeout(1000000);
		conn.setReadTimeout(1000000);

		// default is GET
		conn.setRequestMethod("GET");

		conn.setUseCaches(false);

		conn.setRequestProperty("User-Agent", USER_AGENT);
		conn.setRequestProperty("Host", "www.endomondo.com");
		conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		conn.setRequestProperty("Accept-Language", "es-ES,es;q=0.5");

		int responseCode = conn.getResponseCode();

		BufferedReader mainReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

		String mainInputLine;
		
		// With append set to false the file is rewritten from the start on every attempt.
		FileWriter writer = new FileWriter(rutaFichero, false);
		boolean idEncontrado = false;

		while((mainInputLine = mainReader.readLine()) != null)
		{
			// En el primer <Id> se inserta el valor entrecomillado de la línea siguiente
			if(!idEncontrado && mainInputLine.contains("<Id>"))
			{
				// The line that contains "<Id>" is not written. It is replaced by the next line,
				// preceded by a new Id element.
				mainInputLine = mainReader.readLine();

				// The value is the text between the first and the last double quote of that next
				// line. For example, '  <Foo id="123">' yields "      <Id>123</Id>" followed by
				// that same line. Only the first match is rewritten, because of idEncontrado.
				mainInputLine = "      <Id>" + mainInputLine.substring(mainInputLine.indexOf("\"") + 1, mainInputLine.lastIndexOf("\"")) + "</Id>\n" + mainInputLine;
				
				idEncontrado = true;
			}
			
			writer.append(mainInputLine + "\n");
		}

		mainReader.close();

		writer.close();
	}


	private void GetPageContentArchivoApache(String url, File rutaFichero) throws Exception
	{
		String address = url;

		HttpGet get = new HttpGet(address);
		get.setHeader("Host", "www.endomondo.com");
		get.setHeader("User-Agent", USER_AGENT);
		get.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		get.setHeader("Accept-Language", "en-US,en;q=0.5");

		HttpResponse response = client.execute(get);
		int responseCode = response.getStatusLine().getStatusCode();

		BufferedReader mainReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

		String mainInputLine;
		
		// Same rewrite as the HttpURLConnection version; only the request headers differ.
		FileWriter writer = new FileWriter(rutaFichero, false);
        boolean idEncontrado = false;
	
		while((mainInputLine = mainReader.readLine()) != null)
		{
			// En el primer <Id> se inserta el valor entrecomillado de la línea siguiente
			if(!idEncontrado && mainInputLine.contains("<Id>"))
			{
				mainInputLine = mainReader.readLine();

				mainInputLine = "      <Id>" + mainInputLine.substring(mainInputLine.indexOf("\"") + 1, mainInputLine.lastIndexOf("\"")) + "</Id>\n" + mainInputLine;               
				
				idEncontrado = true;
			}
			
			writer.append(mainInputLine + "\n");
		}
		
		mainReader.close();
		
		writer.close();
	}


	/**
	 * Exports workouts to files in directorio. It logs in, optionally reads the weight, lists and
	 * filters the workouts, downloads each one, and then logs out. Progress lines go to the screen
	 * through publishProgress; a second value marks a line as an error.
	 */
	private class ObtenerArchivosPracticasTask extends AsyncTask<Void, String, Boolean>
	{
		private String tipoArchivo;
		/**
		 * Both stay null unless the date-range constructor is used, and a null desde selects
		 * filtering by count.
		 */
		private Calendar desde, hasta;
		/**
		 * Integer.MAX_VALUE means no count limit.
		 */
		private int numPracticas = Integer.MAX_VALUE;
		private File directorio;

		public ObtenerArchivosPracticasTask(String tipoArchivo, File directorio)
		{
			super();

			this.tipoArchivo = tipoArchivo;
			this.directorio = directorio;
		}


		public ObtenerArchivosPracticasTask(int numPracticas, String tipoArchivo, File directorio)
		{
			super();

			this.numPracticas = numPracticas;
			this.tipoArchivo = tipoArchivo;
			this.directorio = directorio;
		}


		public ObtenerArchivosPracticasTask(Calendar desde, Calendar hasta, String tipoArchivo, File directorio)
		{
			super();

			this.desde = desde;
			this.hasta = hasta;
			this.tipoArchivo = tipoArchivo;
			this.directorio = directorio;
		}


		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean finalizarProceso = false;
			String response = null;

			// Each export starts from an empty cookie jar, so no earlier session leaks into it.
			CookieHandler.setDefault(new CookieManager());

			int counter = 1;

			while(!finalizarProceso)
			{
				if(isCancelled())
					return false;

				try
				{
					// From the second attempt on, the message carries the attempt number.
					publishProgress(getString(R.string.estableciendo_conexion, "Endomondo") + (counter > 1 ? getString(R.string.intento, counter) : ""));

					// This GET captures the CSRF token that the session POST below needs in its
					// header.
					response = GetPageContent("https://www.endomondo.com/login", true);

					// escapeJava keeps the JSON valid: a password like a"b is sent as a\"b.
					String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";

					response = sendPost("https://www.endomondo.com/rest/session", strPost);

					if(response.contains("\"errors\":"))
					{
						// Treated as wrong credentials and reported as such. Any other error body
						// is reported as a connection error, and neither case is retried.
						if(response.contains("\"code\":3,\"type\":5"))
						{
							publishProgress(getString(R.string.usuario_incorrecto), "error");

							return false;
						}
						else
						{
							publishProgress(getString(R.string.error_conexion, "Endomondo"), "error");

							return false;
						}
					}

					Gson gson = new Gson();

					User user = gson.fromJson(response, User.class);

					// Every later /rest/v1/users/ address is built from this id.
					idUsuario = user.id;

					publishProgress(getString(R.string.conexion_establecida));

					finalizarProceso = true;
				}
				catch(Exception e)
				{
					escribirExcepcionesExport(e);
					e.printStackTrace();

					counter++;

					// Three attempts in all; the failure goes into the export log before each
					// retry.
					if(counter > 3)
					{
						publishProgress(getString(R.string.error_conexion, "Endomondo"), "error");

						return false;
					}
				}
			}

			counter = 1;
			finalizarProceso = false;

			// sincronizarPeso decides whether the weight is read as part of this export.
			if(sincronizarPeso)
			{
				while(!finalizarProceso)
				{
					if(isCancelled())
						return false;

					response = "";

					try
					{
						publishProgress(getString(R.string.obteniendo_peso) + (counter > 1 ? getString(R.string.intento, counter) : ""));

						response = GetPageContent("https://www.endomondo.com/rest/v1/users/" + idUsuario, true);

						Gson gson = new Gson();

						PesoEndomondo pEndo = gson.fromJson(response, PesoEndomondo.class);

						// The cast truncates: 72.5 kg gives 72500 g, and 72.4999 gives 72499.
						int pesoGramos = (int) (pEndo.weight * 1000);

						Calendar fecha = Calendar.getInstance();
						fecha.set(Calendar.HOUR_OF_DAY, 0);
						fecha.set(Calendar.MINUTE, 0);
						fecha.set(Calendar.SECOND, 0);
						fecha.set(Calendar.MILLISECOND, 0);

						// Stored in the inherited peso field, which onPostExecute reads through
						// getPeso. The date is today at local midnight.
						peso = new Peso(pesoGramos, fecha);

						publishProgress(getString(R.string.peso_obtenido));

						finalizarProceso = true;

					}
					catch(Exception e)
					{
						escribirExcepcionesExport(e);
						escribirExcepcionesExport(response);

						counter++;

						if(counter > 3)
						{
							publishProgress(getString(R.string.error_obteniendo_peso), "error");

							// A failed weight read ends only this step; the export goes on.
							break;
						}
					}
				}
			}

			if(numPracticas > 0)
			{
				counter = 1;
				finalizarProceso = false;

				while(!finalizarProceso)
				{
					if(isCancelled())
						return false;

					try
					{
						publishProgress(getString(R.string.obteniendo_actividades) + (counter > 1 ? getString(R.string.intento, counter) : ""));

						// tratarPracticas pages through the history until it has at least
						// numPracticas entries, so the list can hold more than asked for.
						actividadesExportacion = tratarPracticas(numPracticas, tipoArchivo);

						Collections.sort(actividadesExportacion);
						// Reversing Actividad's natural order puts the entries the count filter
						// keeps at the front.
						Collections.reverse(actividadesExportacion);

						if(desde == null)
						{
							// Removing at index i shifts the rest down, so i never moves. For
							// example, 25 entries and a count of 20 remove five times at index 20.
							for(int i = numPracticas; i < actividadesExportacion.size(); )
								actividadesExportacion.remove(i);
						}
						else
						{
							for(int i = 0; i < actividadesExportacion.size(); )
							{
								Actividad actividad = actividadesExportacion.get(i);

								// Start times equal to desde or hasta are kept.
								if(actividad.getFechaInicio().before(desde) || actividad.getFechaInicio().after(hasta))
									actividadesExportacion.remove(i);
								else
									i++;
							}
						}

						finalizarProceso = true;
					}
					catch(Exception e)
					{
						escribirExcepcionesExport(e);
						escribirExcepcionesExport((String) null);

						counter++;

						if(counter > 3)
						{
							publishProgress(getString(R.string.error_obteniendo_actividades), "error");

							return false;
						}
					}
				}

				publishProgress(getString(R.string.actividades_obtenidas, actividadesExportacion.size()));

				// i advances only when an entry is kept, since removal shifts the next entry to i.
				// actividad counts every processed entry and is used only in the messages.
				for(int i = 0, actividad = 1; i < actividadesExportacion.size(); )
				{
					counter = 1;
					finalizarProceso = false;

					Actividad a = null;

					while(!finalizarProceso)
					{
						try
						{
							a = actividadesExportacion.get(i);

							publishProgress(getString(R.string.guardando_actividad, actividad, a) + (counter > 1 ? getString(R.string.intento, counter) : ""));

							// A workout is downloaded unless it has no map and sincronizarDatosGps
							// is 1; with that setting such workouts are dropped further down
							// without a file.
							if(!a.isSinMapa() || sincronizarDatosGps != 1)
							{
								if(isCancelled())
									return false;

								if(tipoArchivo == "tcx")
								{
									// TCX distances may need rescaling; quitarDistancias
									// multiplies them by 1000 when that matches the workout's
									// total better.
									GetPageContentArchivo("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadesExportacion.get(i).getIdTracker() + "/export?format=TCX", new File(directorio, a.getNombreArchivo()));

									quitarDistancias(new File(directorio, a.getNombreArchivo()), a);
								}
								else if(tipoArchivo == "gpx")
								{
									GetPageContentArchivo("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadesExportacion.get(i).getIdTracker() + "/export?format=GPX", new File(directorio, a.getNombreArchivo()));
								}

								// isSinMapa is checked again after this call, and the checks below
								// act on that later value.
								actualizarActividad(a, new File(directorio, a.getNombreArchivo()), false);

								if(a.isSinMapa())
								{
									if(sincronizarDatosGps == 1)
										new File(directorio, a.getNombreArchivo()).delete();
									
									// A GPX file without a map is replaced by a TCX file built by
									// crearArchivoSinGPS, and the type change also changes the
									// file name that is used for it.
									if(sincronizarDatosGps != 1 && tipoArchivo == "gpx")
									{
										a.setTipoArchivo("tcx");
										
										crearArchivoSinGPS(new File(directorio, a.getNombreArchivo()), a);
									}
								}
							}

							// Failing to read the privacy flag is only logged. It keeps the
							// previous value and does not repeat the download.
							try
							{
								response = GetPageContent("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadesExportacion.get(i).getIdTracker());

								Gson gson = new Gson();

								ActividadEndomondoPagina aEndo = gson.fromJson(response, ActividadEndomondoPagina.class);

								a.setPrivada(aEndo.show_workout == 2);
							}
							catch(Exception e)
							{
								escribirExcepcionesExport(e);
							}

							// Private workouts are dropped when sincronizarPrivadas is off. With
							// sincronizarDatosGps set to 1, workouts without a map are dropped;
							// with 2, workouts with a map are dropped. Every other workout is
							// kept.
							if(a.isPrivada() && !sincronizarPrivadas)
							{
								new File(directorio, a.getNombreArchivo()).delete();

								publishProgress(getString(R.string.actividad_privada, actividad, a));

								actividadesExportacion.remove(i);

								finalizarProceso = true;
							}
							else if(a.isSinMapa() && sincronizarDatosGps == 1)
							{
								publishProgress(getString(R.string.actividad_no_gps, actividad, a));

								actividadesExportacion.remove(i);

								finalizarProceso = true;
							}
							else if(!a.isSinMapa() && sincronizarDatosGps == 2)
							{
								publishProgress(getString(R.string.actividad_gps, actividad, a));

								actividadesExportacion.remove(i);

								finalizarProceso = true;
							}
							else
							{
								publishProgress(getString(R.string.actividad_guardada, actividad));

								i++;
								finalizarProceso = true;
							}
						}
						catch(Exception e)
						{
							escribirExcepcionesExport(e);

							counter++;

							if(counter > 3)
							{
								// After three failures the workout is removed and i then points at
								// the next one, so the export goes on.
								publishProgress(getString(R.string.error_descarga_actividad, actividad), "error");

								actividadesExportacion.remove(i);

								break;
							}

							try
							{
								// Before a retry the session is rebuilt. The old one is deleted, a
								// new cookie jar is installed, the home page is read for a new
								// CSRF token, and the credentials are posted again. Every failure
								// here is ignored, and the next attempt shows whether it worked.
								deleteContent("https://www.endomondo.com/rest/session");
							}
							catch(Exception e1)
							{
							}

							try
							{
								cm = new CookieManager();
								CookieHandler.setDefault(cm);

								GetPageContent("https://www.endomondo.com/", true);

								String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";

								sendPost("https://www.endomondo.com/rest/session", strPost);
							}
							catch(Exception e1)
							{
							}
						}
					}

					actividad++;
				}
			}

			counter = 1;
			finalizarProceso = false;

			// Logging out is tried three times, but its failure still returns true, so the files
			// already saved are imported.
			while(!finalizarProceso)
			{
				try
				{
					publishProgress(getString(R.string.cerrando_sesion, "Endomondo") + (counter > 1 ? getString(R.string.intento, counter) : ""));

					deleteContent("https://www.endomondo.com/rest/session");

					publishProgress(getString(R.string.sesion_cerrada));

					finalizarProceso = true;
				}
				catch(Exception e)
				{
					escribirExcepcionesExport(e);

					counter++;

					if(counter > 3)
					{
						return true;
					}
				}
			}

			return true;
		}


		@Override
		protected void onPostExecute(Boolean result)
		{
			// true hands the remaining workouts and the weight read earlier to the fragment; false
			// only ends the screen's busy state.
			if(result)
				fragmento1.ejecutarImportacion(actividadesExportacion.toArray(new Actividad[0]), getPeso());
			else
				fragmento1.ejecutarPostImportacion(true);
		}


		@Override
		protected void onCancelled()
		{
			// A cancelled task ends the screen the same way as a failed one.
			fragmento1.ejecutarPostImportacion(true);
		}


		@Override
		protected void onProgressUpdate(String... values)
		{
			// Any second value, such as "error", makes the line show as an error.
			if(values.length > 1)
				agregarLinea(values[0], true);
			else
				agregarLinea(values[0], false);
		}
	}


	/**
	 * Reads the workout history in pages of 20 and turns each workout that is not live into an
	 * Actividad with file type tipoArchivo. It stops at the first empty page or once at least
	 * numPracticas workouts are collected, and it does not sort.
	 */
	private ArrayList<Actividad> tratarPracticas(int numPracticas, String tipoArchivo) throws Exception
	{
		ArrayList<Actividad> actividades = new ArrayList<>();
		String response = "";
		Gson gson = new Gson();
		Data data = null;
		int offset = 0;
		boolean finalizarProceso;

		do
		{
			int counter = 1;
			finalizarProceso = false;

			while(!finalizarProceso)
			{
				response = "";

				try
				{
					// "workout%3Afull" is "workout:full" encoded; the expanded form includes the
					// fields that ActividadEndomondo reads.
					response = GetPageContent("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/history?limit=20&offset=" + offset + "&expand=workout%3Afull");

					data = gson.fromJson(response, Data.class);

					// A body without a data list is logged but still counts as a successful
					// attempt.
					if(data == null || data.data == null)
					{
						escribirExcepcionesExport(response);
						escribirExcepcionesSync(response);
					}

					finalizarProceso = true;
				}
				catch(Exception e)
				{
					escribirExcepcionesExport(response);
					escribirExcepcionesSync(response);
					escribirExcepcionesExport(e);
					escribirExcepcionesSync(e);

					counter++;

					// Five attempts per page; after that the exception goes to the caller, which
					// has its own retry loop.
					if(counter > 5)
						throw e;
				}
			}

			for(int i = 0; i < data.data.size(); i++)
			{
				ActividadEndomondo aqActual = data.data.get(i);

				// Live workouts are still in progress and are left out.
				if(aqActual.is_live)
					continue;

				Calendar fechaInicio = CalendarUtils.getCalendarValue(aqActual.start_time);

				// A title that is null or blank becomes null.
				String titulo = aqActual.title != null && !aqActual.title.trim().isEmpty() ? aqActual.title : null;
				// message and notes are trimmed and joined with " - " when both have text. For
				// example, "Morning run" and "tired" give "Morning run - tired"; when both are
				// blank the result is null.
				String mensaje = aqActual.message != null && !aqActual.message.trim().isEmpty() ? aqActual.message.trim() : "";
				mensaje += aqActual.message != null && !aqActual.message.trim().isEmpty() && aqActual.notes != null && !aqActual.notes.trim().isEmpty() ? " - " : "";
				mensaje += aqActual.notes != null && !aqActual.notes.trim().isEmpty() ? aqActual.notes.trim() : "";
				mensaje = mensaje.trim().isEmpty() ? null : mensaje;

				// The sport code goes through getDeporte, so an unknown code becomes 22.
				Actividad nuevaActividad = new Actividad(-1, this, "Endomondo", aqActual.id, getDeporte(aqActual.sport), fechaInicio, null, false, false, tipoArchivo, titulo, mensaje);
				nuevaActividad.setDuracion((int) Math.round(aqActual.duration));
				// The value is multiplied by 1000, so 5.25 is stored as 5250.
				nuevaActividad.setDistancia(aqActual.distance * 1000);
				nuevaActividad.setMediaCorazon(aqActual.heart_rate_avg);
				nuevaActividad.setMaximaCorazon(aqActual.heart_rate_max);
				nuevaActividad.setCalorias((int) Math.round(aqActual.calories));
				// Moving time is set to the total duration, since the list carries no separate
				// value for it.
				nuevaActividad.setTiempoEnMovimiento((int) Math.round(aqActual.duration));

				actividades.add(nuevaActividad);
			}

			// Live workouts that were skipped do not count toward numPracticas. For a count of 30,
			// two pages are read and up to 40 entries come back.
			offset += 20;

		}while(data != null && !data.data.isEmpty() && actividades.size() < numPracticas);

		return actividades;
	}


	/**
	 * Logs in on the shared cm jar. Wrong credentials return true with sesionIniciada false; any
	 * other error body returns false at once, and exceptions get three attempts. Only a successful
	 * login sets sesionIniciada to true.
	 */
	@Override
	public boolean iniciarSesion()
	{
		CookieHandler.setDefault(cm);

		String response = "";
		boolean finalizarProceso = false;
		sesionIniciada = false;
		int counter = 1;

		while(!finalizarProceso)
		{
			try
			{
				// Unlike the export task, this reads the home page and not the login page to get
				// the CSRF cookie.
				response = GetPageContent("https://www.endomondo.com/", true);

				String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";

				response = sendPost("https://www.endomondo.com/rest/session", strPost);

				if(response.contains("\"errors\":"))
				{
					if(response.contains("\"code\":3,\"type\":5"))
					{
						sesionIniciada = false;

						return true;
					}
					else
					{
						sesionIniciada = false;

						return false;
					}
				}

				Gson gson = new Gson();

				User user = gson.fromJson(response, User.class);

				idUsuario = user.id;

				finalizarProceso = true;
			}
			catch(Exception e)
			{
				escribirExcepcionesSync(e);

				counter++;

				if(counter > 3)
					return false;
			}
		}

		sesionIniciada = true;

		return true;
	}


	/**
	 * Deletes the session with three attempts. It returns false if every attempt throws, and
	 * sesionIniciada is then left unchanged.
	 */
	@Override
	public boolean cerrarSesion()
	{
		CookieHandler.setDefault(cm);

		boolean finalizarProceso = false;
		int counter = 1;

		while(!finalizarProceso)
		{
			try
			{
				deleteContent("https://www.endomondo.com/rest/session");

				finalizarProceso = true;
			}
			catch(Exception e)
			{
				escribirExcepcionesSync(e);

				counter++;

				if(counter > 3)
					return false;
			}
		}

		sesionIniciada = false;

		return true;
	}


	/**
	 * Reloads every workout into the inherited actividades field, labelled as TCX. It returns null
	 * after three failed attempts, in which case the field keeps its earlier list.
	 */
	@Override
	public ArrayList<Actividad> obtenerActividades()
	{
		CookieHandler.setDefault(cm);

		boolean finalizarProceso = false;
		int counter = 1;

		while(!finalizarProceso)
		{
			try
			{
				actividades = tratarPracticas(Integer.MAX_VALUE, "tcx");

				Collections.sort(actividades);
				Collections.reverse(actividades);

				finalizarProceso = true;
			}
			catch(Exception e)
			{
				escribirExcepcionesSync(e);
				escribirExcepcionesSync((String) null);

				counter++;

				if(counter > 3)
					return null;
			}
		}

		return actividades;
	}


	/**
	 * Downloads one workout's TCX into the app's files directory, updates the Actividad from it
	 * and reads its privacy flag. A private workout with sincronizarPrivadas off is marked as not
	 * synchronized and its file is deleted. Returns null after three failed attempts, with a fresh
	 * login between them.
	 */
	@Override
	public Actividad bajarActividadYActualizar(Actividad actividad)
	{
		CookieHandler.setDefault(cm);

		boolean finalizarProceso = false;
		int counter = 1;

		while(!finalizarProceso)
		{
			try
			{
				if(!actividad.isSinMapa() || sincronizarDatosGps != 1)
				{
					File file = new File(contexto.getFilesDir(), actividad.getNombreArchivo());

					GetPageContentArchivo("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividad.getIdTracker() + "/export?format=TCX", file);

					quitarDistancias(file, actividad);

					// The third argument is true only for a workout that is not yet synchronized.
					actualizarActividad(actividad, file, !actividad.isSincronizada());

					File f = new File(contexto.getFilesDir(), actividad.getNombreArchivo());

					// With sincronizarDatosGps at 1, a workout found to have no map keeps no file.
					if(actividad.isSinMapa() && sincronizarDatosGps == 1)
						f.delete();
				}

				try
				{
					String response = GetPageContent("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividad.getIdTracker());

					Gson gson = new Gson();

					ActividadEndomondoPagina aEndo = gson.fromJson(response, ActividadEndomondoPagina.class);

					actividad.setPrivada(aEndo.show_workout == 2);
				}
				catch(Exception e)
				{
					escribirExcepcionesSync(e);
				}

				if(actividad.isPrivada() && !sincronizarPrivadas)
				{
					actividad.setSincronizada(false);

					File f = new File(contexto.getFilesDir(), actividad.getNombreArchivo());
					f.delete();
				}

				finalizarProceso = true;
			}
			catch(Exception e)
			{
				escribirExcepcionesSync(e);

				counter++;

				if(counter > 3)
					return null;

				try
				{
					deleteContent("https://www.endomondo.com/rest/session");
				}
				catch(Exception e1)
				{
				}

				try
				{
					cm = new CookieManager();
					CookieHandler.setDefault(cm);

					GetPageContent("https://www.endomondo.com/", true);

					String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
					sendPost("https://www.endomondo.com/rest/session", strPost);
				}
				catch(Exception e1)
				{
				}
			}
		}

		return actividad;
	}


	/**
	 * Uploads the workout's file through the web import form. It then finds the workout that the
	 * upload created and copies privacy, title, notes, duration and distance onto it with PUT
	 * requests. Returns the new Actividad, or null when the upload is rejected, fails three times
	 * or creates no new workout.
	 */
	@Override
	public Actividad subirActividad(Actividad actividad)
	{
		CookieHandler.setDefault(cm);

		boolean finalizarProceso;

		int counter = 1;
		finalizarProceso = false;

		while(!finalizarProceso)
		{
			try
			{
				File file = new File(contexto.getFilesDir(), actividad.getNombreArchivo());

				// "0" is used when there is no Actividad to take a sport from.
				String deporte = "0";

				if(actividad != null)
					deporte = getDeporteInverso(actividad.getDeporte());

				// The import is a chain of pages. The create page holds the address of a pre-form,
				// which points to the upload form; each parser returns or stores the next ?x=
				// address, so these steps must run in this order.
				String response = GetPageContent("https://www.endomondo.com/workouts/create");

				direccion = obtenerDireccionPreformularioImportacion(response);

				response = GetPageContent("https://www.endomondo.com/" + direccion);

				direccion = obtenerDireccionFormularioImportacion(response);

				response = GetPageContent("https://www.endomondo.com/" + direccion);

				// Returns the name of the form's extra input and, as a side effect, sets direccion
				// to the address behind the form's "next" link, where the file is posted.
				final String uploadFile = obtenerIdFormulario1(response);

				response = sendPostArchivo("https://www.endomondo.com/" + direccion, uploadFile, file);

				// The site returns this panel when it rejects the file. Retrying would fail the
				// same way, so the method returns null at once.
				if(response.contains("feedbackPanelERROR"))
				{
					escribirExcepcionesSync("feedbackPanelERROR");

					return null;
				}

				// Moves direccion on to the review step, where the sport is chosen.
				obtenerIdFormulario2(response);

				sendPostActividad("https://www.endomondo.com/" + direccion, uploadFile, deporte);

				finalizarProceso = true;
			}
			catch(Exception e)
			{
				escribirExcepcionesSync(e);

				counter++;

				if(counter > 3)
					return null;

				try
				{
					deleteContent("https://www.endomondo.com/rest/session");
				}
				catch(Exception e1)
				{
				}

				try
				{
					cm = new CookieManager();
					CookieHandler.setDefault(cm);

					GetPageContent("https://www.endomondo.com/", true);

					String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
					sendPost("https://www.endomondo.com/rest/session", strPost);
				}
				catch(Exception e1)
				{
				}
			}
		}

		Actividad actividadNueva = null;

		counter = 1;
		finalizarProceso = false;

		while(!finalizarProceso)
		{
			try
			{
				// obtenerActividades replaces the field, so the list from before the upload is
				// kept here to compare against and restore.
				ArrayList<Actividad> actividadesAnteriores = this.actividades;

				obtenerActividades();

				long maxTime = 0;

				// The workout with the largest numeric id is taken as the one just created. An id
				// that is not numeric makes parseLong throw, which uses up an attempt.
				for(int i = 0; i < actividades.size(); i++)
				{
					long actualTime = Long.parseLong(actividades.get(i).getIdTracker());

					if(actualTime > maxTime)
					{
						maxTime = actualTime;
						actividadNueva = actividades.get(i);
					}
				}

				// The newest workout must not already be in the earlier list; otherwise the upload
				// is taken as having created nothing.
				if(actividadNueva != null && !actividadesAnteriores.contains(actividadNueva))
				{
					if(actividad != null && actividad.isPrivada())
					{
						try
						{
							// show_workout and show_map set to 2 hide both the workout and its
							// map.
							sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), "{\"show_workout\": 2, \"show_map\": 2}");
						}
						catch(Exception e)
						{
							escribirExcepcionesSync(e);

							try
							{
								deleteContent("https://www.endomondo.com/rest/session");
							}
							catch(Exception e1)
							{
							}

							try
							{
								cm = new CookieManager();
								CookieHandler.setDefault(cm);

								GetPageContent("https://www.endomondo.com/", true);

								String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
								sendPost("https://www.endomondo.com/rest/session", strPost);
							}
							catch(Exception e1)
							{
							}

							// The activity must not stay public: the change goes again with the new session, and
							// a second failure fails the upload.
							sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), "{\"show_workout\": 2, \"show_map\": 2}");
						}
					}

					// A failed title change is logged and a new session is set up, but the change
					// itself is not repeated; the notes, duration and distance updates below work
					// the same way.
					if(actividad.getTitulo() != null)
					{
						try
						{
							// Characters in the "other symbol" Unicode category, such as most
							// emoji, are removed first. For example, "Run 🏃" is sent as "Run ".
							String entity = "{\"title\": " + "\"" + StringEscapeUtils.escapeJava(actividad.getTitulo().replaceAll("\\p{So}+", "")) + "\"}";

							sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), entity);
						}
						catch(Exception e)
						{
							escribirExcepcionesSync(e);

							try
							{
								deleteContent("https://www.endomondo.com/rest/session");
							}
							catch(Exception e1)
							{
							}

							try
							{
								cm = new CookieManager();
								CookieHandler.setDefault(cm);

								GetPageContent("https://www.endomondo.com/", true);

								String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
								sendPost("https://www.endomondo.com/rest/session", strPost);
							}
							catch(Exception e1)
							{
							}
						}
					}

					if(actividad.getDescripcion() != null)
					{
						try
						{
							String entity = "{\"notes\": " + "\"" + StringEscapeUtils.escapeJava(actividad.getDescripcion().replaceAll("\\p{So}+", "")) + "\"}";

							sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), entity);
						}
						catch(Exception e)
						{
							escribirExcepcionesSync(e);

							try
							{
								deleteContent("https://www.endomondo.com/rest/session");
							}
							catch(Exception e1)
							{
							}

							try
							{
								cm = new CookieManager();
								CookieHandler.setDefault(cm);

								GetPageContent("https://www.endomondo.com/", true);

								String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
								sendPost("https://www.endomondo.com/rest/session", strPost);
							}
							catch(Exception e1)
							{
							}
						}
					}

					if(actividad.getTiempoEnMovimiento() != null)
					{
						try
						{
							// update_calories set to false keeps the site from recalculating
							// calories when the duration changes.
							String entity = "{\"duration\": " + actividad.getTiempoEnMovimiento() + ",\"update_calories\":false}";

							sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), entity);
						}
						catch(Exception e)
						{
							escribirExcepcionesExport(e);

							try
							{
								deleteContent("https://www.endomondo.com/rest/session");
							}
							catch(Exception e1)
							{
							}

							try
							{
								cm = new CookieManager();
								CookieHandler.setDefault(cm);

								GetPageContent("https://www.endomondo.com/", true);

								String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
								sendPost("https://www.endomondo.com/rest/session", strPost);
							}
							catch(Exception e1)
							{
							}
						}
					}

					if(actividad.getDistancia() > 0)
					{
						try
						{
							// The stored distance is divided by 1000, so 5250 is sent as 5.25.
							String entity = "{\"distance\": " + actividad.getDistancia() / 1000.0 + ",\"update_calories\":false}";

							sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), entity);
						}
						catch(Exception e)
						{
							escribirExcepcionesExport(e);

							try
							{
								deleteContent("https://www.endomondo.com/rest/session");
							}
							catch(Exception e1)
							{
							}

							try
							{
								cm = new CookieManager();
								CookieHandler.setDefault(cm);

								GetPageContent("https://www.endomondo.com/", true);

								String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
								sendPost("https://www.endomondo.com/rest/session", strPost);
							}
							catch(Exception e1)
							{
							}
						}
					}

					// The local values replace the ones the site reported, so later comparisons
					// see what was uploaded.
					actividadNueva.setCalorias(actividad.getCalorias());
					actividadNueva.setDuracion(actividad.getDuracion());
					actividadNueva.setDistancia(actividad.getDistancia());
					actividadNueva.setMediaCorazon(actividad.getMediaCorazon());
					actividadNueva.setMaximaCorazon(actividad.getMaximaCorazon());
					actividadNueva.setFechaInicio(actividad.getFechaInicio());
					actividadNueva.setTimeZone(actividad.getTimeZone());
					actividadNueva.setSincronizada(true);
					actividadNueva.setFechaPrimerTrackpoint(actividad.getFechaPrimerTrackpoint());

					// The earlier list plus the new workout becomes the field's value again.
					actividadesAnteriores.add(actividadNueva);
					actividades = actividadesAnteriores;
				}
				else
				{
					// The field is restored before returning, so the list read during this search
					// is discarded.
					escribirExcepcionesSync(actividadNueva == null ? "actividadNueva = null" : "actividadNueva ya existente");

					actividades = actividadesAnteriores;

					return null;
				}

				finalizarProceso = true;
			}
			catch(Exception e)
			{
				escribirExcepcionesSync(e);

				counter++;

				// After three failures the result can be null, or a workout whose changes were
				// only partly applied.
				if(counter > 3)
					return actividadNueva;
			}
		}

		return actividadNueva;
	}


	/**
	 * Reads the weight from the user's JSON into the inherited peso field, in grams and dated
	 * today at local midnight. Returns null after three failed attempts.
	 */
	@Override
	public Peso obtenerPeso()
	{
		CookieHandler.setDefault(cm);

		String response = "";
		boolean finalizarProceso = false;
		int counter = 1;

		while(!finalizarProceso)
		{
			try
			{
				response = GetPageContent("https://www.endomondo.com/rest/v1/users/" + idUsuario, true);

				Gson gson = new Gson();

				PesoEndomondo pEndo = gson.fromJson(response, PesoEndomondo.class);

				int pesoGramos = (int) (pEndo.weight * 1000);

				Calendar fecha = Calendar.getInstance();
				fecha.set(Calendar.HOUR_OF_DAY, 0);
				fecha.set(Calendar.MINUTE, 0);
				fecha.set(Calendar.SECOND, 0);
				fecha.set(Calendar.MILLISECOND, 0);

				peso = new Peso(pesoGramos, fecha);

				finalizarProceso = true;
			}
			catch(Exception e)
			{
				escribirExcepcionesSync(response);
				escribirExcepcionesSync(e);

				counter++;

				if(counter > 3)
					return null;
			}
		}

		return peso;
	}


	/**
	 * Writes the weight, then reads it back and returns true only when the stored value matches. A
	 * mismatch or an exception counts as one failed attempt, and three failed attempts return
	 * false.
	 */
	@Override
	public boolean guardarPeso(Peso peso)
	{
		CookieHandler.setDefault(cm);

		String response = "";
		boolean finalizarProceso = false;
		int counter = 1;

		while(!finalizarProceso)
		{
			try
			{
				// Locale.ENGLISH forces a decimal point: 72500 g becomes "72.500", whatever the
				// device's language.
				String pesoString = String.format(Locale.ENGLISH, "%.3f", peso.getGramos() / 1000d);

				String salReq = "{\"weight\":" + pesoString + "}";

				response = sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario, salReq);

				response = GetPageContent("https://www.endomondo.com/rest/v1/users/" + idUsuario, true);

				Gson gson = new Gson();

				PesoEndomondo pEndo = gson.fromJson(response, PesoEndomondo.class);

				double pesoDouble = Double.parseDouble(pesoString);

				// The value read back is compared with the value sent, passing 0.1 to
				// PesoUtils.sonEquivalentes.
				if(PesoUtils.sonEquivalentes(pesoDouble, pEndo.weight, 0.1))
				{
					finalizarProceso = true;
				}
				else
				{
					escribirExcepcionesSync(pesoString + " != " + pEndo.weight);

					counter++;

					if(counter > 3)
						return finalizarProceso;
				}
			}
			catch(Exception e)
			{
				escribirExcepcionesSync(response);
				escribirExcepcionesSync(e);

				counter++;

				if(counter > 3)
					return false;
			}
		}

		return finalizarProceso;
	}


	/**
	 * Gson target for the user JSON. Callers multiply weight by 1000 into grams, so it is read as
	 * kilograms.
	 */
	private class PesoEndomondo
	{
		private double weight;
	}


	/**
	 * Imports files to Endomondo. It logs in, loads the existing workouts as a baseline, saves the
	 * weight if one was given, then uploads each file, finds the workout it created and patches
	 * it, and finally logs out.
	 */
	private class SubirArchivosPracticasTask extends AsyncTask<Void, String, Boolean>
	{
		private HashMap<File, Actividad> mapa;
		private Peso peso;


		public SubirArchivosPracticasTask(HashMap<File, Actividad> mapa, Peso peso)
		{
			super();

			this.mapa = mapa;
			this.peso = peso;
		}


		@Override
		protected Boolean doInBackground(Void... params)
		{
			// A new empty cookie jar for this import.
			CookieHandler.setDefault(new CookieManager());

			Boolean finalizarProceso = false;
			String response = null;

			int counter = 1;

			while(!finalizarProceso)
			{
				if(isCancelled())
					return false;

				try
				{
					publishProgress(getString(R.string.estableciendo_conexion, "Endomondo") + (counter > 1 ? getString(R.string.intento, counter) : ""));

					response = GetPageContent("https://www.endomondo.com/", true);

					String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";

					response = sendPost("https://www.endomondo.com/rest/session", strPost);

					if(response.contains("\"errors\":"))
					{
						if(response.contains("\"code\":3,\"type\":5"))
						{
							publishProgress(getString(R.string.usuario_incorrecto), "error");

							return false;
						}
						else
						{
							publishProgress(getString(R.string.error_conexion, "Endomondo"), "error");

							return false;
						}
					}

					Gson gson = new Gson();

					User user = gson.fromJson(response, User.class);

					idUsuario = user.id;

					finalizarProceso = true;
				}
				catch(Exception e)
				{
					escribirExcepcionesExport(e);
					e.printStackTrace();

					counter++;

					if(counter > 3)
					{
						publishProgress(getString(R.string.error_conexion, "Endomondo"), "error");

						return false;
					}
				}
			}

			counter = 1;
			finalizarProceso = false;

			while(!finalizarProceso)
			{
				if(isCancelled())
					return false;

				try
				{
					// This list is the baseline: a workout counts as new only if it is not in it.
					actividadesExportacion = tratarPracticas(Integer.MAX_VALUE, "gpx");

					Collections.sort(actividadesExportacion);
					Collections.reverse(actividadesExportacion);

					publishProgress(getString(R.string.conexion_establecida));

					finalizarProceso = true;
				}
				catch(Exception e)
				{
					escribirExcepcionesExport(e);
					escribirExcepcionesExport((String) null);

					counter++;

					if(counter > 3)
					{
						publishProgress(getString(R.string.error_conexion, "Endomondo"), "error");

						return false;
					}
				}
			}

			// A failed weight save is reported, and the import continues.
			if(peso != null)
			{
				counter = 1;
				finalizarProceso = false;
				response = "";

				while(!finalizarProceso)
				{
					if(isCancelled())
						return false;

					try
					{
						publishProgress(getString(R.string.guardando_peso) + (counter > 1 ? getString(R.string.intento, counter) : ""));

						String pesoString = String.format(Locale.ENGLISH, "%.3f", peso.getGramos() / 1000d);

						String entity = "{\"weight\":" + pesoString + "}";

						response = sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario, entity);

						response = GetPageContent("https://www.endomondo.com/rest/v1/users/" + idUsuario, true);

						Gson gson = new Gson();

						PesoEndomondo pEndo = gson.fromJson(response, PesoEndomondo.class);

						double pesoDouble = Double.parseDouble(pesoString);

						if(PesoUtils.sonEquivalentes(pesoDouble, pEndo.weight, 0.1))
						{
							finalizarProceso = true;

							publishProgress(getString(R.string.peso_guardado));
						}
						else
						{
							escribirExcepcionesExport(pesoString + " != " + pEndo.weight);

							counter++;

							if(counter > 3)
							{
								publishProgress(getString(R.string.error_guardando_peso), "error");

								break;
							}
						}
					}
					catch(Exception e)
					{
						escribirExcepcionesExport(response);
						escribirExcepcionesExport(e);

						counter++;

						if(counter > 3)
						{
							publishProgress(getString(R.string.error_guardando_peso), "error");

							break;
						}
					}
				}
			}

			// HashMap iteration order decides the upload order; i numbers the files in that order
			// for the messages.
			if(!mapa.isEmpty())
			{
				publishProgress(getString(R.string.importando_actividades, mapa.size()));

				int i = 1;

				for(Map.Entry<File, Actividad> entry : mapa.entrySet())
				{
					File f = entry.getKey();
					Actividad act = entry.getValue();

					counter = 1;
					finalizarProceso = false;

					while(!finalizarProceso)
					{
						try
						{
							if(isCancelled())
								return false;

							publishProgress(getString(R.string.importando_actividad, i, act) + (counter > 1 ? getString(R.string.intento, counter) : ""));

							// Without an Actividad the file is read to build one; if that also
							// gives null, the sport stays "0" and no fields are patched.
							if(act == null)
								act = obtenerActividadDeArchivo(f);

							String deporte = "0";

							if(act != null)
								deporte = getDeporteInverso(act.getDeporte());

							response = GetPageContent("https://www.endomondo.com/workouts/create");

							direccion = obtenerDireccionPreformularioImportacion(response);

							response = GetPageContent("https://www.endomondo.com/" + direccion);

							direccion = obtenerDireccionFormularioImportacion(response);

							response = GetPageContent("https://www.endomondo.com/" + direccion);

							final String uploadFile = obtenerIdFormulario1(response);

							response = sendPostArchivo("https://www.endomondo.com/" + direccion, uploadFile, f);

                            // The break leaves the retry loop with finalizarProceso still false,
                            // so the lookup and patch step below is skipped for this file.
                            if(response.contains("feedbackPanelERROR"))
                            {
                                escribirExcepcionesExport(response);

                                publishProgress(getString(R.string.archivo_invalido, i), "error");

                                break;
                            }

							if(isCancelled())
								return false;

							obtenerIdFormulario2(response);

							// Posts the review form with the chosen sport, which is the step that
							// creates the workout.
							response = sendPostActividad("https://www.endomondo.com/" + direccion, uploadFile, deporte);

							finalizarProceso = true;
						}
						catch(Exception e)
						{
							escribirExcepcionesExport(e);

							counter++;

							if(counter > 3)
							{
								publishProgress(getString(R.string.error_importacion_actividad, i), "error");

								break;
							}

							try
							{
								deleteContent("https://www.endomondo.com/rest/session");
							}
							catch(Exception e1)
							{
							}

							try
							{
								cm = new CookieManager();
								CookieHandler.setDefault(cm);

								GetPageContent("https://www.endomondo.com/", true);

								String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
								sendPost("https://www.endomondo.com/rest/session", strPost);
							}
							catch(Exception e1)
							{
							}
						}
					}

					// Runs only when the upload finished without an error.
					if(finalizarProceso)
					{
						finalizarProceso = false;
						int counter2 = 1;

						while(!finalizarProceso)
						{
							try
							{
								if(isCancelled())
									return false;

								// This local list hides the inherited field; only
								// actividadesExportacion is updated.
								ArrayList<Actividad> actividades = tratarPracticas(Integer.MAX_VALUE, "gpx");

								Collections.sort(actividades);
								Collections.reverse(actividades);

								Actividad actividadNueva = null;

								long maxTime = 0;

								for(int j = 0; j < actividades.size(); j++)
								{
									long actualTime = Long.parseLong(actividades.get(j).getIdTracker());

									if(actualTime > maxTime)
									{
										maxTime = actualTime;
										actividadNueva = actividades.get(j);
									}
								}

								// Comparing with the growing baseline keeps a workout created by
								// an earlier file from being taken for this one.
								if(actividadNueva != null && !actividadesExportacion.contains(actividadNueva))
								{
									if(act != null && act.isPrivada())
									{
										try
										{
											sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), "{\"show_workout\": 2, \"show_map\": 2}");
										}
										catch(Exception e)
										{
											escribirExcepcionesExport(e);

											try
											{
												deleteContent("https://www.endomondo.com/rest/session");
											}
											catch(Exception e1)
											{
											}

											try
											{
												cm = new CookieManager();
												CookieHandler.setDefault(cm);

												GetPageContent("https://www.endomondo.com/", true);

												String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
												sendPost("https://www.endomondo.com/rest/session", strPost);
											}
											catch(Exception e1)
											{
											}

											// The activity must not stay public: the change goes again with the new session, and
											// a second failure fails the upload.
											sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), "{\"show_workout\": 2, \"show_map\": 2}");
										}
									}

									if(act != null && act.getTitulo() != null)
									{
										try
										{
											String entity = "{\"title\": " + "\"" + StringEscapeUtils.escapeJava(act.getTitulo().replaceAll("\\p{So}+", "")) + "\"}";

											sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), entity);
										}
										catch(Exception e)
										{
											escribirExcepcionesExport(e);

											try
											{
												deleteContent("https://www.endomondo.com/rest/session");
											}
											catch(Exception e1)
											{
											}

											try
											{
												cm = new CookieManager();
												CookieHandler.setDefault(cm);

												GetPageContent("https://www.endomondo.com/", true);

												String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
												sendPost("https://www.endomondo.com/rest/session", strPost);
											}
											catch(Exception e1)
											{
											}
										}
									}

									if(act != null && act.getDescripcion() != null)
									{
										try
										{
											String entity = "{\"notes\": " + "\"" + StringEscapeUtils.escapeJava(act.getDescripcion().replaceAll("\\p{So}+", "")) + "\"}";

											sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), entity);
										}
										catch(Exception e)
										{
											escribirExcepcionesExport(e);

											try
											{
												deleteContent("https://www.endomondo.com/rest/session");
											}
											catch(Exception e1)
											{
											}

											try
											{
												cm = new CookieManager();
												CookieHandler.setDefault(cm);

												GetPageContent("https://www.endomondo.com/", true);

												String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
												sendPost("https://www.endomondo.com/rest/session", strPost);
											}
											catch(Exception e1)
											{
											}
										}
									}

									if(act != null && act.getTiempoEnMovimiento() != null)
									{
										try
										{
											String entity = "{\"duration\": " + act.getTiempoEnMovimiento() + ",\"update_calories\":false}";

											sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), entity);
										}
										catch(Exception e)
										{
											escribirExcepcionesExport(e);

											try
											{
												deleteContent("https://www.endomondo.com/rest/session");
											}
											catch(Exception e1)
											{
											}

											try
											{
												cm = new CookieManager();
												CookieHandler.setDefault(cm);

												GetPageContent("https://www.endomondo.com/", true);

												String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
												sendPost("https://www.endomondo.com/rest/session", strPost);
											}
											catch(Exception e1)
											{
											}
										}
									}

									if(act != null && act.getDistancia() > 0)
									{
										try
										{
											// As in subirActividad, the stored distance is divided
											// by 1000 before sending.
											String entity = "{\"distance\": " + act.getDistancia() / 1000.0 + ",\"update_calories\":false}";

											sendPut("https://www.endomondo.com/rest/v1/users/" + idUsuario + "/workouts/" + actividadNueva.getIdTracker(), entity);
										}
										catch(Exception e)
										{
											escribirExcepcionesExport(e);

											try
											{
												deleteContent("https://www.endomondo.com/rest/session");
											}
											catch(Exception e1)
											{
											}

											try
											{
												cm = new CookieManager();
												CookieHandler.setDefault(cm);

												GetPageContent("https://www.endomondo.com/", true);

												String strPost = "{\"email\": " + "\"" + StringEscapeUtils.escapeJava(usuario) + "\",\"password\": " + "\"" + StringEscapeUtils.escapeJava(getPasswordDescifrado()) + "\",\"remember\":true}";
												sendPost("https://www.endomondo.com/rest/session", strPost);
											}
											catch(Exception e1)
											{
											}
										}
									}

									// Known from now on, so a later file that creates no workout does not take it
									actividadesExportacion.add(actividadNueva);

									publishProgress(getString(R.string.actividad_importada, i));

									finalizarProceso = true;
								}
								else
								{
									// The site created no workout that was not already known, so
									// this file is reported as failed without another attempt.
									escribirExcepcionesExport(actividadNueva == null ? "actividadNueva = null" : "actividadNueva ya existente");

									publishProgress(getString(R.string.error_importacion_actividad, i), "error");

									break;
								}
							}
							catch(Exception e)
							{
								escribirExcepcionesExport(e);

								counter2++;

								// Exceptions in the lookup get three attempts, counted apart from
								// the upload's attempts.
								if(counter2 > 3)
								{
									publishProgress(getString(R.string.error_importacion_actividad, i), "error");

									break;
								}
							}
						}
					}

					i++;
				}
			}

			// As in the export task, a failed logout still returns true.
			counter = 1;
			finalizarProceso = false;

			while(!finalizarProceso)
			{
				try
				{
					publishProgress(getString(R.string.cerrando_sesion, "Endomondo") + (counter > 1 ? getString(R.string.intento, counter) : ""));

					deleteContent("https://www.endomondo.com/rest/session");

					publishProgress(getString(R.string.sesion_cerrada));

					finalizarProceso = true;
				}
				catch(Exception e)
				{
					escribirExcepcionesExport(e);

					counter++;

					if(counter > 3)
					{
						return true;
					}
				}
			}

			return true;
		}


		@Override
		protected void onPostExecute(Boolean result)
		{
			// The result is ignored; a finished import always ends the screen with false.
			fragmento1.ejecutarPostImportacion(false);
		}


		@Override
		protected void onCancelled()
		{
			fragmento1.ejecutarPostImportacion(true);
		}


		@Override
		protected void onProgressUpdate(String... values)
		{
			if(values.length > 1)
				agregarLinea(values[0], true);
			else
				agregarLinea(values[0], false);
		}
	}


	/**
	 * Sends the import form's upload step as multipart data, with the same dispatch rule as the
	 * other requests.
	 */
	private String sendPostArchivo(String url, String uploadFile, File file) throws Exception
	{
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			return sendPostArchivoNormal(url, uploadFile, file);
		else
			return sendPostArchivoApache(url, uploadFile, file);
	}


	private String sendPostArchivoNormal(String url, String uploadFile, File file) throws Exception
	{
		URL obj = new URL(url);

		File elegido = null;
		// Files over 19,800,000 bytes are trimmed first by recortarArchivo, which drops Extensions
		// blocks and extra line breaks.
		if(file.length() > 19800000)
		{
			int posicion = file.getName().lastIndexOf('.');
			String extension = posicion >= 0 ? file.getName().substring(posicion) : "";
			// The trimmed copy sits next to the original with ".new" before the extension, so
			// "ride.tcx" becomes "ride.tcx.new.tcx".
			elegido = new File(file.getAbsolutePath() + ".new" + extension);
			recortarArchivo(file, elegido);
		}

		String twoHyphens = "--";
		// The parts of the body are delimited by this fixed string.
		String boundary = "----WebKitFormBoundary4L1e5eiOtPXzQE9C";

		conn = (HttpURLConnection) obj.openConnection();

		// 9,000,000 ms is 2.5 hours, for connecting and for each read of a large upload.
		conn.setConnectTimeout(9000000);
		conn.setReadTimeout(9000000);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Host", "www.endomondo.com");
		conn.setRequestProperty("User-Agent", USER_AGENT);
		conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		conn.setRequestProperty("Accept-Charset", "UTF-8");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("Referer", url);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setDoOutput(true);
		conn.setDoInput(true);

		// Text parts go through the PrintWriter and the file bytes go straight to outputStream.
		// Flushing before each switch keeps the parts in order on the wire.
		DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

		PrintWriter writer = new PrintWriter(outputStream, true);   // true = autoFlush, important!
		writer.append(twoHyphens + boundary).append("\r\n");
		// The first part is named after the form's extra input and is sent with an empty value.
		writer.append("Content-Disposition: form-data; name=\"" + uploadFile + "\"").append("\r\n");

		writer.append("\r\n");
		writer.append("\r\n");
		writer.flush();

		writer.append(twoHyphens + boundary).append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"csrftoken\"").append("\r\n");
		writer.append("\r\n");
		writer.append(csrfToken).append("\r\n");
		writer.flush();

		// File
		String fileName = file.getName();
		writer.append(twoHyphens + boundary).append("\r\n");
		// The original file name is sent even when the trimmed copy supplies the bytes.
		writer.append("Content-Disposition: form-data; name=\"uploadFile\"; filename=\"" + fileName + "\"").append("\r\n");
		writer.append("Content-Type: application/octet-stream").append("\r\n");
		writer.append("\r\n");
		writer.flush();

		FileInputStream inputStream = new FileInputStream(elegido != null ? elegido : file);

		byte[] buffer = new byte[4096];
		int bytesRead = -1;

		while((bytesRead = inputStream.read(buffer)) != -1)
		{
			outputStream.write(buffer, 0, bytesRead);
		}
		outputStream.flush();
		inputStream.close();

		// The CRLF ends the file part before the next boundary.
		writer.append("\r\n");
		writer.flush();

		writer.append(twoHyphens + boundary).append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"uploadSumbit\"").append("\r\n");
		writer.append("\r\n");
		writer.append("1").append("\r\n");
		// A boundary followed by "--" marks the end of the multipart body.
		writer.append(twoHyphens + boundary + twoHyphens).append("\r\n");
		writer.flush();

		writer.close();

		int responseCode = conn.getResponseCode();

		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String inputLine;

		StringBuffer response = new StringBuffer();

		while((inputLine = in.readLine()) != null)
			response.append(inputLine + "\n");

		in.close();

		// Only the trimmed copy is deleted; the original file stays.
		if(elegido != null)
			elegido.delete();

		return response.toString();
	}


	private String sendPostArchivoApache(String url, String uploadFile, File file) throws Exception
	{
		HttpPost post = new HttpPost(url);

		File elegido = null;
		if(file.length() > 19800000)
		{
			int posicion = file.getName().lastIndexOf('.');
			String extension = posicion >= 0 ? file.getName().substring(posicion) : "";
			elegido = new File(file.getAbsolutePath() + ".new" + extension);
			recortarArchivo(file, elegido);
		}

		// add header
		post.setHeader("Host", "www.endomondo.com");
		post.setHeader("User-Agent", USER_AGENT);
		post.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		post.setHeader("Accept-Language", "en-US,en;q=0.8");
		// Unlike the other Apache requests, this one sets the Cookie header itself, with the value
		// from getCookies.
		post.setHeader("Cookie", getCookies());
		post.setHeader("Accept-Charset", "UTF-8");
		post.setHeader("Connection", "keep-alive");

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.addTextBody(uploadFile, "");
		builder.addTextBody("csrftoken", csrfToken);
		// The bytes come from the trimmed copy when one was made, but the part keeps the original
		// file name.
		builder.addBinaryBody("uploadFile", (elegido != null ? elegido : file), ContentType.APPLICATION_OCTET_STREAM, file.getName());
		builder.addTextBody("uploadSumbit", "1");

		post.setEntity(builder.build());

		HttpResponse response = client.execute(post);
		int responseCode = response.getStatusLine().getStatusCode();

		BufferedReader mainReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

		String inputLine;
		StringBuffer resultado = new StringBuffer();

		while((inputLine = mainReader.readLine()) != null)
		{
			resultado.append(inputLine + "\n");
		}

		mainReader.close();

		if(elegido != null)
			elegido.delete();

		return resultado.toString();
	}


	/**
	 * Sends the review step that selects the sport and confirms the workout, with the same
	 * dispatch rule.
	 */
	private String sendPostActividad(String url, String uploadFile, String deporte) throws Exception
	{
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			return sendPostActividadNormal(url, uploadFile, deporte);
		else
			return sendPostActividadApache(url, uploadFile, deporte);
	}


	private String sendPostActividadNormal(String url, String uploadFile, String deporte) throws Exception
	{
		URL obj = new URL(url);

		conn = (HttpURLConnection) obj.openConnection();

		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Host", "www.endomondo.com");
		conn.setRequestProperty("User-Agent", USER_AGENT);
		conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		conn.setRequestProperty("Accept-Charset", "UTF-8");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("Referer", url);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setDoOutput(true);
		conn.setDoInput(true);

		DataOutputStream writer = new DataOutputStream(conn.getOutputStream());

		// The body is built by hand, with ':' written as %3A. For sport "1" it ends in
		// "workoutRow%3A0%3Asport=1&reviewSumbit=1".
		writer.writeBytes(uploadFile + "=&csrftoken=" + csrfToken + "&workoutRow%3A0%3Amark=on&workoutRow%3A0%3Asport=" + deporte + "&reviewSumbit=1");
		writer.flush();
		writer.close();

		int responseCode = conn.getResponseCode();

		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String inputLine;

		StringBuffer response = new StringBuffer();

		while((inputLine = in.readLine()) != null)
		{
			response.append(inputLine + "\n");
		}

		in.close();

		return response.toString();
	}


	private String sendPostActividadApache(String url, String uploadFile, String deporte) throws Exception
	{
		HttpPost post = new HttpPost(url);

		// add header
		post.setHeader("Host", "www.endomondo.com");
		post.setHeader("User-Agent", USER_AGENT);
		post.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		post.setHeader("Accept-Language", "en-US,en;q=0.8");
		post.setHeader("Accept-Charset", "UTF-8");
		post.setHeader("Connection", "keep-alive");
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");

		List<NameValuePair> parameters = new ArrayList<>();

		parameters.add(new BasicNameValuePair(uploadFile, ""));
		parameters.add(new BasicNameValuePair("csrftoken", csrfToken));
		parameters.add(new BasicNameValuePair("workoutRow:0:mark", "on"));
		parameters.add(new BasicNameValuePair("workoutRow:0:sport", deporte));
		parameters.add(new BasicNameValuePair("reviewSumbit", "1"));

		// UrlEncodedFormEntity encodes the names itself, so they are written here with plain ':'.
		post.setEntity(new UrlEncodedFormEntity(parameters));

		HttpResponse response = client.execute(post);
		int responseCode = response.getStatusLine().getStatusCode();

		BufferedReader mainReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

		String inputLine;
		StringBuffer resultado = new StringBuffer();

		while((inputLine = mainReader.readLine()) != null)
		{
			resultado.append(inputLine + "\n");
		}

		return resultado.toString();
	}


	/**
	 * Builds login fields that describe a mobile app client: the credentials, a fixed country, a
	 * new random deviceId from UUID on every call, and fixed app and system descriptors.
	 */
	private List<NameValuePair> crearParametrosConexionApi(String user, String pass) throws UnsupportedEncodingException
	{
		List<NameValuePair> params = new ArrayList<>();

		params.add(new BasicNameValuePair("email", user));
		params.add(new BasicNameValuePair("password", pass));
		params.add(new BasicNameValuePair("country", "ES"));
		params.add(new BasicNameValuePair("deviceId", UUID.randomUUID() + ""));
		params.add(new BasicNameValuePair("os", "Android"));
		params.add(new BasicNameValuePair("appVersion", "18.10.4"));
		params.add(new BasicNameValuePair("appVariant", "M-Pro"));
		params.add(new BasicNameValuePair("osVersion", "8.0"));
		params.add(new BasicNameValuePair("model", "Galaxy S7 Edge"));

		return params;
	}


	/**
	 * Copies every input of the first form in the page and sets direccion to that form's action.
	 * It replaces the values of email, password and any field whose name contains rememberMe
	 * ("on"). A page without a form makes get(0) throw.
	 */
	private List<NameValuePair> crearParametrosConexionEndomondo(String html, String user, String pass) throws UnsupportedEncodingException
	{
		org.jsoup.nodes.Document doc = Jsoup.parse(html);

		Elements formularios = doc.getElementsByTag("form");
		Element formulario = formularios.get(0);

		direccion = formulario.attr("action");

		Elements formulariosElements = formulario.getElementsByTag("input");

		List<NameValuePair> params = new ArrayList<>();

		for(org.jsoup.nodes.Element element : formulariosElements)
		{
			String name = element.attr("name");
			String value = element.attr("value");

			if(name.equals("email"))
				value = user;
			else if(name.equals("password"))
				value = pass;
			else if(name.contains("rememberMe"))
				value = "on";

			params.add(new BasicNameValuePair(name, value));
		}

		return params;
	}


	/**
	 * Takes the last "?x=" address before the file import block, up to the next single quote, and
	 * appends the CSRF token. For example, "...href='?x=abc'...<div class="fileImport">" gives
	 * "?x=abc&csrftoken=" followed by the token. If the block is missing, substring throws and the
	 * caller's retry loop takes over.
	 */
	private String obtenerDireccionPreformularioImportacion(String html) throws UnsupportedEncodingException
	{
		String sub = html.substring(0, html.indexOf("<div class=\"fileImport\">"));

		int indiceInicial = sub.lastIndexOf("?x=");

		int indiceFinal = sub.indexOf('\'', indiceInicial);

		sub = sub.substring(indiceInicial, indiceFinal);

		return sub + "&csrftoken=" + csrfToken;
	}


	/**
	 * Finds 'src="?x=' in the own text of the lightboxContainer element and returns the address up
	 * to the following '">'. For example, 'src="?x=def">' gives "?x=def". A page without that
	 * element makes ownText throw on null.
	 */
	private String obtenerDireccionFormularioImportacion(String html) throws UnsupportedEncodingException
	{
		org.jsoup.nodes.Document doc = Jsoup.parse(html);

		org.jsoup.nodes.Element elemento = doc.getElementById("lightboxContainer");

		// ownText returns only the element's direct text, so the address is searched for in that
		// text and not in its child elements.
		String br = elemento.ownText();

		int indiceInicial = br.indexOf("src=\"?x=") + "src=\"".length();

		int indiceFinal = br.indexOf("\">", indiceInicial);

		br = br.substring(indiceInicial, indiceFinal);

		return br;
	}


	private String obtenerIdFormulario1(String html) throws UnsupportedEncodingException
	{
		org.jsoup.nodes.Document doc = Jsoup.parse(html);

		Elements formularios = doc.getElementsByTag("form");
		Element formulario = formularios.get(0);

		// The address behind the first "next" link, from "?x=" up to the first single quote,
		// becomes the new direccion.
		int b = html.indexOf("<a class=\"next\"");

		String sub = html.substring(b, html.indexOf("</a>", b));

		int indiceInicial = sub.indexOf("?x=");

		sub = sub.substring(indiceInicial, sub.indexOf("'", indiceInicial));

		direccion = sub;

		Elements formulariosElements = formulario.getElementsByTag("input");

		for(org.jsoup.nodes.Element element : formulariosElements)
		{
			String name = element.attr("name");

			// Returns the first input name of the first form that is not one of the two fixed
			// fields; the upload and review posts send it as an empty field. Returns null when the
			// form has no other input.
			if(!name.equals("uploadFile") && !name.equals("csrftoken"))
				return name;
		}

		return null;
	}


	/**
	 * Sets direccion to the "next" link of the page returned after the upload, in the same way as
	 * obtenerIdFormulario1. It returns the name of the first hidden input, but callers rely only
	 * on the change to direccion.
	 */
	private String obtenerIdFormulario2(String html) throws UnsupportedEncodingException
	{
		int b = html.indexOf("<a class=\"next\"");

		String sub = html.substring(b, html.indexOf("</a>", b));

		int indiceInicial = sub.indexOf("?x=");

		sub = sub.substring(indiceInicial, sub.indexOf("'", indiceInicial));

		direccion = sub;

		// For example, '<input type="hidden" name="abc" ...' gives "abc". The match is on this
		// exact attribute order.
		b = html.indexOf("<input type=\"hidden\"") + "<input type=\"hidden\" name=\"".length();

		return html.substring(b, html.indexOf("\"", b));
	}


	/**
	 * Turns an Endomondo sport code into the app's number; any code not in deportes, including
	 * null, gives 22.
	 */
	@Override
	public int getDeporte(String deporte)
	{
		Integer tipoActividad = deportes.get(deporte);

		if(tipoActividad == null)
			tipoActividad = 22;

		return tipoActividad;
	}

	/**
	 * Turns an app sport number into an Endomondo code string; a number with no entry gives the
	 * code for 22, which is "22".
	 */
	@Override
	public String getDeporteInverso(int deporte)
	{
		String tipoActividad = deportesInverso.get(deporte);

		if(tipoActividad == null)
			tipoActividad = deportesInverso.get(22);

		return tipoActividad;
	}

	/**
	 * Writes a smaller copy of a TCX or GPX file. It removes every Extensions block, including
	 * blocks that span several lines, trims each line and drops blank ones. Lines inside a
	 * trackpoint are joined with no break, so each trackpoint comes out on one line.
	 */
	private static void recortarArchivo(File entrada, File salida) throws Exception
	{
		BufferedReader lector = new BufferedReader(new FileReader(entrada));
		FileWriter escritor = new FileWriter(salida);

		String linea = "";
		boolean saltar = false;
		boolean trackpoint = false;

		while((linea = lector.readLine()) != null)
		{
			// The flags are updated before the line is written. An opening line is therefore
			// written without a break and a closing line with one.
			if(linea.contains("<Trackpoint>") || linea.contains("<trkpt "))
				trackpoint = true;

			if(linea.contains("</Trackpoint>") || linea.contains("</trkpt>"))
				trackpoint = false;

			if(!saltar)
			{
				int indice = linea.indexOf("<Extensions>");

				if(indice >= 0)
				{
					// A block that also closes on this line keeps what follows it
					int cierre = linea.indexOf("</Extensions>", indice);
					// For example, "<a/><Extensions><x/></Extensions><b/>" becomes "<a/><b/>".
					// When the block stays open, everything from its start to the end of the line
					// is dropped.
					linea = linea.substring(0, indice) + (cierre >= 0 ? linea.substring(cierre + "</Extensions>".length()) : "");
					// saltar stays true until a line with the closing tag is found; the lines in
					// between are not written.
					saltar = cierre < 0;
				}

				if(!linea.trim().isEmpty())
				{
					escritor.write(linea.trim());

					if(!trackpoint)
						escritor.write("\n");
				}
			}
			else
			{
				// Inside a skipped block only the text after the closing tag is written, and only
				// if it is not blank.
				int indice = linea.indexOf("</Extensions>");

				if(indice >= 0)
				{
					linea = linea.substring(indice + "</Extensions>".length());

					if(!linea.trim().isEmpty())
					{
						escritor.write(linea.trim());

						if(!trackpoint)
							escritor.write("\n");
					}

					saltar = false;
				}
			}
		}

		lector.close();
		escritor.close();
	}


	/**
	 * Writes a copy of a TCX file with every DistanceMeters value inside a Trackpoint multiplied
	 * by 1000. It keeps that copy only when the scaled last value is closer to the workout's total
	 * distance than the raw one. For example, a total of 10000 and a raw last value of 10.0 give
	 * differences of 9990 and 0, so the copy replaces the file.
	 */
	private static void quitarDistancias(File entrada, Actividad actividad) throws Exception
	{
		BufferedReader lector = new BufferedReader(new FileReader(entrada));
		File archivo = new File(entrada.getAbsolutePath() + ".new");
		FileWriter escritor = new FileWriter(archivo);

		String linea = "";
		boolean trackpoint = false;
		double distanciaUltimoPunto = -1;

		while((linea = lector.readLine()) != null)
		{
			if(linea.contains("<Trackpoint>"))
				trackpoint = true;

			if(linea.contains("</Trackpoint>"))
				trackpoint = false;

			if(trackpoint && linea.contains("<DistanceMeters>"))
			{
				int indiceInicial = linea.indexOf("<DistanceMeters>") + "<DistanceMeters>".length();
				int indiceFinal = linea.indexOf("</DistanceMeters>", indiceInicial);

				distanciaUltimoPunto = Double.parseDouble(linea.substring(indiceInicial, indiceFinal));
				// The rewritten line keeps its text up to the value, followed by the new number
				// and the closing tag; anything after the tag on that line is dropped. 10.0 is
				// written as "10000.0".
				escritor.write(linea.substring(0, indiceInicial) + distanciaUltimoPunto * 1000 + "</DistanceMeters>" + "\n");
			}
			else
			{
				escritor.write(linea);
				escritor.write("\n");
			}
		}

		lector.close();
		escritor.close();

		// distanciaUltimoPunto holds the raw value of the last trackpoint distance, or -1 if none
		// was found.
		double diferencia1 = Math.abs(actividad.getDistancia() - distanciaUltimoPunto);
		double diferencia2 = Math.abs(actividad.getDistancia() - distanciaUltimoPunto * 1000);

		// With no distances found, the copy is always discarded. When the raw value is already the
		// closer one, as with a raw 10000 for a total of 10000, the original file is kept.
		if(distanciaUltimoPunto != -1 && diferencia1 > diferencia2)
		{
			entrada.delete();
			// The original is deleted first, and the copy then takes its name.
			archivo.renameTo(entrada);
		}
		else
		{
			archivo.delete();
		}
	}
}
