/*
 * Connects the app's generic tracker interface to a remote activity site over HTTP, using the
 * client and gson inherited from Tracker. Login posts credentials as JSON, then reads the current
 * user to get an authenticity token and scrapes the user's gear list with each gear's type. Both
 * are kept in fields and reused by later calls, so iniciarSesion must run first. Activities are
 * listed from a JSON feed and downloaded as TCX or GPX with light rewriting. Uploads send the
 * file, poll its server-side processing, then edit the resulting trip by form post. Weight is read
 * from the user profile and written back to it, with a read-back check after saving.
 */
package com.valtaria.trackers;

import com.google.gson.reflect.TypeToken;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.deportes.DeportesRidewithgps;
import com.valtaria.trackers.models.ModelsRidewithgps.ActividadRWGPS;
import com.valtaria.trackers.models.ModelsRidewithgps.Bike;
import com.valtaria.trackers.models.ModelsRidewithgps.ComprobacionArchivo;
import com.valtaria.trackers.models.ModelsRidewithgps.PesoRWGPS;
import com.valtaria.trackers.models.ModelsRidewithgps.SubidaArchivo;
import com.valtaria.trackers.models.ModelsRidewithgps.Usuario;
import com.valtaria.utils.CalendarUtils;
import com.valtaria.utils.PesoUtils;
import com.valtaria.utils.TcxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Tracker whose requests mimic a browser: form posts carry the token read at login, and gear types
 * decide sport codes both when reading and when uploading trips.
 */
public class Ridewithgps extends Tracker
{

private static final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH );

static
{
	sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
}

/**
 * Token read from the current-user JSON at login; sent as the form's authenticity_token and as the
 * upload's X-CSRF-Token header, so it is null until iniciarSesion gets that far.
 */
private String authToken;
/**
 * Gear scraped at login, each entry's type filled in from its edit page; null before login and an
 * empty list if scraping failed.
 */
private ArrayList<Bike> bikes;

@Override
public void iniciarSesion() throws Exception
{
	Usuario usuario= new Usuario();
	usuario.email= getUsuario();
	usuario.password= getPasswordDescifrado();
	
	// A null reply (HTTP 404 in sendPost) or a body carrying the auth_required error code marks
	// wrong credentials and returns before the token and gear are loaded.
	String salida= sendPost( "https://ridewithgps.com/login.json?apikey=x&version=3", gson.toJson( usuario ) );
	
	if( salida == null || salida.contains( "\"error_code\":\"auth_required\"" ) )
	{
		error= ErrorTracker.DATOS_INCORRECTOS;
		return;
	}
	
	salida= this.GetPageContent( "https://ridewithgps.com/users/current.json?apikey=x&version=2" );
	
	// The current-user JSON is read through the weight model because it also exposes
	// user.auth_token.
	this.authToken= gson.fromJson( salida, PesoRWGPS.class ).user.auth_token;
	
	// Loads bikes, which obtenerActividades and subirActividad later match by id and type.
	obtenerBicis();
	
	// Pattern for an activity's page; %s takes the trip id.
	this.urlActividades= "https://ridewithgps.com/trips/%s";
}

@Override
public void cerrarSesion() throws Exception
{
	GetPageContent( "https://ridewithgps.com/logout" );
}

@Override
public ArrayList<Actividad> obtenerActividades( int totalActs, String tipoArchivo ) throws Exception
{
	ArrayList<Actividad> actividades= new ArrayList<Actividad>();

	// The whole trip list comes from one JSON request; entries the server has not yet processed
	// are skipped below.
	String salida= this.GetPageContent( "https://ridewithgps.com/trips.json" );
	
	Type collectionType= new TypeToken<List<ActividadRWGPS>>(){}.getType();
	ArrayList<ActividadRWGPS> datos= gson.fromJson( salida, collectionType );
	
	for( int i= 0; i < datos.size(); i++ )
	{
		ActividadRWGPS act= datos.get( i );
		
		if( !act.processed )
		{
			continue;
		}
		
		Calendar c= CalendarUtils.getCalendarValue( act.departed_at );
		
		int deporte;
		
		Bike b;
		
		// Sport comes from the type of the trip's bike: no gear, or gear not in bikes, gives the
		// fallback code 73; a stationary trip on a bike whose type maps to 0 becomes 52, and any
		// other mapping becomes 21.
		if( act.gear_id != 0 && ( b= obtenerBiciPorId( act.gear_id ) ) != null )
		{
			deporte= getDeporte( b.type );
			
			if( act.is_stationary )
			{
				deporte= ( deporte == 0 ) ? 52 : 21;
			}
		}
		else
		{
			deporte= 73;
		}
		
		// Blank names become null; descriptions become null when blank and are trimmed when kept.
		String nombre= ( act.name == null || act.name.trim().isEmpty() ) ? null : act.name;
		String descripcion= ( act.description == null || act.description.trim().isEmpty() ) ? null : act.description.trim();

		Actividad a= new Actividad( -1, this, act.id, deporte, c, null, false, !act.is_gps, tipoArchivo, nombre, descripcion );
		
		a.setPrivada( act.visibility == 1 );
		
		/* Duracion y tiempo en movimiento. */
		int duration= 0;
		// Duration is colon-separated text read from the right, so seconds, then minutes, then
		// hours: "1:02:03" gives 3 + 2*60 + 1*3600 = 3723 and "45:10" gives 2710; a null string
		// leaves 0.
		if( act.duration != null )
		{
			String[] dt= act.duration.split( ":" );
			
			duration+= Integer.parseInt( dt[ dt.length - 1 ] );
			
			if( dt.length > 1 )
			{
				duration+= Integer.parseInt( dt[ dt.length - 2 ] ) * 60;
			}
			
			if( dt.length > 2 )
			{
				duration+= Integer.parseInt( dt[ dt.length - 3 ] ) * 3600;
			}
		}
		a.setDuracion( duration );
		
		int movingTime= 0;
		// Same right-to-left parse as duration; with more than three fields, the leftmost ones are
		// ignored.
		if( act.moving_time != null )
		{
			String[] dt= act.moving_time.split( ":" );
			
			movingTime+= Integer.parseInt( dt[ dt.length - 1 ] );
			
			if( dt.length > 1 )
			{
				movingTime+= Integer.parseInt( dt[ dt.length - 2 ] ) * 60;
			}
			
			if( dt.length > 2 )
			{
				movingTime+= Integer.parseInt( dt[ dt.length - 3 ] ) * 3600;
			}
		}
		a.setTiempoEnMovimiento( movingTime );
		
		a.setDistancia( act.distance );
		a.setMediaCorazon( act.avg_hr );
		a.setMaximaCorazon( act.max_hr );
		a.setCalorias( act.calories );
		
		actividades.add( a );
	}
	
	// Sorts by Actividad's natural order and then reverses it.
	Collections.sort( actividades );
	Collections.reverse( actividades );
	
	return actividades;
}

@Override
public void bajarActividad( Actividad actividad ) throws Exception
{
	// The target file comes from the activity itself and is overwritten by the download.
	File archivo= actividad.getArchivoActividad();
	
	if( actividad.getTipoArchivo().equals( "tcx" ) )
	{
		// For TCX the start date is passed so the Id and first lap start are rewritten; when the
		// server answers with an HTML page instead, a file without GPS data is built locally.
		if( !GetPageContentArchivo( "https://ridewithgps.com/trips/" + actividad.getIdTracker() + ".tcx?sub_format=history", archivo, actividad.getFechaInicio() ) )
		{
			TcxUtils.crearArchivoSinGPS( actividad );
		}
	}
	else if( actividad.getTipoArchivo().equals( "gpx" ) )
	{
		// GPX passes no date, so the Id rewrite is skipped and only the MaximumSpeed rewrite can
		// apply.
		GetPageContentArchivo( "https://ridewithgps.com/trips/" + actividad.getIdTracker() + ".gpx?sub_format=track", archivo, null );
	}
}

@Override
public Actividad subirActividad( Actividad actividad ) throws Exception
{
	// Maps the sport code to a site type name, falling back to the name for code 73; it is turned
	// back into a code for the returned activity.
	String deporte= getDeporteInverso( actividad.getDeporte() );
	
	// Uploads the activity file as multipart; the reply holds a success flag and a task_id for the
	// server's processing queue.
	String salida= sendPostArchivo( "https://ridewithgps.com/trips", actividad.getArchivoActividad() );
	
	SubidaArchivo respuesta= gson.fromJson( salida, SubidaArchivo.class );
	
	if( respuesta.success != 1 )
	{
		escribirExcepciones( salida );
		
		error= ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
		
		return null;
	}
	
	int estado= 0;
	int intentos= 0;
	String idString= null;
	
	// Polls the task status until it leaves 0, at most 200 times with a 100 ms pause after each
	// request, about 20 seconds of sleeping in all; 1 means processed and -1 means failed.
	while( estado == 0 && intentos < 200 )
	{
		intentos++;
		
		salida= GetPageContent( "https://ridewithgps.com/queued_tasks/status?ids=" + respuesta.task_id + "&include_objects=true" );
		
		Thread.sleep( 100 );
		
		ComprobacionArchivo comprobacion= gson.fromJson( salida, ComprobacionArchivo.class );

		// An empty queued_tasks list is treated as an upload failure.
		if( comprobacion.queued_tasks.size() <= 0 )
		{
			escribirExcepciones( salida );
			
			error= ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
			
			return null;
		}
		
		estado= comprobacion.queued_tasks.get( 0 ).status;
		
		// A map-less activity that the server could not process is instead created by posting the
		// manual entry form built from the log page. A reply id that is not a positive integer
		// counts as failure. The loop then ends because the status is no longer 0.
		if( actividad.isSinMapa() && estado == -1 )
		{
			String log= GetPageContent( "https://ridewithgps.com/log" );
			
			List<NameValuePair> data= crearParametrosActividadSinGPS( log, actividad );

			salida= sendPost( "https://ridewithgps.com/trips.json", data );
			
			ActividadRWGPS respuesta2= gson.fromJson( salida, ActividadRWGPS.class );
			
			idString= respuesta2.id;
			
			int idComparar= 0;
			
			try
			{
				idComparar= Integer.parseInt( idString );
			}
			catch( Exception e )
			{
			}
	
			if( idComparar <= 0 )
			{
				error= ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
				
				return null;
			}
		}
		else if( estado == 1 )
		{
			// Processed: the first associated trip gives the id, gear, visibility and default name
			// that the edit below starts from.
			if( comprobacion.queued_tasks.get( 0 ).associated_objects.size() <= 0 )
			{
				escribirExcepciones( salida );
				
				error= ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
				
				return null;
			}
			
			int id= comprobacion.queued_tasks.get( 0 ).associated_objects.get( 0 ).trip.id;
			
			int gearId= comprobacion.queued_tasks.get( 0 ).associated_objects.get( 0 ).trip.gear_id;

			int visibility= comprobacion.queued_tasks.get( 0 ).associated_objects.get( 0 ).trip.visibility;
			
			String titulo= comprobacion.queued_tasks.get( 0 ).associated_objects.get( 0 ).trip.name;
			
			// The gear the server chose is kept if its type matches the activity's sport.
			// Otherwise the last bike in the list with a matching type is used. When none matches,
			// the server's gear stays, and a gear id of 0 is sent as an empty value.
			Bike bici= obtenerBiciPorId( gearId );
			
			String idBici= null;
			
			if( bici != null && DeportesRidewithgps.deportesInverso.get( actividad.getDeporte() ) != null &&
					Objects.equals( DeportesRidewithgps.deportesInverso.get( actividad.getDeporte() ), bici.type ) )
			{
				idBici= gearId + "";
			}
			else
			{
				for( Bike b:bikes )
				{
					if( DeportesRidewithgps.deportesInverso.get( actividad.getDeporte() ) != null &&
							Objects.equals( DeportesRidewithgps.deportesInverso.get( actividad.getDeporte() ), b.type ) )
					{
						idBici= b.id + "";
					}
				}
			}
			
			if( idBici == null )
			{
				idBici= ( gearId == 0 ) ? "" : ( gearId + "" );
			}
			
			List<NameValuePair> urlParameters= new ArrayList<NameValuePair>();
			urlParameters.add( new BasicNameValuePair( "authenticity_token", authToken ) );
			urlParameters.add( new BasicNameValuePair( "_method", "put" ) );
			urlParameters.add( new BasicNameValuePair( "trip[route_id]", "" ) );
			
			// The activity's own title wins; the server-derived name is used only when it has
			// none.
			titulo= ( actividad.getTitulo() == null ) ? titulo : actividad.getTitulo();
			
			urlParameters.add( new BasicNameValuePair( "trip[name]", titulo ) );
			urlParameters.add( new BasicNameValuePair( "trip[description]", ( ( actividad.getDescripcion() == null ) ? "" : actividad.getDescripcion() ) ) );
			urlParameters.add( new BasicNameValuePair( "trip[gear_id]", idBici ) );
			// Private activities force visibility 1; otherwise the server's value is sent back
			// unchanged.
			urlParameters.add( new BasicNameValuePair( "trip[visibility]", ( actividad.isPrivada() ? "1" : ( visibility + "" ) ) ) );

			// Distance and average speed are sent only when distance is positive. Speed is
			// distance over moving time (or over duration when moving time is null) times 3.6, so
			// 36000 over 3600 gives 36.0; a zero time sends 3.6.
			if( actividad.getDistancia() > 0.0 )
			{
				double secondsMoving= ( actividad.getTiempoEnMovimiento() != null ) ? actividad.getTiempoEnMovimiento() : actividad.getDuracion();
				
				urlParameters.add( new BasicNameValuePair( "trip[distance]", actividad.getDistancia() + "" ) );
				urlParameters.add( new BasicNameValuePair( "trip[avg_speed]", ( secondsMoving > 0.0 ) ? ( ( actividad.getDistancia() / secondsMoving ) * 3.6 ) + "" : ( 1.0 * 3.6 ) + "" ) );
			}
			
			if( actividad.getTiempoEnMovimiento() != null )
			{
				// Formats seconds as h:m:s without zero padding, so 3723 becomes "1:2:3".
				String movingTime= ( actividad.getTiempoEnMovimiento() / 3600 ) + ":" + ( ( actividad.getTiempoEnMovimiento() - ( ( actividad.getTiempoEnMovimiento() / 3600 ) * 3600 ) ) / 60 ) + ":" + ( actividad.getTiempoEnMovimiento() % 60 );
				
				urlParameters.add( new BasicNameValuePair( "trip[moving_time]", movingTime ) );
			}

			// The edit goes as a POST with _method=put; its reply is not parsed and the trip id is
			// kept.
			salida= sendPost( "https://ridewithgps.com/trips/" + id + ".json", urlParameters );

			idString= id + "";
		}
		else if( estado == -1 )
		{
			escribirExcepciones( salida );
			
			error= ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
			
			return null;
		}
	}
	
	// Still 0 after 200 polls means processing never finished in the loop; the poll count and last
	// reply are logged.
	if( estado == 0 )
	{
		escribirExcepciones( "n = 200" );
		
		escribirExcepciones( salida );
		
		error= ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
		
		return null;
	}

	// Round-trips the sport through the type name, so a code with no mapping comes back as the
	// fallback type's code.
	int deporteId= getDeporte( deporte );

	// The returned copy carries the new site id and the input's metrics, with file type fixed to
	// tcx.
	Actividad a= new Actividad( -1, this, idString, deporteId, actividad.getFechaInicio(), actividad.getTimeZone(), true,
			actividad.isSinMapa(), "tcx", actividad.getTitulo(), actividad.getDescripcion() );
	
	a.setCalorias( actividad.getCalorias() );
	a.setDuracion( actividad.getDuracion() );
	a.setDistancia( actividad.getDistancia() );
	a.setMediaCorazon( actividad.getMediaCorazon() );
	a.setMaximaCorazon( actividad.getMaximaCorazon() );
	a.setPrivada( actividad.isPrivada() );

	return a;
}

@Override
public Peso obtenerPeso() throws Exception
{
	// Weight is read from the current user profile.
	String salida= this.GetPageContent( "https://ridewithgps.com/users/current.json?apikey=x&version=2" );
	PesoRWGPS p= gson.fromJson( salida, PesoRWGPS.class );
	
	// Weight is scaled by 1000 and rounded, so 72.4567 becomes 72457 grams.
	int pesoGramos= (int)Math.round( p.user.weight * 1000.0 );
	
	// The profile value is stamped with today's midnight in the default time zone.
	Calendar cal= Calendar.getInstance();
	
	cal.set( Calendar.HOUR_OF_DAY, 0 );
	cal.set( Calendar.MINUTE, 0 );
	cal.set( Calendar.SECOND, 0 );
	cal.set( Calendar.MILLISECOND, 0 );
	
	return new Peso( pesoGramos, cal );
}

@Override
public void guardarPeso( Peso p ) throws Exception
{
	String salida= this.GetPageContent( "https://ridewithgps.com/users/current.json?apikey=x&version=2" );
	PesoRWGPS pesoRwgps= gson.fromJson( salida, PesoRWGPS.class );
	
	// Grams go back to a three-decimal string with a dot separator whatever the default locale:
	// 72500 becomes "72.500".
	double pesoGuardado= p.getGramos() / 1000.0;

	String peso= String.format( Locale.ENGLISH, "%.3f", pesoGuardado );
	
	List<NameValuePair> urlParameters= new ArrayList<NameValuePair>();
	// Fields as a browser's profile edit would send them: the checkmark utf8 flag, a patch
	// override and the login token.
	urlParameters.add( new BasicNameValuePair( "utf8", "✓" ) );
	urlParameters.add( new BasicNameValuePair( "_method", "patch" ) );
	urlParameters.add( new BasicNameValuePair( "authenticity_token", this.authToken ) );
	urlParameters.add( new BasicNameValuePair( "redirect_to_edit", "1" ) );
	urlParameters.add( new BasicNameValuePair( "user[weight]", peso ) );
	
	// Posts to the user's own page, whose id comes from the profile fetched above.
	salida= this.sendPost( "https://ridewithgps.com/users/" + pesoRwgps.user.id, urlParameters );
	
	// The profile is read again, and the stored weight must be within 0.1 of the sent one, or the
	// error is set.
	salida= this.GetPageContent( "https://ridewithgps.com/users/current.json?apikey=x&version=2" );
	
	PesoRWGPS pesoPost= gson.fromJson( salida, PesoRWGPS.class );
	
	if( !PesoUtils.sonEquivalentes( Double.parseDouble( peso ), pesoPost.user.weight, 0.1 ) )
	{
		error= ErrorTracker.ERROR_GUARDAR_PESO;
	}
}

/**
 * Posts a JSON body; returns null on HTTP 404, and for any other status returns the body with a
 * newline after every line.
 */
private String sendPost( String url, String json ) throws Exception
{
	// inicializar post.
	HttpPost post= new HttpPost( url );

	// cabeceras...
	post.setHeader( "Host", "ridewithgps.com" );
	post.setHeader( "User-Agent", "Mozilla/5.0" );
	post.setHeader( "Accept", "application/json" );
	post.setHeader( "Accept-Language", "es-ES,en;q=0.5" );
	post.setHeader( "Connection", "keep-alive" );
	post.setHeader( "Referer", "https://ridewithgps.com/" );
	post.setHeader( "Content-Type", "application/json" );
	
	post.setEntity( new StringEntity( json, "UTF-8" ) );
	
	HttpResponse response= client.execute( post );
	
	// 404
	if( response.getStatusLine().getStatusCode() == 404 )
	{
		return null;
	}
	
	BufferedReader rd= new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );
	
	StringBuilder result= new StringBuilder();
	String line;
	
	while( ( line= rd.readLine() ) != null )
	{
		result.append( line );
		result.append( "\n" );
	}
	
	return result.toString();
}

/**
 * Same as the JSON variant but sends URL-encoded form fields in UTF-8 and accepts HTML; used for
 * the token-bearing forms.
 */
private String sendPost( String url, List<NameValuePair> urlParameters ) throws Exception
{
	// inicializar post.
	HttpPost post= new HttpPost( url );

	// cabeceras...
	post.setHeader( "Host", "ridewithgps.com" );
	post.setHeader( "User-Agent", "Mozilla/5.0" );
	post.setHeader( "Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8" );
	post.setHeader( "Accept-Language", "es-ES,en;q=0.5" );
	post.setHeader( "Connection", "keep-alive" );
	post.setHeader( "Referer", "https://ridewithgps.com/" );
	post.setHeader( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );

	post.setEntity( new UrlEncodedFormEntity( urlParameters, "UTF-8" ) );
	HttpResponse response= client.execute( post );
	
	// 404
	if( response.getStatusLine().getStatusCode() == 404 )
	{
		return null;
	}
	
	BufferedReader rd= new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );
	StringBuilder result= new StringBuilder();
	String line;
	while( ( line= rd.readLine() ) != null )
	{
		result.append( line );
		result.append( "\n" );
	}
	
	return result.toString();
}

/**
 * Plain GET returning the body line by line; the status code is not checked, so error pages come
 * back as content.
 */
private String GetPageContent( String url ) throws Exception
{
	HttpGet request= new HttpGet( url );

	request.setHeader( "User-Agent", "Mozilla/5.0" );
	request.setHeader( "Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8" );
	request.setHeader( "Accept-Language", "en-US,en;q=0.5" );
	request.setHeader( "Host", "ridewithgps.com" );
	
	HttpResponse response= client.execute( request );

	BufferedReader rd= new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );

	StringBuilder result= new StringBuilder();
	String line;
	
	while( ( line= rd.readLine() ) != null )
	{
		result.append( line );
		result.append( '\n' );
	}
	
	return result.toString();
}

/**
 * Streams a download into the file while rewriting it line by line; returns false as soon as a
 * line holds an HTML doctype, leaving whatever was written so far, and true once the whole body is
 * copied.
 */
private boolean GetPageContentArchivo( String url, File archivo, Calendar c ) throws Exception
{
	SimpleDateFormat sdf= new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH );
	
	sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

	HttpGet request= new HttpGet( url );
	
	request.setHeader( "User-Agent", "Mozilla/5.0" );
	request.setHeader( "Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8" );
	request.setHeader( "Accept-Language", "en-US,en;q=0.5" );
	request.setHeader( "Host", "ridewithgps.com" );
	
	HttpResponse response= client.execute( request );

	BufferedReader rd= new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );
	
	FileWriter fstream= new FileWriter( archivo, false );
	
	try
	{
		String line;

		boolean lapEscrito= false;
	
		while( ( line= rd.readLine() ) != null )
		{
			if( line.contains( "<!DOCTYPE html>" ) )
			{
				return false;
			}
		
			// Only the first <Id> line is replaced: the line after it is read and dropped, and
			// both become the new Id plus an opening Lap whose StartTime is the given start in
			// UTC.
			if( c != null && !lapEscrito && line.contains( "<Id>" ) )
			{
				line= rd.readLine();
			
				String date= sdf.format( c.getTime() );
			
				line= "      <Id>" + date + "</Id>\n"
						+ "      <Lap StartTime=\"" + date + "\">";
			
				lapEscrito= true;
			}
			else if( line.contains( "<MaximumSpeed>" ) )
			{
				// 14 is the length of "<MaximumSpeed>"; the value is divided by 3.6 and written
				// with four decimals, so 36.0 becomes 10.0000.
				int msStart= line.indexOf( "<MaximumSpeed>" ) + 14;
				int msEnd= line.indexOf( "</MaximumSpeed>", msStart );
			
				String ms= line.substring( msStart, msEnd );
			
				double msDouble= Double.parseDouble( ms ) / 3.6;
			
				ms= String.format( Locale.ENGLISH, "%.4f", msDouble );
			
				line= line.replaceFirst( "<MaximumSpeed>[^<]*</MaximumSpeed>", "<MaximumSpeed>" + ms + "</MaximumSpeed>" );
			}
        
			fstream.append( line ).append( "\n" );
		}
	}
	finally
	{
		// Closing both in finally also covers the early false return.
		rd.close();
		fstream.close();
	}
	
	return true;
}

/**
 * Multipart upload that sends the token both as a header and, URL-encoded, as a form field, with
 * the file as data_file under its own name.
 */
private String sendPostArchivo( String url, File archivo ) throws Exception
{
	HttpPost post= new HttpPost( url );

	post.setHeader( "User-Agent", "Mozilla/5.0" );
	post.setHeader( "Accept", "application/json, text/javascript, */*; q=0.01" );
	post.setHeader( "Accept-Language", "en-US,en;q=0.5" );
	post.setHeader( "Host", "ridewithgps.com" );
	post.setHeader( "Connection", "keep-alive" );
	post.setHeader( "Origin", "https://ridewithgps.com" );
	post.setHeader( "Referer", "https://ridewithgps.com/log" );
	post.setHeader( "X-CSRF-Token", authToken );
	post.setHeader( "X-Requested-With", "XMLHttpRequest" );
	
	MultipartEntityBuilder builder= MultipartEntityBuilder.create();
	builder.setMode( HttpMultipartMode.BROWSER_COMPATIBLE );
	
	builder.addTextBody( "authenticity_token", URLEncoder.encode( authToken, "UTF-8" ) );
	builder.addTextBody( "force_text_response", "true" );
	builder.addBinaryBody( "data_file", archivo, ContentType.APPLICATION_OCTET_STREAM, archivo.getName() );
	
	post.setEntity( builder.build() );
	
	HttpResponse response= client.execute( post );
	
	BufferedReader rd= new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );
	
	StringBuilder result= new StringBuilder();
	
	String line;
	
	while( ( line= rd.readLine() ) != null )
	{
		result.append( line );
		result.append( "\n" );
	}

	return result.toString();
}

@Override
public int getDeporte( String deporte )
{
	// Unknown type names map to 73.
	Integer deporteInt= DeportesRidewithgps.deportes.get( deporte );
	
	return ( deporteInt == null ) ? 73 : deporteInt;
}

@Override
public String getDeporteInverso( int i )
{
	// Codes with no type name fall back to the name mapped from 73.
	String s= DeportesRidewithgps.deportesInverso.get( i );
	
	return ( s == null ) ? DeportesRidewithgps.deportesInverso.get( 73 ) : s;
}

private Bike obtenerBiciPorId( int id )
{
	// bikes is null before login.
	if( bikes == null )
	{
		return null;
	}
	
	// Linear search; the first bike with the id wins.
	for( int i= 0; i < bikes.size(); i++ )
	{
		if( id == bikes.get( i ).id )
		{
			return bikes.get( i );
		}
	}
	
	return null;
}

/**
 * Scrapes gear from the log page. The JSON after "gears": up to the first ']' is parsed, so the
 * array must hold no nested brackets. Each bike's edit page then supplies its type from the
 * selected option of the recreation type select.
 */
private void obtenerBicis()
{
	try
	{
		String salida= GetPageContent( "https://ridewithgps.com/log" );

		int inicio= salida.indexOf( "\"gears\":" ) + 8;
		int fin= salida.indexOf( "]", inicio );
		
		String data= salida.substring( inicio, fin + 1 ).trim();
		
		Type collectionType= new TypeToken<List<Bike>>(){}.getType();
		
		bikes= gson.fromJson( data, collectionType );
		
		for( int i= 0; i < bikes.size(); i++ )
		{
			salida= GetPageContent( "https://ridewithgps.com/gear/" + bikes.get( i ).id + "/edit" );

			int selectStart= salida.indexOf( "<select id=\"gear_recreation_type_ids\"" );
			int selectEnd= salida.indexOf( "</select>", selectStart );
			
			// Cuts from the selected option to the end of the select, then takes the first quoted
			// value after value=.
			salida= salida.substring( salida.indexOf( "selected=\"selected\"", selectStart ), selectEnd );
			
			int typeStart= salida.indexOf( "value=" );
			
			inicio= salida.indexOf( '"', typeStart ) + 1;
			fin= salida.indexOf( '"', inicio );
			
			bikes.get( i ).type= salida.substring( inicio, fin );
		}
	}
	catch( Exception e )
	{
		// Any failure, in either step, leaves an empty list, so later lookups find no bike and the
		// sport falls back.
		bikes= new ArrayList<Bike>();
	}
}

/**
 * Builds the manual entry form from the log page: every input of trip_from_route_form is copied in
 * order, with fields the activity knows replaced and a few fields inserted at fixed places.
 */
private List<NameValuePair> crearParametrosActividadSinGPS( String log, Actividad actividad )
{
	SimpleDateFormat sdf= new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH );
	
	Element tripFromRouteForm= Jsoup.parse( log ).getElementById( "trip_from_route_form" );
	
	Elements selects= tripFromRouteForm.getElementsByTag( "select" );

	Integer gearId= null;
	
	String visibility= null;
	
	// Records which gear and visibility options the page has selected; if several are selected,
	// the last one wins.
	for( Element select:selects )
	{
		String name= select.attr( "name" );
		
		Elements options= select.getElementsByTag( "option" );
		
		for( Element option:options )
		{
			if( name.equals( "trip[gear_id]" ) )
			{
				if( option.attr( "selected" ).equals( "selected" ) )
				{
					// An empty option value means no gear and is stored as 0.
					gearId= ( option.attr( "value" ).trim().isEmpty() ) ? 0 : Integer.parseInt( option.attr( "value" ) );
				}
			}
			
			if( name.equals( "trip[visibility]" ) )
			{
				if( option.attr( "selected" ).equals( "selected" ) )
				{
					visibility= option.attr( "value" );
				}
			}
		}
	}
	
	Elements inputs= tripFromRouteForm.getElementsByTag( "input" );

	List<NameValuePair> urlParameters= new ArrayList<NameValuePair>();
	
	boolean bikeEnviado= false;
	
	for( Element input:inputs )
	{
		String name= input.attr( "name" );

		String value= input.attr( "value" );
		
		// trip[route_id] is added just before trip[name], whose value becomes the title or empty.
		if( name.equals( "trip[name]" ) )
		{
			urlParameters.add( new BasicNameValuePair( "trip[route_id]", "" ) );

			value= ( actividad.getTitulo() == null ) ? "" : actividad.getTitulo();
		}
		
		if( name.equals( "trip[departed_at]" ) )
		{
			// Start time in 12-hour form, lowercased, so 2:05 PM ends in "02:05:00 pm" after the
			// date part.
			value= sdf.format( actividad.getFechaInicio().getTime() ).toLowerCase();
		}
		
		if( name.equals( "trip[avg_hr]" ) )
		{
			// The description is inserted just before trip[avg_hr]; heart rates of 0 or less are
			// sent empty.
			if( actividad.getDescripcion() != null )
			{
				urlParameters.add( new BasicNameValuePair( "trip[description]", actividad.getDescripcion() ) );
			}
			else
			{
				urlParameters.add( new BasicNameValuePair( "trip[description]", "" ) );
			}
			
			value= ( actividad.getMediaCorazon() > 0.0 ) ? actividad.getMediaCorazon() + "" : "";
		}
		
		if( name.equals( "trip[max_hr]" ) )
		{
			value= ( actividad.getMaximaCorazon() > 0.0 ) ? actividad.getMaximaCorazon() + "" : "";
		}
		
		// Duration in h:m:s without padding, e.g. 3723 gives "1:2:3"; moving time uses the same
		// format and falls back to this value when null.
		String duration= ( actividad.getDuracion() / 3600 ) + ":" + ( ( actividad.getDuracion() - ( ( actividad.getDuracion() / 3600 ) * 3600 ) ) / 60 ) + ":" + ( actividad.getDuracion() % 60 );
		
		if( name.equals( "trip[duration]" ) )
		{
			value= duration;
		}
		
		if( name.equals( "trip[moving_time]" ) )
		{
			value= ( actividad.getTiempoEnMovimiento() != null ) ? ( ( actividad.getTiempoEnMovimiento() / 3600 ) + ":" + ( ( actividad.getTiempoEnMovimiento() - ( ( actividad.getTiempoEnMovimiento() / 3600 ) * 3600 ) ) / 60 ) + ":" + ( actividad.getTiempoEnMovimiento() % 60 ) ) : duration;
		}
		
		if( name.equals( "trip[distance]" ) )
		{
			// Distance is divided by 1000, so 42195 becomes "42.195".
			value= ( actividad.getDistancia() / 1000.0 ) + "";
		}
		
		// The first trip_riders_on_trip input is replaced by gear and visibility fields and sent
		// as "on"; later inputs with that name are dropped.
		if( name.equals( "trip_riders_on_trip" ) )
		{
			if( !bikeEnviado )
			{
				Bike bike= gearId == null ? null : obtenerBiciPorId( gearId );
				
				String gearIdS= null;
				
				// Same gear choice as the upload edit: the selected gear if its type fits the
				// sport, else the last bike of a fitting type, else the selected gear, with none
				// or 0 sent empty.
				if( bike != null && DeportesRidewithgps.deportesInverso.get( actividad.getDeporte() ) != null &&
						Objects.equals( DeportesRidewithgps.deportesInverso.get( actividad.getDeporte() ), bike.type ) )
				{
					gearIdS= gearId + "";
				}
				else
				{
					for( Bike b:bikes )
					{
						if( DeportesRidewithgps.deportesInverso.get( actividad.getDeporte() ) != null &&
								Objects.equals( DeportesRidewithgps.deportesInverso.get( actividad.getDeporte() ), b.type ) )
						{
							gearIdS= b.id + "";
						}
					}
				}
				
				if( gearIdS == null )
				{
					gearIdS= ( gearId == null || gearId == 0 ) ? "" : gearId + "";
				}
				
				urlParameters.add( new BasicNameValuePair( "trip[gear_id]", gearIdS ) );
				
				// Private forces 1; otherwise the page's selected visibility is sent, or 0 when
				// none was selected.
				if( actividad.isPrivada() )
				{
					urlParameters.add( new BasicNameValuePair( "trip[visibility]", "1" ) );
				}
				else
				{
					if( visibility != null )
					{
						urlParameters.add( new BasicNameValuePair( "trip[visibility]", visibility ) );
					}
					else
					{
						urlParameters.add( new BasicNameValuePair( "trip[visibility]", "0" ) );
					}
				}
				
				bikeEnviado= true;

				value= "on";
			}
			else
			{
				continue;
			}
		}
		
		urlParameters.add( new BasicNameValuePair( name, value ) );
	}
	
	// Extra fields follow the form: the unit, the activity description and privacy, and flags set
	// only for the listed sport codes.
	urlParameters.add( new BasicNameValuePair( "distance_unit", "m" ) );
	
	if( actividad.getDescripcion() != null )
	{
		urlParameters.add( new BasicNameValuePair( "activity[description]", actividad.getDescripcion() ) );
	}
	
	if( actividad.isPrivada() )
	{
		urlParameters.add( new BasicNameValuePair( "activity[private]", "true" ) );
	}
	
	if( actividad.getDeporte() == 1 )
	{
		urlParameters.add( new BasicNameValuePair( "activity[commute]", "true" ) );
	}

	if( actividad.getDeporte() == 21 || actividad.getDeporte() == 52 || actividad.getDeporte() == 58 )
	{
		urlParameters.add( new BasicNameValuePair( "activity[trainer]", "true" ) );
	}
	
	return urlParameters;
}

}
