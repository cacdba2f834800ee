/*
 * Connects the app's tracker framework to a fitness service's device API, covering sign-in,
 * listing, downloading and uploading activities, and reading and saving weight. iniciarSesion must
 * run first, after init has created the preferences, because it sets the bearer token that every
 * API helper sends and the user settings that uploads read. On a fresh login, the calling thread
 * posts a web-view login to the main looper and then blocks on a shared monitor until notificar
 * wakes it or 30 seconds pass. Activity data comes back as JSON and is turned into Actividad
 * objects or, through GeneradorTcx, into TCX or GPX files.
 */
package com.valtaria.trackers;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valtaria.preferences.Preferencias;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.GeneradorTcx;
import com.valtaria.trackers.conversores.GpxToTcx;
import com.valtaria.trackers.conversores.TcxAGpx;
import com.valtaria.trackers.conversores.TcxARunkeeper;
import com.valtaria.trackers.deportes.DeportesRunkeeper;
import com.valtaria.trackers.models.ModelsRunkeeper;
import com.valtaria.trackers.webviews.WebViewRunkeeper;
import com.valtaria.utils.DateUtils;
import com.valtaria.utils.HttpUtils;
import com.valtaria.utils.PesoUtils;
import com.valtaria.utils.PkceUtils;
import com.valtaria.utils.TrackerUtils;
import com.valtaria.utils.WebviewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Runkeeper extends Tracker {

    /**
     * Monitor shared by the blocked sign-in thread and notificar; notificacion, semaforoNotificado
     * and code are read only after the wait on it ends.
     */
    private final Object semaforo = new Object();
    /**
     * Tells a real notify apart from the 30 second timeout, because Object.wait returns the same
     * way in both cases.
     */
    private boolean semaforoNotificado = false;
    private int notificacion;
    private Preferencias preferencias;

    /**
     * Login result from the web view; it must be non-null after the wait, or sign-in fails with a
     * connection error.
     */
    public String code;

    private ModelsRunkeeper.UserSettings userSettings;

    private String accessToken;

    /**
     * Wakes the sign-in thread and records the outcome; a value of 1 is taken by iniciarSesion as
     * wrong credentials.
     */
    public void notificar(int notificacion) {
        synchronized (semaforo) {
            this.notificacion = notificacion;
            semaforo.notify();
            semaforoNotificado = true;
        }
    }

    /**
     * Creates the preferences that iniciarSesion reads and writes, so it has to run before any
     * sign-in.
     */
    @Override
    public void init() {
        super.init();
        preferencias = new Preferencias(contexto);
    }

    /**
     * Tries the stored token first, and falls back to a browser login with PKCE when that token
     * gives no valid settings.
     */
    @Override
    public void iniciarSesion() throws Exception {
        ModelsRunkeeper.User user = null;
        // The stored token is reused only when no email is stored or the stored email matches
        // usuario, so one account's token is never used for another.
        if (preferencias.getRunkeeperToken() != null && (preferencias.getRunkeeperEmail() == null || preferencias.getRunkeeperEmail().equals(usuario))) {
            preferencias.setRunkeeperEmail(usuario);
            accessToken = preferencias.getRunkeeperToken();

            String response = getApi("https://fitnesskeeperapi.com/RunKeeper/deviceApi/getUserSettings?device=android%2CALE-L21%2C6.0%2C23%2CALE-L21");
            try {
                // A response that is not JSON leaves user null, which sends control to the browser
                // login instead of throwing.
                user = gson.fromJson(response, ModelsRunkeeper.User.class);
            } catch (JsonSyntaxException e) {
                // Not JSON: the browser login below follows
            }
        }

        // Only resultCode 0 counts as a working session; a null user, a missing code or any other
        // value means logging in again.
        if (user == null || user.resultCode == null || user.resultCode != 0) {
            String response = getRunkeeperPage("https://runkeeper.com/");
            // The state value is scraped from the public home page and passed to the web-view
            // login.
            String state = obtenerState(response);

            // The challenge goes to the login page and the verifier is kept for the code exchange,
            // so both must come from the same generateCodeVerifier call.
            final String codeVerifier = PkceUtils.generateCodeVerifier();
            final String codeChallenge = PkceUtils.generateCodeChallenge(codeVerifier);

            Handler mainHandler = new Handler(contexto.getMainLooper());
            Runnable myRunnable = () -> {
                WebViewRunkeeper webViewRunkeeper = new WebViewRunkeeper(contexto, Runkeeper.this);
                WebviewUtils.clearCookies(getContexto(), webViewRunkeeper);
                webViewRunkeeper.login(usuario, getPasswordDescifrado(), state, codeChallenge);
            };
            // The web view has to be built on the main looper, so it is posted there while this
            // thread waits below.
            mainHandler.post(myRunnable);

            synchronized (semaforo) {
                // The flag is cleared before waiting so that a notify from an earlier login does
                // not count.
                semaforoNotificado = false;
                semaforo.wait(30000);
            }

            if (notificacion == 1) {
                this.error = ErrorTracker.DATOS_INCORRECTOS;
                return;
            }

            if (!semaforoNotificado || code == null) {
                throw new RuntimeException(contexto.getString(ErrorTracker.ERROR_CONEXION.getMensajeErrorExportImport(), getNombreTracker()));
            }

            // Trades the login code and the matching verifier for an access token; getApi adds no
            // authorization header while accessToken is still null.
            response = getApi("https://fitnesskeeperapi.com/RunKeeper/deviceApi/signin?code=" + code + "&code_verifier=" + codeVerifier);
            ModelsRunkeeper.Auth auth = gson.fromJson(response, ModelsRunkeeper.Auth.class);

            if (auth.accessToken == null) {
                escribirExcepciones(response);
                error = ErrorTracker.ERROR_CONEXION;
                return;
            }
            accessToken = auth.accessToken;

            // The email and token are stored together, which lets the check at the top reuse them
            // on the next sign-in.
            preferencias.setRunkeeperEmail(usuario);
            preferencias.setRunkeeperToken(accessToken);

            // Settings are fetched again with the new token, so user is set for the code below.
            response = getApi("https://fitnesskeeperapi.com/RunKeeper/deviceApi/getUserSettings?device=android%2CALE-L21%2C6.0%2C23%2CALE-L21");
            user = gson.fromJson(response, ModelsRunkeeper.User.class);
        }

        userSettings = user.userSettings;
        if (userSettings != null && userSettings.username != null) {
            // Builds a format template; each activity link is made by filling %s with a trip id.
            urlActividades = "https://runkeeper.com/user/" + userSettings.username + "/activity/%s";
        }
    }

    @Override
    public void cerrarSesion() {

    }

    @Override
    public ArrayList<Actividad> obtenerActividades(int numeroActividades, String tipoArchivo) throws Exception {
        ArrayList<Actividad> actividades = new ArrayList<>();

        // Obtenemos los UUID de las actividades
        String response = getApi("https://fitnesskeeperapi.com/RunKeeper/deviceApi/getActivityUUIDs?lastSyncTime=0");
        ModelsRunkeeper.GetActivityUUIDs getActivityUUIDs = gson.fromJson(response, ModelsRunkeeper.GetActivityUUIDs.class);
        // An empty or missing id list returns an empty list, not null; null is returned only when
        // a details page fails to parse.
        if (getActivityUUIDs == null || getActivityUUIDs.cardioActivities == null
                || getActivityUUIDs.cardioActivities.addedOrModifiedActivityIds == null
                || getActivityUUIDs.cardioActivities.addedOrModifiedActivityIds.isEmpty()) {
            Collections.sort(actividades);
            Collections.reverse(actividades);
            return actividades;
        }

        int page = 0;
        int elementosPagina = 20;
        do {
            ArrayList<String> tripIds = new ArrayList<>();
            for (int i = 0; i < elementosPagina; i++) {
                int pos = page * elementosPagina + i;
                // The last page may be short: with 45 ids, page 2 covers positions 40 to 44 and
                // stops there.
                if (pos >= getActivityUUIDs.cardioActivities.addedOrModifiedActivityIds.size()) {
                    break;
                }
                tripIds.add(getActivityUUIDs.cardioActivities.addedOrModifiedActivityIds.get(pos).uuid);
            }

            if (tripIds.isEmpty()) {
                break;
            }

            Map<String, String> postParameters = new HashMap<>();
            postParameters.put("includePoints", "false");
            // The ids go as a JSON array inside one form field; track points are left out because
            // listing needs only the stats.
            postParameters.put("cardioActivities", gson.toJson(tripIds));
            postParameters.put("includeStatusUpdates", "true");

            // Obtenemos los detalles de las actividades
            response = postApi("https://fitnesskeeperapi.com/RunKeeper/deviceApi/activities", postParameters);
            ModelsRunkeeper.CardioActivitiesList cardioActivities = gson.fromJson(response, ModelsRunkeeper.CardioActivitiesList.class);
            if (cardioActivities == null || cardioActivities.cardioActivities == null) {
                escribirExcepciones(response);
                this.error = ErrorTracker.ERROR_OBTENER_ACTIVIDADES;
                return null;
            }

            for (ModelsRunkeeper.ActivityFull activityFull : cardioActivities.cardioActivities) {
                Calendar startCal = Calendar.getInstance();
                startCal.setTimeInMillis(activityFull.startTime);
                int deporte = getDeporte(activityFull.activityType);
                // Blank or whitespace-only names and notes become null instead of empty strings.
                String titulo = activityFull.nickname != null && !activityFull.nickname.trim().isEmpty() ? activityFull.nickname.trim() : null;
                String descripcion = activityFull.notes != null && !activityFull.notes.trim().isEmpty() ? activityFull.notes.trim() : null;
                Actividad actividad = new Actividad(-1, this, activityFull.tripId, deporte, startCal, null, false, false, tipoArchivo, titulo, descripcion);
                // An activity counts as private only when share is exactly "0".
                actividad.setPrivada("0".equals(activityFull.share));
                actividad.setUuidTracker(activityFull.tripUuid);

                // Stats
                if (activityFull.activityStats != null) {
                    if (activityFull.activityStats.calories != null) {
                        // Calories are rounded, not truncated, so 512.6 becomes 513.
                        actividad.setCalorias((int) Math.round(activityFull.activityStats.calories.doubleValue()));
                    }
                    if (activityFull.activityStats.elapsedTimeMs != null) {
                        // Elapsed milliseconds are divided with integer truncation and used for
                        // both duration and moving time, so 3725400 ms gives 3725 s for each.
                        actividad.setDuracion((int) (activityFull.activityStats.elapsedTimeMs / 1000));
                        actividad.setTiempoEnMovimiento((int) (activityFull.activityStats.elapsedTimeMs / 1000));
                    }
                    if (activityFull.activityStats.distance != null) {
                        actividad.setDistancia(activityFull.activityStats.distance);
                    }
                    if (activityFull.activityStats.averageHeartrate != null) {
                        actividad.setMediaCorazon(activityFull.activityStats.averageHeartrate);
                    }
                }

                actividades.add(actividad);
            }
        }
        while (++page * elementosPagina < getActivityUUIDs.cardioActivities.addedOrModifiedActivityIds.size() && actividades.size() < numeroActividades);

        // Sorting by Actividad's natural order and then reversing gives the list in the opposite
        // order.
        Collections.sort(actividades);
        Collections.reverse(actividades);

        return actividades;
    }

    @Override
    public void bajarActividad(Actividad actividad) throws Exception {
        File destino = actividad.getArchivoActividad();

        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("includePoints", "true");
        postParameters.put("cardioActivities", gson.toJson(Collections.singletonList(actividad.getUuidTracker())));
        postParameters.put("includeStatusUpdates", "true");
        // Obtenemos los detalles de la actividad
        String response = postApi("https://fitnesskeeperapi.com/RunKeeper/deviceApi/activities", postParameters);
        // Takes the first activity in the response, since the request holds only the one UUID.
        ModelsRunkeeper.ActivityFull activityFull = gson.fromJson(response, ModelsRunkeeper.CardioActivitiesList.class).cardioActivities.get(0);

        if (actividad.getTipoArchivo().equals("tcx")) {
            rellenarArrays(activityFull, destino);
        } else if (actividad.getTipoArchivo().equals("gpx")) {
            // The temporary TCX sits next to the target file and is deleted once the GPX has been
            // made from it.
            File destinoAux = new File(destino.getParent(), "aux.tcx");
            rellenarArrays(activityFull, destinoAux);
            new TcxAGpx().generateGpx(destinoAux, destino);
            destinoAux.delete();
        }
    }

    @Override
    public Actividad subirActividad(Actividad actividad) throws Exception {
        File archivoActividad = actividad.getArchivoActividad();
        String deporte = getDeporteInverso(actividad.getDeporte());

        File archivoNuevo;
        if (archivoActividad.getName().toLowerCase().endsWith(".gpx")) {
            archivoNuevo = new File(archivoActividad.getParent(), "aux.tcx");
            // Calories are passed to the converter, so they are carried over from the input
            // activity.
            new GpxToTcx().generateTcx(archivoActividad, archivoNuevo, actividad.getCalorias());
        }
        else {
            archivoNuevo = archivoActividad;
        }

        TcxARunkeeper tcxARunkeeper = new TcxARunkeeper();
        // Without loaded settings, both sharing flags default to "1".
        String autoShare = userSettings != null && userSettings.autoShare != null ? userSettings.autoShare : "1";
        String autoShareMap = userSettings != null && userSettings.autoShareMap != null ? userSettings.autoShareMap : "1";
        ModelsRunkeeper.ActivityFull activityFull = tcxARunkeeper.generarArchivoRunkeeper(archivoNuevo, actividad, deporte, autoShare, autoShareMap);
        // The aux.tcx converted from a GPX is no longer needed.
        if (archivoNuevo != archivoActividad)
            archivoNuevo.delete();

        String response = postApi("https://fitnesskeeperapi.com/RunKeeper/deviceApi/pushActivitiesList?&device=android%2CALE-L21%2C6.0%2C23%2CALE-L21&apiVer=2.3", activityFull);
        ModelsRunkeeper.Subida subida = gson.fromJson(response, ModelsRunkeeper.Subida.class);

        // The new trip id is taken from the first updated activity in the reply; that is the only
        // one the reply needs, since a single activity is sent.
        String tripId = subida.serverUpdatedActivities.get(0).tripId;
        int tipoDeporte = getDeporte(deporte);
        Actividad actividadSubida = new Actividad(-1, this, tripId, tipoDeporte, actividad.getFechaInicio(),
                actividad.getTimeZone(), true, actividad.isSinMapa(), "tcx", actividad.getTitulo(), actividad.getDescripcion());

        actividadSubida.setCalorias(actividad.getCalorias());
        actividadSubida.setDuracion(actividad.getDuracion());
        actividadSubida.setDistancia(actividad.getDistancia());
        actividadSubida.setMediaCorazon(actividad.getMediaCorazon());
        actividadSubida.setMaximaCorazon(actividad.getMaximaCorazon());
        actividadSubida.setPrivada(actividad.isPrivada());

        return actividadSubida;
    }

    @Override
    public Peso obtenerPeso() throws Exception {
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("lastSyncTime", "0");
        String response = postApi("https://fitnesskeeperapi.com/RunKeeper/deviceApi/getWeights", postParameters);
        ModelsRunkeeper.Weight weight = gson.fromJson(response, ModelsRunkeeper.PesoRunkeeper.class).newWeights.get(0);
        int gramos = (int) Math.round(weight.weight * 1000);
        Calendar fecha = Calendar.getInstance();
        fecha.setTimeInMillis(weight.date);
        this.peso = new Peso(gramos, fecha);
        return this.peso;
    }

    @Override
    public void guardarPeso(Peso peso) throws Exception {
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("weight", "" + (peso.getGramos() / 1000d));
        // isToday is "1" only when the date falls on the current day; dateStr carries epoch
        // milliseconds.
        postParameters.put("isToday", DateUtils.isToday(peso.getFecha()) ? "1" : "0");
        postParameters.put("dateStr", "" + peso.getFecha().getTimeInMillis());

        // The reply to setWeight is not read; success is judged only by the read-back below.
        postApi("https://fitnesskeeperapi.com/RunKeeper/deviceApi/setWeight", postParameters);

        // Comprobar que se ha subido bien
        Map<String, String> parametrosComprobacion = new HashMap<>();
        parametrosComprobacion.put("lastSyncTime", "0");
        String respuestaComprobacion = postApi("https://fitnesskeeperapi.com/RunKeeper/deviceApi/getWeights", parametrosComprobacion);
        ModelsRunkeeper.PesoRunkeeper pesoRunkeeper = gson.fromJson(respuestaComprobacion, ModelsRunkeeper.PesoRunkeeper.class);
        // The check compares against the first returned entry, so it relies on the saved weight
        // being listed first.
        if (!PesoUtils.sonEquivalentes(peso.getGramos() / 1000d, pesoRunkeeper.newWeights.get(0).weight, 0.1)) {
            this.error = ErrorTracker.ERROR_GUARDAR_PESO;
        }
    }

    private String getApi(String url) throws Exception {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("accept-encoding", "gzip");

        // The bearer header is left out while no token is set, as happens during the sign-in
        // calls.
        if (accessToken != null) {
            builder.addHeader("authorization", "Bearer " + accessToken);
        }
        Request request = builder.build();

        Response response = okHttpClient.newCall(request).execute();
        // The body is read through HttpUtils.unzipResponse, matching the gzip accept header sent
        // above.
        return HttpUtils.unzipResponse(response);
    }

    /**
     * Sends the map as a URL-encoded form and always adds the bearer header, so it is meant for
     * use after sign-in.
     */
    private String postApi(String url, Map<String, String> postParameters) throws Exception {
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : postParameters.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }

        Request request = new Request.Builder()
                .url(url)
                .addHeader("accept-encoding", "gzip")
                .addHeader("content-type", "application/x-www-form-urlencoded; charset=UTF-8")
                .addHeader("authorization", "Bearer " + accessToken)
                .post(formBuilder.build())
                .build();

        Response response = okHttpClient.newCall(request).execute();
        return HttpUtils.unzipResponse(response);
    }

    /**
     * Pushes one activity as a multipart form: the activity list is sent as gzipped JSON in a
     * binary file part, and the fixed parts send no deletions and no alerts or goals.
     */
    private String postApi(String url, ModelsRunkeeper.ActivityFull actividad) throws Exception {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // GZIP
        byte[] data = getCompressedJson(Collections.singletonList(actividad));
        MediaType octetMediaType = MediaType.parse("application/octet-stream");
        MediaType jsonMediaType = MediaType.parse("application/json; charset=UTF-8");
        builder.addPart(
                Headers.of("Content-Disposition", "form-data; name=\"addedOrModifiedActivities\"; filename=\"addedOrModifiedActivities\"", "Content-Transfer-Encoding", "binary"),
                RequestBody.create(data, octetMediaType)
        );

        builder.addPart(
                Headers.of("Content-Disposition", "form-data; name=\"deletedCardioActivities\"", "Content-Transfer-Encoding", "binary"),
                RequestBody.create("[]".getBytes(), jsonMediaType)
        );

        builder.addPart(
                Headers.of("Content-Disposition", "form-data; name=\"includeAlerts\"", "Content-Transfer-Encoding", "binary"),
                RequestBody.create("false".getBytes(), jsonMediaType)
        );

        builder.addPart(
                Headers.of("Content-Disposition", "form-data; name=\"includeGoals\"", "Content-Transfer-Encoding", "binary"),
                RequestBody.create("false".getBytes(), jsonMediaType)
        );

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .addHeader("accept-encoding", "gzip")
                .addHeader("authorization", "Bearer " + accessToken)
                .build();

        Response response = okHttpClient.newCall(request).execute();
        return HttpUtils.unzipResponse(response);
    }

    /**
     * Plain GET with no auth or gzip header, used only to fetch the page that holds the login
     * state value.
     */
    private String getRunkeeperPage(String url) throws Exception {
        Request.Builder builder = new Request.Builder()
                .url(url);

        Request request = builder.build();

        Response response = okHttpClient.newCall(request).execute();

        return HttpUtils.unzipResponse(response);
    }

    /**
     * Returns the text after the first "state=" up to the first character outside the base64 set,
     * so "state=ab+c/&x" gives "ab+c/".
     */
    private String obtenerState(String res) {
        int posIni = res.indexOf("state=") + 6;
        // The last character of the page is left out of the search, so a terminator must appear
        // before it or the method throws.
        String resto = res.substring(posIni, res.length() - 1);

        Pattern pattern = Pattern.compile("[^A-Za-z0-9+/=]");
        Matcher matcher = pattern.matcher(resto);
        if (matcher.find()) {
            return res.substring(posIni, matcher.start() + posIni);
        }

        throw new RuntimeException("state not found");
    }

    /**
     * Sport names missing from the map fall back to code 22.
     */
    @Override
    public int getDeporte(String deporte) {
        Integer res = DeportesRunkeeper.deportes.get(deporte);
        return res == null ? 22 : res;
    }

    /**
     * Codes missing from the map fall back to the name stored under 22, matching the fallback in
     * getDeporte.
     */
    @Override
    public String getDeporteInverso(int deporte) {
        String res = DeportesRunkeeper.deportesInverso.get(deporte);
        return res == null ? DeportesRunkeeper.deportesInverso.get(22) : res;
    }

    /**
     * Turns the activity's path and heart-rate samples into parallel time and value arrays, fills
     * in the summary stats and writes a TCX file to destino.
     */
    private void rellenarArrays(ModelsRunkeeper.ActivityFull activityFull, File destino) throws Exception {
        ArrayList<Double> tiempos = new ArrayList<>();
        ArrayList<Double> tiemposHeartRates = new ArrayList<>();
        ArrayList<Double> longitudes = new ArrayList<>();
        ArrayList<Double> latitudes = new ArrayList<>();
        ArrayList<Double> altitudes = new ArrayList<>();
        ArrayList<Double> tiemposDistances = new ArrayList<>();
        ArrayList<Double> distances = new ArrayList<>();
        ArrayList<Double> heartRates = new ArrayList<>();

        GeneradorTcx generadorTcx = new GeneradorTcx();
        generadorTcx.startTime = Calendar.getInstance();
        generadorTcx.startTime.setTimeInMillis(activityFull.startTime);
        // The stats are optional, as in the list.
        if (activityFull.activityStats != null) {
            // Stats stay unset when the activity has none, so the generator gets nulls rather than
            // zeros.
            generadorTcx.calories = activityFull.activityStats.calories;
            if (activityFull.activityStats.elapsedTimeMs != null) {
                generadorTcx.duration = activityFull.activityStats.elapsedTimeMs.longValue() / 1000d;
            }
            generadorTcx.distance = activityFull.activityStats.distance;
            generadorTcx.avgHeartRate = activityFull.activityStats.averageHeartrate;
        }

        double distanciaTotal = 0d;
        if (activityFull.path != null && !activityFull.path.isEmpty()) {
            // Each path point is a list: index 0 is the offset from startTime, 2 is latitude, 3
            // longitude, 4 altitude and 6 an optional distance step.
            for (List<Number> point : activityFull.path) {
                double tiempo = activityFull.startTime + point.get(0).doubleValue();
                // Keeps times strictly increasing: with offsets 0, 0 and 5000, the second point is
                // dropped along with its position.
                if (tiempos.isEmpty() || tiempo > tiempos.get(tiempos.size() - 1)) {
                    tiempos.add(tiempo);
                    latitudes.add(point.get(2).doubleValue());
                    longitudes.add(point.get(3).doubleValue());
                    altitudes.add(point.get(4).doubleValue());
                    if (point.get(6) != null) {
                        // Distance steps add up to a running total, so steps 0, 3.2 and 4.1 store
                        // 0, 3.2 and 7.3.
                        distanciaTotal += point.get(6).doubleValue();
                        tiemposDistances.add(tiempo);
                        distances.add(distanciaTotal);
                    }
                }
            }
        }

        if (activityFull.heartRate != null && !activityFull.heartRate.isEmpty()) {
            for (ModelsRunkeeper.HR hr : activityFull.heartRate) {
                double tiempo = activityFull.startTime + hr.t.doubleValue();
                // Heart-rate samples follow the same strictly increasing rule, using their own
                // time list.
                if (tiemposHeartRates.isEmpty() || tiempo > tiemposHeartRates.get(tiemposHeartRates.size() - 1)) {
                    tiemposHeartRates.add(tiempo);
                    heartRates.add(hr.hr);
                }
            }
        }

        // Longitude, latitude and altitude share the same time array; distance has its own, since a
        // point can come without a distance step.
        generadorTcx.tiemposLongitudes = generadorTcx.tiemposLatitudes = generadorTcx.tiemposAltitudes = TrackerUtils.listToArray(tiempos);
        generadorTcx.tiemposDistances = TrackerUtils.listToArray(tiemposDistances);
        generadorTcx.tiemposHeartRates = TrackerUtils.listToArray(tiemposHeartRates);
        generadorTcx.longitudes = TrackerUtils.listToArray(longitudes);
        generadorTcx.latitudes = TrackerUtils.listToArray(latitudes);
        generadorTcx.altitudes = TrackerUtils.listToArray(altitudes);
        generadorTcx.distances = TrackerUtils.listToArray(distances);
        generadorTcx.heartRates = TrackerUtils.listToArray(heartRates);

        generadorTcx.generateTcx(destino);
    }

    // GZIP
    public byte[] getCompressedJson(Object data) throws IOException {
        // A fresh Gson serializes the single-element list built by the multipart postApi.
        Gson gson = new Gson();
        String jsonString = gson.toJson(data);

        byte[] compressedData;
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(jsonString.length());
             GZIPOutputStream zipStream = new GZIPOutputStream(byteOut)) {
            zipStream.write(jsonString.getBytes());
            // The gzip stream is closed before the bytes are read so its trailer is written;
            // reading it earlier would give a truncated archive, and the second close in the try
            // block does nothing.
            zipStream.close();
            compressedData = byteOut.toByteArray();
        }
        return compressedData;
    }
}
