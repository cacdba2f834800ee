/*
 * Describes each supported activity service, plus a local-files entry, through a fixed set of
 * attributes. These are a key string, a display-name resource, an icon, an authentication kind,
 * whether the service supports activity privacy, which activities it handles by default, and what
 * identifier the user types. The integer codes for these attributes are public constants, so
 * callers compare getter results against them. Static helpers map a localised name or a key back
 * to a constant, falling back to the first declared one, and build name arrays in declaration
 * order.
 */
package com.valtaria.trackers.commons;

import com.valtaria.R;
import com.valtaria.iu.MyApplication;

import java.util.ArrayList;
import java.util.List;

public enum  PropiedadesTracker {

    // Las constantes se referencian cualificadas porque se declaran después de los valores del enum
    ADIDAS_RUNNING("Runtastic", R.string.runtastic, R.drawable.ic_runtastic, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, false, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    /**
     * Arguments follow the constructor order: key, display-name resource, icon resource,
     * authentication code, privacy flag, default activity code, identifier code.
     */
    BRYTON_ACTIVE("Bryton", R.string.bryton, R.drawable.ic_bryton, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, false, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    DECATHLON_COACH("Decathlon", R.string.decathlon, R.drawable.ic_decathlon, PropiedadesTracker.TIPO_AUTENTICACION_API, false, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    FITBIT("Fitbit", R.string.fitbit, R.drawable.ic_fitbit, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, false, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    GARMIN_CONNECT("Garmin", R.string.garmin, R.drawable.ic_garmin, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, true, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL_Y_USUARIO),
    GOOGLE_FIT("Googlefit", R.string.googlefit, R.drawable.ic_googlefit, PropiedadesTracker.TIPO_AUTENTICACION_SDK, false, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    MAPMYFITNESS("MapMyFitness", R.string.mapmyfitness, R.drawable.ic_mapmyfitness, PropiedadesTracker.TIPO_AUTENTICACION_API, true, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL_Y_USUARIO),
    NIKE_RUN_CLUB("Nike", R.string.nikeplus, R.drawable.ic_nikeplus, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, false, PropiedadesTracker.SOLO_ANDAR_CORRER, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    POLAR_FLOW("Polar", R.string.polar, R.drawable.ic_polar, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, true, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    RIDE_WITH_GPS("Ridewithgps", R.string.rwgps, R.drawable.ic_rwgps, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, true, PropiedadesTracker.SOLO_BICI, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    RUNKEEPER("Runkeeper", R.string.runkeeper, R.drawable.ic_runkeeper, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, true, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    SAMSUNG_HEALTH("Samsung", R.string.samsung, R.drawable.ic_samsung, PropiedadesTracker.TIPO_AUTENTICACION_SDK, false, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_NOMBRE_USUARIO),
    SPORTS_TRACKER("Sportstracker", R.string.sportstracker, R.drawable.ic_sportstracker, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, true, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL_Y_USUARIO),
    STRAVA("Strava", R.string.strava, R.drawable.ic_strava, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, true, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    SUUNTO_APP("SuuntoApp", R.string.suuntoapp, R.drawable.ic_suuntoapp, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, true, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL_Y_USUARIO),
    SUUNTO_MOVESCOUNT("Suunto", R.string.suunto, R.drawable.ic_suunto, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, false, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    TOMTOM_SPORTS("Tomtom", R.string.tomtom, R.drawable.ic_tomtom, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, false, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL),
    TRAININGPEAKS("Trainingpeaks", R.string.trainingpeaks, R.drawable.ic_trainingpeaks, PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD, true, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_NOMBRE_USUARIO),
    /**
     * This is the only constant with TIPO_AUTENTICACION_DIRECTORIO, which is the value
     * getListaNombresTrackerSinDirectorio filters on to leave it out.
     */
    DIRECTORIO("Directorio", R.string.directorio_archivos, R.drawable.ic_directory, PropiedadesTracker.TIPO_AUTENTICACION_DIRECTORIO, false, PropiedadesTracker.TODAS_ACTIVIDADES, PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL);

    /**
     * Authentication codes stored in tipoAutenticacion; each constant uses one of these four
     * values.
     */
    public static final int TIPO_AUTENTICACION_PASSWORD = 0;
    public static final int TIPO_AUTENTICACION_API = 1;
    public static final int TIPO_AUTENTICACION_SDK = 2;
    public static final int TIPO_AUTENTICACION_DIRECTORIO = 3;

    /**
     * Identifier codes for tipoIdentificador; the constants above use only 0, 1 and 2.
     */
    public static final int TIPO_IDENTIFICADOR_EMAIL = 0;
    public static final int TIPO_IDENTIFICADOR_NOMBRE_USUARIO = 1;
    public static final int TIPO_IDENTIFICADOR_EMAIL_Y_USUARIO = 2;
    public static final int TIPO_IDENTIFICADOR_USUARIO = 3;
    public static final int TIPO_IDENTIFICADOR_PATH = 4;

    /**
     * Default activity codes for tipoActividadesPorDefecto; the constants above use
     * TODAS_ACTIVIDADES, SOLO_ANDAR_CORRER and SOLO_BICI.
     */
    public static final int TODAS_ACTIVIDADES = 0;
    public static final int SOLO_ANDAR_CORRER = 1;
    public static final int SOLO_GPS = 1;
    public static final int SOLO_CORRER = 2;
    public static final int SOLO_BICI = 3;

    public static final String TIPO_ARCHIVO_TCX = "tcx";
    public static final String TIPO_ARCHIVO_GPX = "gpx";

    /**
     * Key string matched by getTrackerPorClase; unlike the display name it is not localised, and
     * it differs for every constant.
     */
    private String nombreClase;
    /**
     * This holds a string resource ID, not text; getNombreTracker turns it into text.
     */
    private int nombreTracker;
    private int icono;
    private int tipoAutenticacion;
    private boolean tienePrivacidadActividades;
    private int tipoActividadesPorDefecto;
    private int tipoIdentificador;

    PropiedadesTracker(String nombreClase, int nombreTracker, int icono, int tipoAutenticacion, boolean tienePrivacidadActividades, int tipoActividadesPorDefecto, int tipoIdentificador) {
        this.nombreClase = nombreClase;
        this.nombreTracker = nombreTracker;
        this.icono = icono;
        this.tipoAutenticacion = tipoAutenticacion;
        this.tienePrivacidadActividades = tienePrivacidadActividades;
        this.tipoActividadesPorDefecto = tipoActividadesPorDefecto;
        this.tipoIdentificador = tipoIdentificador;
    }

    public String getNombreClase() {
        return nombreClase;
    }

    public String getNombreTracker() {
        // The name is looked up through the application context on every call rather than cached.
        // It therefore needs the application instance to be available and yields whatever text the
        // resources give for the current configuration.
        return MyApplication.getInstance().getApplicationContext().getString(nombreTracker);
    }

    public int getIcono() {
        return icono;
    }

    public int getTipoAutenticacion() {
        return tipoAutenticacion;
    }

    public boolean isTienePrivacidadActividades() {
        return tienePrivacidadActividades;
    }

    public int getTipoActividadesPorDefecto() {
        return tipoActividadesPorDefecto;
    }

    public int getTipoIdentificador() {
        return tipoIdentificador;
    }

    /**
     * Linear search comparing the given text with each constant's resolved display name, so it
     * matches only text produced by getNombreTracker under the same resources. A null or unknown
     * name matches nothing and returns the first declared constant instead of null, so a miss
     * looks like a real match on that constant.
     */
    public static PropiedadesTracker getTrackerPorNombre(String nombre) {
        for (PropiedadesTracker tracker: values()) {
            if (tracker.getNombreTracker().equals(nombre)) {
                return tracker;
            }
        }
        return ADIDAS_RUNNING;
    }

    /**
     * Same search over the key strings, which needs an exact, case-sensitive match; for example
     * "directorio" in lower case misses and yields the first constant.
     */
    public static PropiedadesTracker getTrackerPorClase(String nombreClase) {
        for (PropiedadesTracker tracker: values()) {
            if (tracker.getNombreClase().equals(nombreClase)) {
                return tracker;
            }
        }
        return ADIDAS_RUNNING;
    }

    /**
     * Names are added in declaration order, so each index in the returned array equals that
     * constant's ordinal().
     */
    public static String[] getListaNombresTracker() {
        List<String> valores = new ArrayList<>();
        for (PropiedadesTracker tracker: values()) {
            valores.add(tracker.getNombreTracker());
        }
        return valores.toArray(new String[0]);
    }

    /**
     * Skips entries with the directory authentication code; since that entry is declared last, the
     * remaining names keep indices equal to their ordinals and the array is one shorter than
     * values().
     */
    public static String[] getListaNombresTrackerSinDirectorio() {
        List<String> valores = new ArrayList<>();
        for (PropiedadesTracker tracker: values()) {
            if (tracker.getTipoAutenticacion() != TIPO_AUTENTICACION_DIRECTORIO) {
                valores.add(tracker.getNombreTracker());
            }
        }
        return valores.toArray(new String[0]);
    }
}
