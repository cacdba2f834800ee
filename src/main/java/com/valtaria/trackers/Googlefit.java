/*
 * Syncs workouts and weight between this app and Google Fit, using the GoogleApiClient held by
 * PermisosGooglefit, which must be set before any other call. iniciarSesion connects and, when
 * escenario is 1, snapshots every readable session. subirActividad inserts a TCX or GPX file as
 * data sets plus a session, then compares a fresh listing against that snapshot to find the new
 * session's id; cerrarSesion turns a successful upload into a notice. bajarActividad reads one
 * session's samples in quarter-hour windows, merges them into a GeneradorTcx through
 * rellenarArrays, and writes TCX or converts it to GPX. obtenerPeso and guardarPeso read and write
 * weight together with body fat.
 */
package com.valtaria.trackers;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.SessionReadResult;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.GeneradorTcx;
import com.valtaria.trackers.conversores.GpxToTcx;
import com.valtaria.trackers.conversores.TcxAGooglefit;
import com.valtaria.trackers.conversores.TcxAGpx;
import com.valtaria.trackers.deportes.DeportesGooglefit;
import com.valtaria.trackers.permisos.PermisosGooglefit;
import com.valtaria.utils.CifradoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Every Fitness call here blocks the calling thread on await, until a result arrives or, for most
 * calls, a one-minute timeout ends the wait.
 */
public class Googlefit extends Tracker {
    /**
     * Supplies the GoogleApiClient for every Fitness call and for conectar/desconectar. It is only
     * assigned through the setter, so any call made before setPermisosGooglefit fails with a
     * NullPointerException.
     */
    private PermisosGooglefit permisosGooglefit;
    /**
     * Reset to false on each iniciarSesion and set true by a successful subirActividad.
     * cerrarSesion reads it to decide whether to report AVISO_GOOGLE_FIT.
     */
    private boolean mostrarAvisoActividadesImportadas;

    public Googlefit() {
    }

    public void setPermisosGooglefit(PermisosGooglefit permisosGooglefit) {
        this.permisosGooglefit = permisosGooglefit;
    }

    @Override
    public void iniciarSesion() {
        // conectar always ends by calling connect, and drops an existing connection first, so each
        // session starts on a fresh connection.
        conectar();
        // The full listing kept in actividades is the baseline that subirActividad subtracts from
        // a later listing to find the session it just created.
        if (escenario == 1) {
            actividades = obtenerActividades(Integer.MAX_VALUE, "tcx");
        }
        mostrarAvisoActividadesImportadas = false;
    }

    @Override
    public void cerrarSesion() {
        desconectar();
        // Only sessions where an upload went through end with this notice; the error field is left
        // unchanged otherwise.
        if (mostrarAvisoActividadesImportadas) {
            error = ErrorTracker.AVISO_GOOGLE_FIT;
        }
    }

    /**
     * Walks backwards from now one calendar month per query and stops once at least numero
     * activities have been collected or the window has passed 2010. The count is checked only
     * after a whole month has been read, so the result can hold more than numero items. Example:
     * called on 15 March, it queries 15 Feb–15 Mar, then 15 Jan–15 Feb, and so on.
     */
    @Override
    public ArrayList<Actividad> obtenerActividades(int numero, String formato) {
        ArrayList<Actividad> actividades = new ArrayList<>();
        SessionReadRequest readRequest;
        long endTime;
        long startTime;
        SessionReadResult sessionReadResult;
        Calendar calendario = Calendar.getInstance();
        // Each pass reuses the previous start as the new end, so the windows touch and leave no
        // gaps.
        do {
            endTime = calendario.getTimeInMillis();
            calendario.add(Calendar.MONTH, -1);
            startTime = calendario.getTimeInMillis();
            // Once the calendar drops below 2010 the start becomes 1 ms, so the last query covers
            // all older history, and the loop condition then ends the walk.
            if (calendario.get(Calendar.YEAR) < 2010) {
                startTime = 1;
            }
            readRequest = new SessionReadRequest.Builder()
                    .readSessionsFromAllApps()
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS).enableServerQueries().build();
            sessionReadResult =
                    Fitness.SessionsApi.readSession(permisosGooglefit.getmClient(), readRequest).await();
            // Orders this month's sessions newest first; the list is sorted in place before it is
            // iterated.
            Collections.sort(sessionReadResult.getSessions(), new Comparator<Session>() {
                @Override
                public int compare(Session o1, Session o2) {
                    if (o1.getStartTime(TimeUnit.MILLISECONDS) < o2.getStartTime(TimeUnit.MILLISECONDS)) {
                        return 1;
                    } else if (o1.getStartTime(TimeUnit.MILLISECONDS) > o2.getStartTime(TimeUnit.MILLISECONDS)) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            for (Session sesion : sessionReadResult.getSessions()) {
                // The test is contains, so any activity string holding either substring is
                // skipped, not only exact matches.
                if (!sesion.getActivity().contains("sleep") && !sesion.getActivity().contains("Status")) { // Saltamos las sesiones Sleep y Status
                    // When the user value, after CifradoUtils.cifrar, equals this one fixed
                    // string, only sessions whose package name contains "valtaria" are listed.
                    // For every other user, all sessions pass.
                    if (!Objects.equals(CifradoUtils.cifrar(getUsuario()), "3z7wA3ZUa5fyIlTFvZi4iq/cgN75sbb22T3xc6hO1oc=\n") ||
                            (sesion.getAppPackageName() != null && sesion.getAppPackageName().contains("valtaria"))) {
                        String idTracker = sesion.getIdentifier();
                        long comienzo = sesion.getStartTime(TimeUnit.MILLISECONDS);
                        String deporteTrackerCentral = sesion.getActivity();
                        long duracion = sesion.getEndTime(TimeUnit.MILLISECONDS) - comienzo;
                        // Integer division truncates: a session of 90,500 ms gives a duration of
                        // 90 s.
                        duracion = duracion / 1000; // Milisegundos a segundos
                        Calendar fechaInicio = Calendar.getInstance();
                        fechaInicio.setTimeInMillis(comienzo);
                        // Activity strings missing from the sport table map to 22, as getDeporte
                        // shows.
                        int deporte = getDeporte(deporteTrackerCentral);
                        String titulo = null;
                        // Blank or whitespace-only names and descriptions are stored as null
                        // rather than as empty text.
                        if (sesion.getName() != null && !sesion.getName().trim().isEmpty()) {
                            titulo = sesion.getName();
                        }
                        String descripcion = null;
                        if (sesion.getDescription() != null && !sesion.getDescription().trim().isEmpty()) {
                            descripcion = sesion.getDescription();
                        }
                        Actividad a = new Actividad(-1, this, idTracker, deporte, fechaInicio, null, false, false, formato, titulo, descripcion);
                        a.setDuracion((int) duracion);
                        // If reading the active time throws, the exception is swallowed and the
                        // moving time is simply left unset on the activity.
                        try {
                            a.setTiempoEnMovimiento((int) sesion.getActiveTime(TimeUnit.SECONDS));
                        } catch (Exception e) {}
                        actividades.add(a);
                    }
                }
            }
        } while (calendario.get(Calendar.YEAR) >= 2010 && numero > actividades.size());
        // Sorting and then reversing puts the whole list in the opposite of Actividad's own
        // ordering, whatever order the monthly windows produced.
        Collections.sort(actividades);
        Collections.reverse(actividades);
        return actividades;
    }

    /**
     * Writes the activity to its own file in its own file type; see descargarActividad for the
     * formats that are supported.
     */
    @Override
    public void bajarActividad(Actividad actividad) throws Exception {
        descargarActividad(actividad, actividad.getArchivoActividad(), actividad.getTipoArchivo());
    }

    /**
     * Returns a fresh Actividad pointing at the new Google Fit session, or null with error set. To
     * find that session it depends on the actividades snapshot taken in iniciarSesion.
     */
    @Override
    public Actividad subirActividad(Actividad a) throws Exception {
        String deporteGoogleFit = getDeporteInverso(a.getDeporte());
        // A false result means the session insert failed; the data-set inserts made before it are
        // not checked.
        boolean resultado = insertarActividadGooglefit(a, a.getArchivoActividad());
        if (!resultado) {
            error = ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
            return null;
        }
        // The full relisting minus the earlier snapshot leaves only sessions that appeared since
        // iniciarSesion, which normally means the one just inserted.
        ArrayList<Actividad> actividadesNuevas = obtenerActividades(Integer.MAX_VALUE, "tcx");
        actividadesNuevas.removeAll(actividades);
        if (!actividadesNuevas.isEmpty()) {
            // When several sessions are new, the first one in obtenerActividades' order is taken
            // as the upload.
            String idTrackerCentral = actividadesNuevas.get(0).getIdTracker();
            mostrarAvisoActividadesImportadas = true;
            int deporte = getDeporte(deporteGoogleFit);
            // The copy keeps the source's start time, time zone, title, description and
            // statistics, but takes the Google Fit session id and always uses the tcx format.
            Actividad actividadNueva = new Actividad(-1, this, idTrackerCentral, deporte, a.getFechaInicio(), a.getTimeZone(), true,
                    a.isSinMapa(), "tcx", a.getTitulo(), a.getDescripcion());
            actividadNueva.setCalorias(a.getCalorias());
            actividadNueva.setDuracion(a.getDuracion());
            actividadNueva.setDistancia(a.getDistancia());
            actividadNueva.setMediaCorazon(a.getMediaCorazon());
            actividadNueva.setMaximaCorazon(a.getMaximaCorazon());
            actividadNueva.setPrivada(false);
            return actividadNueva;
        } else {
            // An empty difference means no new session is visible, which is reported as a
            // duplicate.
            escribirExcepciones("actividadesNuevas.isEmpty()");
            error = ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA;
            return null;
        }
    }

    /**
     * Finds the weight point with the latest start time across all history, then reads body fat
     * only in the span of that point. Returns null when no weight point is found.
     */
    @Override
    public Peso obtenerPeso() {
        DataReadRequest dataReadRequest = new DataReadRequest.Builder()
                .setTimeRange(1, new Date().getTime(), TimeUnit.MILLISECONDS)
                .read(DataType.TYPE_WEIGHT).build();
        // Weight is requested from 1 ms up to now, so every stored point is read in a single
        // request.
        DataReadResult dataReadResult = Fitness.HistoryApi.readData(permisosGooglefit.getmClient(), dataReadRequest).await(1, TimeUnit.MINUTES);

        long mejorFecha = -1;
        int mejorValor = -1;
        DataPoint mejorDataPointPeso = null;
        for (DataSet dataSet : dataReadResult.getDataSets()) {
            for (DataPoint dataPoint : dataSet.getDataPoints()) {
                // Strict greater-than: when two points share the latest start time, the first one
                // read is kept.
                if (dataPoint.getStartTime(TimeUnit.MILLISECONDS) > mejorFecha) {
                    mejorFecha = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
                    // Kilograms to whole grams: 72.35 kg gives 72,350.
                    mejorValor = Math.round(dataPoint.getValue(Field.FIELD_WEIGHT).asFloat() * 1000);
                    mejorDataPointPeso = dataPoint;
                }
            }
        }
        // No weight stored, or none read in time: there is no weight to give.
        if (mejorDataPointPeso == null)
            return null;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mejorFecha);
        Peso peso = new Peso(mejorValor, cal);

        // The range is widened by 1 ms on each side so that a body fat point stamped at exactly
        // the weight's instant still falls inside it.
        dataReadRequest = new DataReadRequest.Builder()
                .setTimeRange(mejorDataPointPeso.getStartTime(TimeUnit.MILLISECONDS) - 1, mejorDataPointPeso.getEndTime(TimeUnit.MILLISECONDS) + 1, TimeUnit.MILLISECONDS)
                .read(DataType.TYPE_BODY_FAT_PERCENTAGE).build();
        dataReadResult = Fitness.HistoryApi.readData(permisosGooglefit.getmClient(), dataReadRequest).await(1, TimeUnit.MINUTES);

        for (DataSet dataSet : dataReadResult.getDataSets()) {
            for (DataPoint dataPoint : dataSet.getDataPoints()) {
                // Every fat point overwrites the previous one, so the last one read wins. Example:
                // 72,350 g at 18.5% gives round(13,384.75) = 13,385 g of fat.
                peso.setGrasaPorcentaje((double) dataPoint.getValue(Field.FIELD_PERCENTAGE).asFloat());
                peso.setGrasaGramos((int) Math.round(mejorValor * peso.getGrasaPorcentaje() / 100));
            }
        }

        return peso;
    }

    /**
     * Writes the weight, then body fat only when a percentage is set. Each insert that fails
     * throws a RuntimeException carrying the status message.
     */
    @Override
    public void guardarPeso(Peso peso) {
        // contexto serves as the app package for the raw data source, and each point is given the
        // same start and end time, the weight's date.
        DataSource dataSourcePeso = new DataSource.Builder()
                .setAppPackageName(contexto)
                .setDataType(DataType.TYPE_WEIGHT)
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet dataSetPeso = DataSet.create(dataSourcePeso);
        // Grams back to kilograms: 72,350 g is stored as 72.35.
        DataPoint dataPointPeso = dataSetPeso.createDataPoint()
                .setTimeInterval(peso.getFecha().getTimeInMillis(), peso.getFecha().getTimeInMillis(), TimeUnit.MILLISECONDS)
                .setFloatValues(peso.getGramos() / 1000f);
        dataSetPeso.add(dataPointPeso);

        Status status = Fitness.HistoryApi.insertData(permisosGooglefit.getmClient(), dataSetPeso).await(1, TimeUnit.MINUTES);
        // A failed weight insert throws before body fat is written.
        if (!status.isSuccess()) {
            throw new RuntimeException("Error: " + status.getStatusMessage() + ", " + status.toString());
        }

        if (peso.getGrasaPorcentaje() != null) {
            DataSource dataSourceGrasaPorcentaje = new DataSource.Builder()
                    .setAppPackageName(contexto)
                    .setDataType(DataType.TYPE_BODY_FAT_PERCENTAGE)
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSet dataSetGrasaPorcentaje = DataSet.create(dataSourceGrasaPorcentaje);
            DataPoint dataPointGrasaPorcentaje = dataSetGrasaPorcentaje.createDataPoint()
                    .setTimeInterval(peso.getFecha().getTimeInMillis(), peso.getFecha().getTimeInMillis(), TimeUnit.MILLISECONDS)
                    .setFloatValues(peso.getGrasaPorcentaje().floatValue());
            dataSetGrasaPorcentaje.add(dataPointGrasaPorcentaje);

            status = Fitness.HistoryApi.insertData(permisosGooglefit.getmClient(), dataSetGrasaPorcentaje).await(1, TimeUnit.MINUTES);
            if (!status.isSuccess()) {
                throw new RuntimeException("Error: " + status.getStatusMessage() + ", " + status.toString());
            }
        }
    }

    /**
     * Builds a TCX file from one session. Session metadata is read first, then seven sample types
     * per quarter-hour window, then whole-session aggregates. Each rellenarArrays call appends
     * only samples newer than those the generator already holds, and the result is finally written
     * as TCX or converted to GPX.
     */
    private void descargarActividad(Actividad actividad, File actividadRuta, String formato) throws Exception {
        GeneradorTcx generadorTcx = new GeneradorTcx();
        DataReadRequest dataReadRequest;
        DataReadResult dataReadResult;

        // The session is looked up by its id across all history, from 1 ms up to now.
        SessionReadRequest sessionReadRequest = new SessionReadRequest.Builder()
                .readSessionsFromAllApps()
                .setTimeInterval(1, new Date().getTime(), TimeUnit.MILLISECONDS)
                .setSessionId(actividad.getIdTracker())
                .build();

        SessionReadResult sessionReadResult =
                Fitness.SessionsApi.readSession(permisosGooglefit.getmClient(), sessionReadRequest).await();
        // This call throws when no session matches, so it must run before the get(0) below, which
        // would otherwise fail with an index error.
        rellenarArrays(generadorTcx, sessionReadResult);

        int i = 0; // 3600000 = 1h
        long inicioSesion = sessionReadResult.getSessions().get(0).getStartTime(TimeUnit.MILLISECONDS);
        long finSesion = sessionReadResult.getSessions().get(0).getEndTime(TimeUnit.MILLISECONDS);
        long timeInicial = inicioSesion + (i * 3600000L / 4); // Peticiones por cuartos de hora
        // Each window spans 15 minutes minus 1 s. For a 40-minute session the windows are
        // 0:00–14:59 and 15:00–29:59, then 30:00 running to 44:59 but clamped to 40:00, which ends
        // the loop.
        long timeFinal = inicioSesion + ((i + 1) * 3600000L / 4) - 1000;
        boolean terminado = false;
        do {
            // Clamping to the session end marks this as the last window.
            if (timeFinal > finSesion) {
                timeFinal = finSesion;
                terminado = true;
            }
            // An empty window, for example when the session length is an exact multiple of 15
            // minutes, stops the loop before any request is made.
            if (timeInicial >= timeFinal) {
                break;
            }

            // Each type is requested separately over the same window, and the order matters:
            // cycling cadence is merged before step cadence, and both share the cadence series.
            dataReadRequest = new DataReadRequest.Builder()
                    .setTimeRange(timeInicial, timeFinal, TimeUnit.MILLISECONDS)
                    .read(DataType.TYPE_DISTANCE_DELTA)
                    .build();

            dataReadResult = Fitness.HistoryApi.readData(permisosGooglefit.getmClient(), dataReadRequest).await(1, TimeUnit.MINUTES);
            rellenarArrays(generadorTcx, dataReadResult, actividad);

            dataReadRequest = new DataReadRequest.Builder()
                    .setTimeRange(timeInicial, timeFinal, TimeUnit.MILLISECONDS)
                    .read(DataType.TYPE_CYCLING_PEDALING_CADENCE)
                    .build();

            dataReadResult = Fitness.HistoryApi.readData(permisosGooglefit.getmClient(), dataReadRequest).await(1, TimeUnit.MINUTES);
            rellenarArrays(generadorTcx, dataReadResult, actividad);

            dataReadRequest = new DataReadRequest.Builder()
                    .setTimeRange(timeInicial, timeFinal, TimeUnit.MILLISECONDS)
                    .read(DataType.TYPE_STEP_COUNT_CADENCE)
                    .build();

            dataReadResult = Fitness.HistoryApi.readData(permisosGooglefit.getmClient(), dataReadRequest).await(1, TimeUnit.MINUTES);
            rellenarArrays(generadorTcx, dataReadResult, actividad);

            dataReadRequest = new DataReadRequest.Builder()
                    .setTimeRange(timeInicial, timeFinal, TimeUnit.MILLISECONDS)
                    .read(DataType.TYPE_HEART_RATE_BPM)
                    .build();

            dataReadResult = Fitness.HistoryApi.readData(permisosGooglefit.getmClient(), dataReadRequest).await(1, TimeUnit.MINUTES);
            rellenarArrays(generadorTcx, dataReadResult, actividad);

            dataReadRequest = new DataReadRequest.Builder()
                    .setTimeRange(timeInicial, timeFinal, TimeUnit.MILLISECONDS)
                    .read(DataType.TYPE_POWER_SAMPLE)
                    .build();

            dataReadResult = Fitness.HistoryApi.readData(permisosGooglefit.getmClient(), dataReadRequest).await(1, TimeUnit.MINUTES);
            rellenarArrays(generadorTcx, dataReadResult, actividad);

            dataReadRequest = new DataReadRequest.Builder()
                    .setTimeRange(timeInicial, timeFinal, TimeUnit.MILLISECONDS)
                    .read(DataType.TYPE_SPEED)
                    .build();

            dataReadResult = Fitness.HistoryApi.readData(permisosGooglefit.getmClient(), dataReadRequest).await(1, TimeUnit.MINUTES);
            rellenarArrays(generadorTcx, dataReadResult, actividad);

            dataReadRequest = new DataReadRequest.Builder()
                    .setTimeRange(timeInicial, timeFinal, TimeUnit.MILLISECONDS)
                    .read(DataType.TYPE_LOCATION_SAMPLE)
                    .build();

            dataReadResult = Fitness.HistoryApi.readData(permisosGooglefit.getmClient(), dataReadRequest).await(1, TimeUnit.MINUTES);
            rellenarArrays(generadorTcx, dataReadResult, actividad);

            // Window bounds are recomputed from the session start and i, not from the last bounds,
            // so clamping never moves the following windows.
            i++;
            timeInicial = inicioSesion + (i * 3600000L / 4);
            timeFinal = inicioSesion + ((i + 1) * 3600000L / 4) - 1000;
        } while (!terminado); // Si terminado es true es porque ha alcanzado el finSesion

        // Datos agregados de toda la sesión
        dataReadRequest = new DataReadRequest.Builder()
                .setTimeRange(inicioSesion, finSesion, TimeUnit.MILLISECONDS)
                .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                .aggregate(DataType.TYPE_HEART_RATE_BPM, DataType.AGGREGATE_HEART_RATE_SUMMARY)
                .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
                .aggregate(DataType.TYPE_SPEED, DataType.AGGREGATE_SPEED_SUMMARY)
                .bucketByTime(10, TimeUnit.DAYS)
                .build();

        // This aggregate read comes last, so its bucket values for calories, heart rate, distance
        // and maximum speed replace the running distance total built from the windows.
        dataReadResult = Fitness.HistoryApi.readData(permisosGooglefit.getmClient(), dataReadRequest).await(1, TimeUnit.MINUTES);
        rellenarArrays(generadorTcx, dataReadResult, actividad);

        // Any format other than tcx or gpx writes no file.
        if (formato.equals("tcx")) {
            generadorTcx.generateTcx(actividadRuta);
        } else if (formato.equals("gpx")) {
            // The GPX path goes through an intermediate aux.tcx placed beside the target, which is
            // deleted after the conversion.
            File tcxAux = new File(actividadRuta.getParent(), "aux.tcx");
            generadorTcx.generateTcx(tcxAux);
            TcxAGpx tcxAGpx = new TcxAGpx();
            tcxAGpx.generateGpx(tcxAux, actividadRuta);
            tcxAux.delete();
        }
    }

    /**
     * Converts the file to Google Fit data sets and a session request, inserts every non-empty
     * data set, then the session. Only the session insert's status decides the returned value; a
     * failure is logged through escribirExcepciones.
     */
    private boolean insertarActividadGooglefit(Actividad actividad, File actividadRuta) throws Exception {
        SessionInsertRequest sessionInsertRequest;

        File archivoFuente = actividadRuta;
        File tcxAux = new File(actividadRuta.getParent(), "aux.tcx");
        // A .gpx source is first turned into aux.tcx, carrying the activity's calories or 0 when
        // actividad is null.
        if (actividadRuta.getName().endsWith(".gpx")) {
            GpxToTcx gpxToTcx = new GpxToTcx();
            gpxToTcx.generateTcx(actividadRuta, tcxAux, actividad != null ? actividad.getCalorias() : 0);
            archivoFuente = tcxAux;
        }

        TcxAGooglefit tcxAGooglefit = new TcxAGooglefit(contexto);
        // With no activity the sport is sent as "running"; otherwise the app sport is mapped back
        // through getDeporteInverso.
        sessionInsertRequest = tcxAGooglefit.generarActividadGooglefit(archivoFuente, actividad, actividad == null ? "running" : getDeporteInverso(actividad.getDeporte()));

        // The results of these data-set inserts are not checked.
        for (DataSet data : tcxAGooglefit.getListaDataSet()) {
            if (!data.isEmpty()) {
                Fitness.HistoryApi.insertData(permisosGooglefit.getmClient(), data).await(1, TimeUnit.MINUTES);
            }
        }
        Status status = Fitness.SessionsApi.insertSession(permisosGooglefit.getmClient(), sessionInsertRequest).await(1, TimeUnit.MINUTES);
        if (!status.isSuccess()) {
            escribirExcepciones("Error: " + status.getStatusMessage() + ", " + status.toString());
        } else {
            return true;
        }
        return false;
    }

    /**
     * Looks up a Google Fit activity name in DeportesGooglefit.deportes; unknown or null names
     * give 22.
     */
    @Override
    public int getDeporte(String deporteTrackerCentral) {
        Integer deporte = DeportesGooglefit.deportes.get(deporteTrackerCentral);
        return deporte == null ? 22 : deporte;
    }

    /**
     * Reverse lookup in DeportesGooglefit.deportesInverso; unmapped sports give "0".
     */
    @Override
    public String getDeporteInverso(int deporte) {
        String deporteTrackerCentral = DeportesGooglefit.deportesInverso.get(deporte);
        return deporteTrackerCentral == null ? "0" : deporteTrackerCentral;
    }

    /**
     * Collects each sample type into new time and value lists, then appends them to the
     * generator's arrays. Bucketed aggregates go straight into the generator and the activity.
     * Calling this repeatedly with consecutive windows grows the arrays in time order.
     */
    private void rellenarArrays(GeneradorTcx generadorTcx, DataReadResult dataReadResult, Actividad actividad) {
        // Sólo se aceptan datos con fecha de inicio superior al último dato ya guardado
        ArrayList<Double> arrayListTiemposLon = new ArrayList<Double>();
        ArrayList<Double> arrayListTiemposLat = new ArrayList<Double>();
        ArrayList<Double> arrayListTiemposAlt = new ArrayList<Double>();
        ArrayList<Double> arrayListTiemposVel = new ArrayList<Double>();
        ArrayList<Double> arrayListTiemposDist = new ArrayList<Double>();
        ArrayList<Double> arrayListTiemposPul = new ArrayList<Double>();
        ArrayList<Double> arrayListTiemposCad = new ArrayList<Double>();
        ArrayList<Double> arrayListTiemposPot = new ArrayList<Double>();

        ArrayList<Double> arrayListLongitudes = new ArrayList<>();
        ArrayList<Double> arrayListLatitudes = new ArrayList<>();
        ArrayList<Double> arrayListAltitudes = new ArrayList<>();
        ArrayList<Double> arrayListVelocidades = new ArrayList<>();
        ArrayList<Double> arrayListDistancias = new ArrayList<>();
        ArrayList<Double> arrayListPulsos = new ArrayList<>();
        ArrayList<Double> arrayListCadencias = new ArrayList<>();
        ArrayList<Double> arrayListPotencias = new ArrayList<>();

        // Distance is cumulative: it continues from the generator's last total. Example: a total
        // of 1,200 m followed by deltas of 5 and 7 adds points at 1,205 and 1,212.
        double distanceAcumulada = generadorTcx.distance == null ? 0 : generadorTcx.distance;

        for (DataSet d : dataReadResult.getDataSets()) {
            for (DataPoint dp : d.getDataPoints()) {
                double time = dp.getStartTime(TimeUnit.MILLISECONDS);
                if (dp.getDataType().equals(DataType.TYPE_DISTANCE_DELTA)) {
                    // A sample is kept only if it starts after both the last time taken in this
                    // call and the last time already held by the generator, which drops repeated
                    // or out-of-order points at window edges.
                    if ((arrayListTiemposDist.isEmpty() || time > arrayListTiemposDist.get(arrayListTiemposDist.size() - 1)) &&
                            (generadorTcx.tiemposDistances == null || generadorTcx.tiemposDistances.length == 0 || time > generadorTcx.tiemposDistances[generadorTcx.tiemposDistances.length - 1])) { // Aquí chequeamos el array formado anteriormente en el tcx
                        arrayListTiemposDist.add(time);
                        distanceAcumulada = distanceAcumulada + dp.getValue(Field.FIELD_DISTANCE).asFloat();
                        arrayListDistancias.add(distanceAcumulada);
                    }
                }
                if (dp.getDataType().equals(DataType.TYPE_CYCLING_PEDALING_CADENCE)) {
                    if ((arrayListTiemposCad.isEmpty() || time > arrayListTiemposCad.get(arrayListTiemposCad.size() - 1)) &&
                            (generadorTcx.tiemposCadences == null || generadorTcx.tiemposCadences.length == 0 || time > generadorTcx.tiemposCadences[generadorTcx.tiemposCadences.length - 1])) {
                        arrayListTiemposCad.add((double) dp.getStartTime(TimeUnit.MILLISECONDS));
                        arrayListCadencias.add((double) dp.getValue(Field.FIELD_RPM).asFloat());
                    }
                }
                // Step cadence goes into the same lists as cycling cadence. Because cycling
                // cadence is merged first, a step sample at or before an existing cadence time is
                // dropped.
                if (dp.getDataType().equals(DataType.TYPE_STEP_COUNT_CADENCE)) {
                    if ((arrayListTiemposCad.isEmpty() || time > arrayListTiemposCad.get(arrayListTiemposCad.size() - 1)) &&
                            (generadorTcx.tiemposCadences == null || generadorTcx.tiemposCadences.length == 0 || time > generadorTcx.tiemposCadences[generadorTcx.tiemposCadences.length - 1])) {
                        arrayListTiemposCad.add((double) dp.getStartTime(TimeUnit.MILLISECONDS));
                        arrayListCadencias.add((double) dp.getValue(Field.FIELD_RPM).asFloat());
                    }
                }
                if (dp.getDataType().equals(DataType.TYPE_HEART_RATE_BPM)) {
                    if ((arrayListTiemposPul.isEmpty() || time > arrayListTiemposPul.get(arrayListTiemposPul.size() - 1)) &&
                            (generadorTcx.tiemposHeartRates == null || generadorTcx.tiemposHeartRates.length == 0 || time > generadorTcx.tiemposHeartRates[generadorTcx.tiemposHeartRates.length - 1])) {
                        arrayListTiemposPul.add((double) dp.getStartTime(TimeUnit.MILLISECONDS));
                        arrayListPulsos.add((double) dp.getValue(Field.FIELD_BPM).asFloat());
                    }
                }
                if (dp.getDataType().equals(DataType.TYPE_POWER_SAMPLE)) {
                    if ((arrayListTiemposPot.isEmpty() || time > arrayListTiemposPot.get(arrayListTiemposPot.size() - 1)) &&
                            (generadorTcx.tiemposPowers == null || generadorTcx.tiemposPowers.length == 0 || time > generadorTcx.tiemposPowers[generadorTcx.tiemposPowers.length - 1])) {
                        arrayListTiemposPot.add((double) dp.getStartTime(TimeUnit.MILLISECONDS));
                        arrayListPotencias.add((double) dp.getValue(Field.FIELD_WATTS).asFloat());
                    }
                }
                if (dp.getDataType().equals(DataType.TYPE_SPEED)) {
                    if ((arrayListTiemposVel.isEmpty() || time > arrayListTiemposVel.get(arrayListTiemposVel.size() - 1)) &&
                            (generadorTcx.tiemposSpeeds == null || generadorTcx.tiemposSpeeds.length == 0 || time > generadorTcx.tiemposSpeeds[generadorTcx.tiemposSpeeds.length - 1])) {
                        arrayListTiemposVel.add((double) dp.getStartTime(TimeUnit.MILLISECONDS));
                        arrayListVelocidades.add((double) dp.getValue(Field.FIELD_SPEED).asFloat());
                    }
                }
                // Longitude, latitude and altitude each keep their own time list, so a point may
                // be accepted into one series and not into another.
                if (dp.getDataType().equals(DataType.TYPE_LOCATION_SAMPLE)) { // Para los mapas
                    if ((arrayListTiemposLon.isEmpty() || time > arrayListTiemposLon.get(arrayListTiemposLon.size() - 1)) &&
                            (generadorTcx.tiemposLongitudes == null || generadorTcx.tiemposLongitudes.length == 0 || time > generadorTcx.tiemposLongitudes[generadorTcx.tiemposLongitudes.length - 1])) {
                        arrayListTiemposLon.add((double) dp.getStartTime(TimeUnit.MILLISECONDS));
                        arrayListLongitudes.add((double) dp.getValue(Field.FIELD_LONGITUDE).asFloat());
                    }
                    if ((arrayListTiemposLat.isEmpty() || time > arrayListTiemposLat.get(arrayListTiemposLat.size() - 1)) &&
                            (generadorTcx.tiemposLatitudes == null || generadorTcx.tiemposLatitudes.length == 0 || time > generadorTcx.tiemposLatitudes[generadorTcx.tiemposLatitudes.length - 1])) {
                        arrayListTiemposLat.add((double) dp.getStartTime(TimeUnit.MILLISECONDS));
                        arrayListLatitudes.add((double) dp.getValue(Field.FIELD_LATITUDE).asFloat());
                    }
                    // Altitude is optional on a location sample and is recorded only when the
                    // field is set.
                    if (dp.getValue(Field.FIELD_ALTITUDE).isSet()) {
                        if ((arrayListTiemposAlt.isEmpty() || time > arrayListTiemposAlt.get(arrayListTiemposAlt.size() - 1)) &&
                                (generadorTcx.tiemposAltitudes == null || generadorTcx.tiemposAltitudes.length == 0 || time > generadorTcx.tiemposAltitudes[generadorTcx.tiemposAltitudes.length - 1])) {
                            arrayListTiemposAlt.add((double) dp.getStartTime(TimeUnit.MILLISECONDS));
                            arrayListAltitudes.add((double) dp.getValue(Field.FIELD_ALTITUDE).asFloat());
                        }
                    }
                }
            }
        }

        // A zero total leaves the generator's distance untouched rather than overwriting it with
        // 0.
        if (distanceAcumulada > 0) {
            generadorTcx.distance = distanceAcumulada;
        }
        // Times and values for a series are added in pairs, so both lists have the same size and
        // appendListToArray treats them alike, keeping each pair of arrays equal in length.
        if (!arrayListLongitudes.isEmpty()) {
            generadorTcx.tiemposLongitudes = appendListToArray(arrayListTiemposLon, generadorTcx.tiemposLongitudes);
            generadorTcx.longitudes = appendListToArray(arrayListLongitudes, generadorTcx.longitudes);
        }
        if (!arrayListLatitudes.isEmpty()) {
            generadorTcx.tiemposLatitudes = appendListToArray(arrayListTiemposLat, generadorTcx.tiemposLatitudes);
            generadorTcx.latitudes = appendListToArray(arrayListLatitudes, generadorTcx.latitudes);
        }
        if (!arrayListAltitudes.isEmpty()) {
            generadorTcx.tiemposAltitudes = appendListToArray(arrayListTiemposAlt, generadorTcx.tiemposAltitudes);
            generadorTcx.altitudes = appendListToArray(arrayListAltitudes, generadorTcx.altitudes);
        }
        if (!arrayListVelocidades.isEmpty()) {
            generadorTcx.tiemposSpeeds = appendListToArray(arrayListTiemposVel, generadorTcx.tiemposSpeeds);
            generadorTcx.speeds = appendListToArray(arrayListVelocidades, generadorTcx.speeds);
        }
        if (!arrayListDistancias.isEmpty()) {
            generadorTcx.tiemposDistances = appendListToArray(arrayListTiemposDist, generadorTcx.tiemposDistances);
            generadorTcx.distances = appendListToArray(arrayListDistancias, generadorTcx.distances);
        }
        if (!arrayListPulsos.isEmpty()) {
            generadorTcx.tiemposHeartRates = appendListToArray(arrayListTiemposPul, generadorTcx.tiemposHeartRates);
            generadorTcx.heartRates = appendListToArray(arrayListPulsos, generadorTcx.heartRates);
        }
        if (!arrayListCadencias.isEmpty()) {
            generadorTcx.tiemposCadences = appendListToArray(arrayListTiemposCad, generadorTcx.tiemposCadences);
            generadorTcx.cadences = appendListToArray(arrayListCadencias, generadorTcx.cadences);
        }
        if (!arrayListPotencias.isEmpty()) {
            generadorTcx.tiemposPowers = appendListToArray(arrayListTiemposPot, generadorTcx.tiemposPowers);
            generadorTcx.powers = appendListToArray(arrayListPotencias, generadorTcx.powers);
        }

        // Datos agregados por buckets
        for (Bucket b : dataReadResult.getBuckets()) {
            // Values from later buckets overwrite earlier ones; a 10-day bucket normally holds one
            // session in full.
            for (DataSet d : b.getDataSets()) {
                for (DataPoint dp : d.getDataPoints()) {
                    if (dp.getDataType().equals(DataType.TYPE_CALORIES_EXPENDED)) {
                        generadorTcx.calories = (double) dp.getValue(Field.FIELD_CALORIES).asFloat();
                        actividad.setCalorias(Math.round(dp.getValue(Field.FIELD_CALORIES).asFloat()));
                    }
                    if (dp.getDataType().equals(DataType.AGGREGATE_HEART_RATE_SUMMARY)) {
                        generadorTcx.avgHeartRate = (double) dp.getValue(Field.FIELD_AVERAGE).asFloat();
                        generadorTcx.maxHeartRate = (double) dp.getValue(Field.FIELD_MAX).asFloat();
                        actividad.setMediaCorazon(dp.getValue(Field.FIELD_AVERAGE).asFloat());
                        actividad.setMaximaCorazon(dp.getValue(Field.FIELD_MAX).asFloat());
                    }
                    // The aggregate total replaces the running sum built from the windowed deltas.
                    if (dp.getDataType().equals(DataType.TYPE_DISTANCE_DELTA)) {
                        generadorTcx.distance = (double) dp.getValue(Field.FIELD_DISTANCE).asFloat();
                        actividad.setDistancia(dp.getValue(Field.FIELD_DISTANCE).asFloat());
                    }
                    if (dp.getDataType().equals(DataType.AGGREGATE_SPEED_SUMMARY)) {
                        generadorTcx.maxSpeed = (double) dp.getValue(Field.FIELD_MAX).asFloat();
                    }
                }
            }
        }
    }

    /**
     * Sets the generator's start time and duration from the first returned session, only if they
     * are not already set; with no session at all it throws.
     */
    private void rellenarArrays(GeneradorTcx generadorTcx, SessionReadResult sessionReadResult) {
        // Checking session data
        Session session = null;
        for (Session sesion : sessionReadResult.getSessions()) {
            session = sesion;
            break; // Forzado para sólo leer el primero
        }
        if (session == null) {
            throw new RuntimeException("Error: sessionReadResult.getSessions().isEmpty()");
        } else {
            if (generadorTcx.startTime == null) {
                Calendar startTime = Calendar.getInstance();
                startTime.setTimeInMillis(session.getStartTime(TimeUnit.MILLISECONDS));
                generadorTcx.startTime = startTime;
            }
            if (generadorTcx.duration == null) {
                // The millisecond difference is divided as a long before the conversion, so it
                // truncates: 90,500 ms gives 90.0 s.
                generadorTcx.duration = (double) ((session.getEndTime(TimeUnit.MILLISECONDS) - session.getStartTime(TimeUnit.MILLISECONDS)) / 1000);
            }
        }
    }

    /**
     * Appends list to a copy of array. When array is null and the list holds fewer than 3 values
     * it returns null, so the series stays absent. Example: array [1,2] plus list [3] gives
     * [1,2,3]. Any null element makes the whole result null.
     */
    private static double[] appendListToArray(List<Double> list, double[] array){
        // Devolvemos null si el tamaño de la lista no es mayor que 2 y array es null
        if(list.size() < 3 && (array == null)){
            return null;
        } else {
            int arrayOffset;
            // A null array and an empty array both start at offset 0; an empty array with an empty
            // list returns a new empty array.
            if(array == null){
                arrayOffset = 0;
            } else {
                arrayOffset = array.length;
            }
            double[] newArray;
            if(arrayOffset == 0){
                newArray = new double[list.size()];
            } else {
                newArray = Arrays.copyOf(array, arrayOffset + list.size());
            }
            for (Double element : list) {
                if (element == null) {
                    return null;
                } else {
                    newArray[arrayOffset] = element;
                    arrayOffset++;
                }
            }
            return newArray;
        }
    }

    /**
     * Always issues a connect in optional sign-in mode, disconnecting first when a connection
     * already exists.
     */
    private void conectar() {
        if (!permisosGooglefit.getmClient().isConnected()) {
            permisosGooglefit.getmClient().connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        } else {
            permisosGooglefit.getmClient().disconnect();
            permisosGooglefit.getmClient().connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
    }

    /**
     * Disconnects only when a connection is currently open, so calling it twice in a row does no
     * harm.
     */
    @Override
    public void desconectar() {
        if (permisosGooglefit.getmClient().isConnected()) {
            permisosGooglefit.getmClient().disconnect();
        }
    }

}
