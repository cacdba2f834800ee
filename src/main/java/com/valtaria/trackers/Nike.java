/*
 * Links the app to a remote fitness account. Sign-in first tries a stored bearer token; if the
 * account settings page rejects it, a login web view is run on the main thread while the caller
 * waits for it to hand back a token. After sign-in, the class lists, downloads and uploads runs
 * and reads or writes body weight as JSON over HTTP. Downloads split each metric into its own time
 * and value arrays for a TCX generator, with an optional GPX conversion, while uploads turn GPX
 * into TCX and then into a gzipped JSON body. The parent's HTTP client and the token field are
 * shared, so init and then iniciarSesion must run before any other call.
 */
package com.valtaria.trackers;

import android.os.Handler;

import com.valtaria.preferences.Preferencias;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.GeneradorTcx;
import com.valtaria.trackers.conversores.GpxToTcx;
import com.valtaria.trackers.conversores.TcxAGpx;
import com.valtaria.trackers.conversores.TcxANike;
import com.valtaria.trackers.models.ModelsNike;
import com.valtaria.trackers.webviews.WebViewNike;
import com.valtaria.utils.PesoUtils;
import com.valtaria.utils.TrackerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;

public class Nike extends Tracker {
    /**
     * The pattern ends in a literal Z, so the static block below pins the zone to UTC to make that
     * suffix true.
     */
    private static final SimpleDateFormat formatoUtc=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    /**
     * When this is null, GetPageContent and sendPut send no Authorization header. The login web
     * view fills it through setAccessTokenNike, and iniciarSesion also reads the literal
     * "contraseña incorrecta" here as a bad-password signal.
     */
    private String accessTokenNike;
    private Preferencias preferencias;

    /**
     * Lock the login thread waits on. The flag below records that notificar ran, which lets
     * iniciarSesion tell a wake-up apart from a 5 s timeout.
     */
    private final Object semaforo = new Object();
    private boolean semaforoNotificado = false;

    static {
        formatoUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Notifies and sets the flag under the same lock. The waiting loop trusts the flag, not the
     * return of wait, because wait(5000) also returns on timeout.
     */
    public void notificar(){
        synchronized (semaforo) {
            semaforo.notify();
            semaforoNotificado = true;
        }
    }

    @Override
    public void init() {
        // preferencias needs contexto, which the parent's init sets up, so it is built after
        // super.init; iniciarSesion reads it, so init must come first.
        super.init();
        preferencias = new Preferencias(contexto);
    }

    @Override
    public void iniciarSesion() throws Exception{
        // Starts empty, so with no reusable token the "upmId" check below fails and forces the web
        // login.
        String pagina = "";
        // A stored token is reused only when no email is saved or the saved email matches the
        // current user, so a token never carries over to another account.
        if(preferencias.getNikeToken() != null && (preferencias.getNikeEmail() == null || preferencias.getNikeEmail().equals(usuario))) {
            preferencias.setNikeEmail(usuario);
            accessTokenNike = preferencias.getNikeToken();
            // The settings page doubles as a token check: the code treats a body containing
            // "upmId" as proof that the token was accepted.
            pagina = GetPageContent("https://idn.nike.com/user/accountsettings");
        }

        if(!pagina.contains("\"upmId\"")) {
            // The token is cleared so the web view's answer is the only value checked against the
            // bad-password literal.
            semaforoNotificado = false;
            accessTokenNike = null;
            // Realizamos el login. Ademas, es necesario volver a intentar el login si falla.
            for(int i=0 ; i<10 && !semaforoNotificado; i++) {
                new Handler(contexto.getMainLooper()).post(() -> new WebViewNike(contexto, Nike.this).login(usuario, getPasswordDescifrado()));
                synchronized (semaforo) {
                    semaforo.wait(5000);
                }
                // The web view signals a rejected password by setting this literal as the token.
                // Login then stops with DATOS_INCORRECTOS instead of throwing.
                if("contraseña incorrecta".equals(accessTokenNike)){
                    error = ErrorTracker.DATOS_INCORRECTOS;
                    return;
                }
            }

            if (!semaforoNotificado) {
                // Si el webview falla al conectar.
                throw new RuntimeException(contexto.getString(ErrorTracker.ERROR_CONEXION.getMensajeErrorExportImport(), getNombreTracker()));
            }
        }

        // With a minimum of 0, the paging loop in obtenerActividades stops after one request, so
        // this loads only the newest page of runs.
        if(escenario == 1) {
            actividades = obtenerActividades(0, "tcx");
        }

        // The %s placeholder takes an activity id.
        urlActividades = "https://www.nike.com/US/en_US/p/myactivity/%s";
    }

    @Override
    public void cerrarSesion() throws Exception {
        // Only requests the deauth page and ignores the body; accessTokenNike and the stored
        // preferences are left as they are.
        this.GetPageContent("https://unite.nike.com/deauth");
    }

    @Override
    public ArrayList<Actividad> obtenerActividades(int cantidadMinima, String tipoArchivo) throws Exception{
        ArrayList<Actividad> lista = new ArrayList<>();

        ModelsNike.ListaActividadesNike listaActividades;
        Calendar fecha = Calendar.getInstance();
        // sumamos 1 día para estar seguros de que no falte ninguna actividad. Al añadir si ya existe no se añade.
        fecha.add(Calendar.DAY_OF_MONTH,1);

        do {
            //La fecha es timestampEpoch
            String resultado = this.GetPageContent("https://api.nike.com/sport/v3/me/activities/before_time/"+fecha.getTimeInMillis()+"?types=jogging,run");

            listaActividades = gson.fromJson(resultado, ModelsNike.ListaActividadesNike.class);
            // Runs with no tags get null name and description; a missing summary yields 0 through
            // obtenerValorSummary.
            for(int i=0 ; i<listaActividades.activities.size() ; i++) {
                ModelsNike.ActivityNike actividadNike = listaActividades.activities.get(i);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(actividadNike.start_epoch_ms);
                String nombre = actividadNike.tags == null ? null : actividadNike.tags.name ;
                String descripcion = actividadNike.tags == null ? null : actividadNike.tags.notes ;
                Actividad actividad = new Actividad(-1, this, actividadNike.id, 0, cal, null, false, false, tipoArchivo, nombre, descripcion);
                // Whole seconds, e.g. 1,805,900 ms gives 1805 s. Moving time is set to the same
                // active duration.
                actividad.setDuracion((int) actividadNike.active_duration_ms / 1000);
                actividad.setTiempoEnMovimiento((int) actividadNike.active_duration_ms / 1000);
                // The summary distance is scaled by 1000, e.g. 5.2 becomes 5200.
                actividad.setDistancia(obtenerValorSummary(actividadNike, "distance") * 1000);
                actividad.setCalorias(obtenerValorSummary(actividadNike, "calories").intValue());
                actividad.setMediaCorazon(obtenerValorSummary(actividadNike, "heart_rate"));

                // Relies on Actividad.equals, so a run returned again on the next page, at the
                // cutoff boundary, is not added twice.
                if (!lista.contains(actividad))
                    lista.add(actividad);
            }

            if(!lista.isEmpty()) {
                Collections.sort(lista);
                fecha = lista.get(0).getFechaInicio();
            }
        }while (listaActividades.activities.size() > 1 && lista.size() < cantidadMinima);

        Collections.sort(lista);
        Collections.reverse(lista);

        return lista;
    }

    @Override
    public void bajarActividad(Actividad actividad) throws Exception {
        String json = GetPageContent("https://api.nike.com/sport/v3/me/activity/"+
                actividad.getIdTracker()+"?metrics=ALL");

        ModelsNike.ActivityNike actividadNike = gson.fromJson(json, ModelsNike.ActivityNike.class);
        File file = actividad.getArchivoActividad();

        if(actividad.getTipoArchivo().equals("tcx")){
            rellenarArrays(actividadNike, file);
        }else if(actividad.getTipoArchivo().equals("gpx")){
            File fileTcx = new File(file.getParent(),"aux.tcx");
            rellenarArrays(actividadNike, fileTcx);
            new TcxAGpx().generateGpx(fileTcx, file);
            fileTcx.delete();
        }
    }

    @Override
    public Actividad subirActividad(Actividad actividad) throws Exception {
        File file = actividad.getArchivoActividad();
        File fileTcx = new File(file.getParent(),"aux.tcx");
        if(file.getName().endsWith(".gpx")) {
            new GpxToTcx().generateTcx(file, fileTcx, actividad.getCalorias());
            file = fileTcx;
        }

        File fileNike = new File(file.getParentFile(),"aux.json");
        int reintento = 0;
        // Identificador derivado de la fecha de inicio en milisegundos.
        String clientId = UUID.nameUUIDFromBytes(longToBytes(actividad.getFechaInicio().getTimeInMillis())).toString();
        TcxANike tcxANike = new TcxANike();
        String respuesta;

        // A GPX file is converted once to aux.tcx, which every attempt reads, so it goes when they end
        try {
            while (true) {
                // The retry count is passed to the generator, and a new aux.json is written for
                // every attempt.
                tcxANike.generarArchivoNike(file, fileNike, actividad, clientId, reintento, contexto);
                respuesta = sendPostFile("https://api.nike.com/sport/v3/me/activities?access_token="+accessTokenNike, fileNike);
                fileNike.delete();

                ModelsNike.SubidaActividad subidaActividad = gson.fromJson(respuesta, ModelsNike.SubidaActividad.class);
                // A statusCode in the body, or a missing id map, counts as rejection; the raw
                // response is recorded before returning null.
                if (subidaActividad.statusCode != null || subidaActividad.activity_ids == null) {
                    escribirExcepciones(respuesta);
                    error = ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
                    return null;
                }

                String idActividad = subidaActividad.activity_ids.get(clientId);
                // Usamos este metodo para ver si se subio la actividad.
                String comprobar = GetPageContent("https://api.nike.com/sport/v3/me/activity/"+idActividad);
                // A run that reads back as deleted is posted again. Attempts 1 to 9 loop, and on
                // the tenth reintento reaches 10 and falls through to the error below.
                if (comprobar.contains("\"delete_indicator\":true")) {
                    if (++reintento < 10) {
                        continue;
                    }
                } else {
                    // Si es el mismo idTracker, es probable que hubiese una actividad igual subida.
                    for (int i = 0; i < actividades.size(); i++) {
                        if (actividades.get(i).getIdTracker().equals(idActividad)) {
                            error = ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA;
                            return null;
                        }
                    }
                }
                // Only the deleted path can get here with reintento at 10, since the other path
                // leaves it below 10.
                if (reintento >= 10) {
                    error = ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
                    return null;
                }

                // The copy is marked as uploaded, stored as tcx and public, and keeps the source's
                // metrics instead of the server's.
                Actividad actividadSubida = new Actividad(-1, this, idActividad, 0, actividad.getFechaInicio(), actividad.getTimeZone(), true, actividad.isSinMapa(), "tcx", actividad.getTitulo(), actividad.getDescripcion());
                actividadSubida.setCalorias(actividad.getCalorias());
                actividadSubida.setDuracion(actividad.getDuracion());
                actividadSubida.setDistancia(actividad.getDistancia());
                actividadSubida.setMediaCorazon(actividad.getMediaCorazon());
                actividadSubida.setMaximaCorazon(actividad.getMaximaCorazon());
                actividadSubida.setPrivada(false);

                return actividadSubida;
            }
        } finally {
            fileTcx.delete();
        }
    }

    @Override
    public Peso obtenerPeso() throws Exception {
        String resultado = this.GetPageContent("https://idn.nike.com/user/accountsettings");
        ModelsNike.PesoNike pesoNike = gson.fromJson(resultado, ModelsNike.PesoNike.class);
        int gramos;
        if(pesoNike.preferences.weightUnit.equals("KILOGRAMS")){
            gramos = (int)Math.round(pesoNike.measurements.weight*1000);
        }else if(pesoNike.preferences.weightUnit.equals("POUNDS")){
            gramos = (int)Math.round(pesoNike.measurements.weight*453.592);
        }else{
            gramos = (int)pesoNike.measurements.weight;
        }
        // The reading is dated today at local midnight, not at the time the service recorded it.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new Peso(gramos, cal);
    }

    @Override
    public void guardarPeso(Peso peso) throws Exception {
        String body, pesoUsuario;
        String resultado = this.GetPageContent("https://idn.nike.com/user/accountsettings");
        ModelsNike.PesoNike pesoNike = gson.fromJson(resultado, ModelsNike.PesoNike.class);
        if(pesoNike.preferences.weightUnit.equals("KILOGRAMS")){
            // Locale.ENGLISH forces a dot decimal separator, which both the JSON and the
            // Double.parseDouble call below depend on.
            body = String.format(Locale.ENGLISH,"{\"measurements\":{\"weight\":\"%.3f\"},\"preferences\":{\"weightUnit\":\"KILOGRAMS\"}}",
                    peso.getGramos()/1000.0);
            pesoUsuario = String.format(Locale.ENGLISH,"%.3f", peso.getGramos()/1000.0);
        }else if(pesoNike.preferences.weightUnit.equals("POUNDS")){
            body = String.format(Locale.ENGLISH,"{\"measurements\":{\"weight\":\"%.3f\"},\"preferences\":{\"weightUnit\":\"POUNDS\"}}",
                    peso.getGramos()/453.592);
            pesoUsuario = String.format(Locale.ENGLISH,"%.3f", peso.getGramos()/453.592);
        }else{
            body = String.format(Locale.ENGLISH,"{\"measurements\":{\"weight\":\"%.3f\"},\"preferences\":{\"weightUnit\":\"KILOGRAMS\"}}",
                    peso.getGramos()/1000.0);
            pesoUsuario = String.format(Locale.ENGLISH,"%.3f", peso.getGramos()/1000.0);
        }

        this.sendPut("https://idn.nike.com/user/accountsettings", body);
        // The settings are re-read and compared with what was sent, using a tolerance argument of
        // 1.0; a mismatch sets ERROR_GUARDAR_PESO without throwing.
        String respuesta = this.GetPageContent("https://idn.nike.com/user/accountsettings");
        ModelsNike.PesoNike pesoNikeSubido = gson.fromJson(respuesta, ModelsNike.PesoNike.class);
        if(!PesoUtils.sonEquivalentes(Double.parseDouble(pesoUsuario), pesoNikeSubido.measurements.weight, 1.0))
            error = ErrorTracker.ERROR_GUARDAR_PESO;
    }

    /**
     * Also saves the token and the current user's email, so a later iniciarSesion can reuse them
     * without the web view.
     */
    public void setAccessTokenNike(String accessTokenNike){
        this.accessTokenNike = accessTokenNike;
        preferencias.setNikeEmail(usuario);
        preferencias.setNikeToken(accessTokenNike);
    }

    public String getAccessTokenNike(){
        return accessTokenNike;
    }

    /**
     * The file is gzip-compressed as it is sent. The response is always read through a gzip
     * decoder, and its lines are joined without separators.
     */
    private String sendPostFile(String direccion, File file) throws Exception{
        HttpPost request = new HttpPost(direccion);

        request.setHeader("accept", "application/json");
        request.setHeader("appid", "com.nike.sport.running.ios");
        request.setHeader("content-type", "application/json");
        request.setHeader("content-encoding", "gzip");
        request.setHeader("accept-encoding", "gzip");
        FileEntity fileEntity = new FileEntity(file, (String) null); // el contentType ya lo pone un setHeader
        GzipCompressingEntity entity = new GzipCompressingEntity(fileEntity);
        request.setEntity(entity);

        HttpResponse response = client.execute(request);

        BufferedReader rd = new BufferedReader(
                new InputStreamReader(new GzipDecompressingEntity(response.getEntity()).getContent()));

        StringBuilder result = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            result.append(line);
        }
        // The gzip data ends before the body does: closing reads the rest and gives the connection back.
        rd.close();

        return result.toString();
    }

    /**
     * Runs a GET with the bearer token when one is set. The body is returned whatever the HTTP
     * status, with each line followed by '\n', so callers judge success from the content.
     */
    private String GetPageContent(String toURL) throws Exception {
        HttpGet request = new HttpGet(toURL);

        // add request headers
        request.setHeader("User-Agent", "Mozilla/5.0");
        request.setHeader("Accept-Language", "en-US,en;q=0.5");
        if(accessTokenNike != null)
            request.setHeader("Authorization", "Bearer "+accessTokenNike);

        HttpResponse response = client.execute(request);

        BufferedReader rd = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent()));

        StringBuilder result = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            result.append(line);
            result.append('\n');
        }

        return result.toString();
    }

    private void sendPut(String toURL, String body) throws Exception {
        // Same headers as GetPageContent, with a UTF-8 body; guardarPeso checks the outcome by
        // reading the settings again.
        HttpPut request = new HttpPut(toURL);

        // add request headers
        request.setHeader("User-Agent", "Mozilla/5.0");
        request.setHeader("Accept-Language", "en-US,en;q=0.5");
        if(accessTokenNike != null)
            request.setHeader("Authorization", "Bearer "+accessTokenNike);

        request.setEntity(new StringEntity(body, "UTF-8"));

        HttpResponse response = client.execute(request);

        BufferedReader rd = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent()));

        // Se consume la respuesta sin usarla
        while (rd.readLine() != null) {
        }
    }

    /**
     * Returns the first summary whose metric matches, or 0 when none does, e.g. a run without
     * "heart_rate" reports 0.
     */
    private Double obtenerValorSummary(ModelsNike.ActivityNike actividadNike, String summary){
        for (ModelsNike.Summary resumen : actividadNike.summaries) {
            if (resumen.metric.equals(summary)) {
                return resumen.value;
            }
        }

        return 0d;
    }

    /**
     * A null return means the run has no such metric; rellenarArray then leaves both lists empty.
     */
    private List<ModelsNike.Value> obtenerValoresMetrics(ModelsNike.ActivityNike actividadNike, String type){
        for (ModelsNike.Metrics metrica : actividadNike.metrics) {
            if (metrica.type.equals(type)) {
                return metrica.values;
            }
        }

        return null;
    }

    /**
     * Converts to metres or m/s: KM gives 1000, and KMH gives 1/3.6 (10 km/h becomes about 2.78
     * m/s). A match in another unit keeps searching, and null means values are used as they are.
     */
    private Double obtenerMultiplicador(ModelsNike.ActivityNike actividadNike, String type){
        for (ModelsNike.Metrics metrica : actividadNike.metrics) {
            if (metrica.type.equals(type)) {
                if(metrica.unit.equals("KM"))
                    return 1000d;
                else if(metrica.unit.equals("KMH"))
                    return 1d/3.6;
            }
        }

        return null;
    }

    /**
     * Appends time and value pairs to the lists given. With acumular set, increments become a
     * running total; for example KM increments 0.01 and 0.02 at times 0 and 2000 give 10 m and
     * then 30 m.
     */
    private void rellenarArray(ModelsNike.ActivityNike actividadNike, String type, ArrayList<Double> listaTiempos, ArrayList<Double> lista, boolean acumular){
        List<ModelsNike.Value> listaDatos = obtenerValoresMetrics(actividadNike, type);
        if(listaDatos != null){
            Double multiplicador = obtenerMultiplicador(actividadNike, type);

            for (ModelsNike.Value valor : listaDatos){
                // Solo se toman valores separados más de un segundo del anterior
                long tiempo = valor.start_epoch_ms;
                // Keeps a sample only if it is more than 1000 ms after the last kept one, e.g.
                // times 0, 500, 1000, 1001 keep 0 and 1001. Times and values are added together,
                // so both lists stay the same length. A skipped increment still goes into the
                // running total.
                if(listaTiempos.isEmpty() || listaTiempos.get(listaTiempos.size() - 1) + 1000 < tiempo) {
                    listaTiempos.add((double) tiempo);
                } else {
                    if (acumular)
                        lista.set(lista.size() - 1, lista.get(lista.size() - 1) + (multiplicador == null ? valor.value : valor.value * multiplicador));
                    continue;
                }

                if (multiplicador == null) {
                    // Without a multiplier the raw value is stored or added.
                    if (acumular)
                        lista.add(lista.isEmpty() ? valor.value : valor.value + lista.get(lista.size() - 1));
                    else
                        lista.add(valor.value);

                } else {
                    if (acumular)
                        lista.add(lista.isEmpty() ? valor.value * multiplicador : valor.value * multiplicador + lista.get(lista.size() - 1));
                    else
                        lista.add(valor.value * multiplicador);
                }
            }
        }
    }

    private void rellenarArrays(ModelsNike.ActivityNike actividadNike, File file) throws Exception{
        // Each channel keeps its own time axis, because samples for different metrics arrive at
        // different times and are thinned one by one.
        ArrayList<Double> tiemposLongitudesLista = new ArrayList<Double>();
        ArrayList<Double> tiemposLatitudesLista = new ArrayList<Double>();
        ArrayList<Double> tiemposAltitudesLista = new ArrayList<Double>();
        ArrayList<Double> tiemposSpeedsLista = new ArrayList<Double>();
        ArrayList<Double> tiemposDistancesLista = new ArrayList<Double>();
        ArrayList<Double> tiemposHeartRatesLista = new ArrayList<Double>();
        ArrayList<Double> tiemposCadencesLista = new ArrayList<Double>();

        ArrayList<Double> longitudesLista = new ArrayList<Double>();
        ArrayList<Double> latitudesLista = new ArrayList<Double>();
        ArrayList<Double> altitudesLista = new ArrayList<Double>();
        ArrayList<Double> speedsLista = new ArrayList<Double>();
        ArrayList<Double> distancesLista = new ArrayList<Double>();
        ArrayList<Double> heartRatesLista = new ArrayList<Double>();
        ArrayList<Double> cadencesLista = new ArrayList<Double>();

        GeneradorTcx tcx = new GeneradorTcx();
        rellenarArray(actividadNike, "longitude", tiemposLongitudesLista, longitudesLista, false);
        tcx.tiemposLongitudes = TrackerUtils.listToArray(tiemposLongitudesLista);
        tcx.longitudes = TrackerUtils.listToArray(longitudesLista);

        rellenarArray(actividadNike, "latitude", tiemposLatitudesLista, latitudesLista, false);
        tcx.tiemposLatitudes = TrackerUtils.listToArray(tiemposLatitudesLista);
        tcx.latitudes = TrackerUtils.listToArray(latitudesLista);

        rellenarArray(actividadNike, "elevation", tiemposAltitudesLista, altitudesLista, false);
        tcx.tiemposAltitudes = TrackerUtils.listToArray(tiemposAltitudesLista);
        tcx.altitudes = TrackerUtils.listToArray(altitudesLista);

        rellenarArray(actividadNike, "speed", tiemposSpeedsLista, speedsLista, false);
        tcx.tiemposSpeeds = TrackerUtils.listToArray(tiemposSpeedsLista);
        tcx.speeds = TrackerUtils.listToArray(speedsLista);

        // Distance is the only channel accumulated, since its samples are increments while the
        // other channels are absolute readings.
        rellenarArray(actividadNike, "distance", tiemposDistancesLista, distancesLista, true);
        tcx.tiemposDistances = TrackerUtils.listToArray(tiemposDistancesLista);
        tcx.distances = TrackerUtils.listToArray(distancesLista);

        rellenarArray(actividadNike, "heart_rate", tiemposHeartRatesLista, heartRatesLista, false);
        tcx.tiemposHeartRates = TrackerUtils.listToArray(tiemposHeartRatesLista);
        tcx.heartRates = TrackerUtils.listToArray(heartRatesLista);

        rellenarArray(actividadNike, "cadence", tiemposCadencesLista, cadencesLista, false);
        tcx.tiemposCadences = TrackerUtils.listToArray(tiemposCadencesLista);
        tcx.cadences = TrackerUtils.listToArray(cadencesLista);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(actividadNike.start_epoch_ms);

        tcx.startTime = cal;
        tcx.calories = obtenerValorSummary(actividadNike, "calories");
        tcx.distance = obtenerValorSummary(actividadNike, "distance")*1000;
        // Active duration in seconds as a fraction, e.g. 1805900 ms gives 1805.9.
        tcx.duration = actividadNike.active_duration_ms/1000d;
        tcx.avgHeartRate = obtenerValorSummary(actividadNike, "heart_rate");
        // The peak comes from the samples, not from a summary, so it is null when the run has no
        // heart-rate samples.
        tcx.maxHeartRate = maxArray(tcx.heartRates);
        // The summary speed is divided by 3.6, turning km/h into m/s.
        tcx.maxSpeed = obtenerValorSummary(actividadNike, "speed")/3.6;

        // With more than two latitude samples the distance channel is dropped, so it reaches the
        // TCX only for runs without a usable track.
        if(tcx.latitudes != null && tcx.latitudes.length > 2){
            tcx.distances = null;
        }

        tcx.generateTcx(file);
    }

    /**
     * Returns null for a null or empty array, so callers must accept a missing peak.
     */
    private Double maxArray(double[] array){
        if(array != null && array.length > 0) {
            double max = array[0];
            for (double v : array) {
                if (v > max)
                    max = v;
            }

            return max;
        }

        return null;
    }

    // Big-endian, byte más significativo primero
    private static byte[] longToBytes(long x) {
        // Fills from the last index, taking the low 8 bits each time; for example 258 ends in
        // bytes 01 02.
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) (x & 0xFFL);
            x >>= 8;
        }
        return bytes;
    }

    @Override
    public int getDeporte(String sportType) {
        return 0;
    }

    @Override
    public String getDeporteInverso(int deporteInt) {
        return null;
    }
}
