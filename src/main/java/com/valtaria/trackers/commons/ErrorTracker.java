/*
 * Catalogues the failures and warnings that can arise when routes are uploaded or downloaded. Each
 * constant pairs two string resource IDs, one for an export or import run and one for a
 * synchronisation. It also carries whether it counts as blocking during synchronisation and a
 * message type, 0 for a warning and 1 for an error. Callers pick a constant and read the getter
 * for the context they are in; no resource is resolved to text here.
 */
package com.valtaria.trackers.commons;

import com.valtaria.R;

/**
 * Los diferentes tipos de errores que se pueden producir en la subida o bajada de rutas.
 */
public enum ErrorTracker {

    /**
     * The seven constants with four arguments all pass false for blocking; two keep type 1 and
     * five use type 0, so only those five are warnings. Where both IDs name the same resource, the
     * text is identical in either context.
     */
    DATOS_INCORRECTOS(R.string.usuario_incorrecto, R.string.no_inicio_contrasena_incorrecta),
    ERROR_AUTORIZACION_EXPIRADA(R.string.autorizacion_expirada_export, R.string.autorizacion_expirada_sync),
    ERROR_SIN_AUTORIZACION(R.string.error_no_autorizado, R.string.error_no_autorizado),
    ERROR_CONEXION(R.string.error_conexion, R.string.no_inicio_sesion),
    ERROR_SUUNTO(R.string.movescount_permiso, R.string.movescount_permiso, false, 1),
    ERROR_TOMTOM(R.string.tomtom_dispositivo, R.string.tomtom_dispositivo, false, 1),
    ERROR_DIRECTORIO(R.string.directorio_no_valido, R.string.directorio_no_valido),
    ERROR_POLAR(R.string.polar_flow_sin_permiso, R.string.polar_flow_sin_permiso),
    ERROR_RUNKEEPER(R.string.runkeeper_deshabilitado, R.string.runkeeper_deshabilitado),
    ERROR_OBTENER_ACTIVIDADES(R.string.error_obteniendo_actividades, R.string.error_actividades_cuenta),
    ERROR_OBTENER_PESO(R.string.error_obteniendo_peso, R.string.error_obteniendo_peso_sincronizacion),
    ERROR_DESCARGA_ACTIVIDAD(R.string.error_descarga_actividad, R.string.error_bajar_actividad),
    ERROR_ACTIVIDAD_PRIVADA(R.string.actividad_privada, R.string.actividad_privada_sincronizacion, false , 0),
    ERROR_ACTIVIDAD_SIN_GPS(R.string.actividad_no_gps, R.string.actividad_sin_mapa, false , 0),
    ERROR_GUARDAR_PESO(R.string.error_guardando_peso, R.string.error_guardando_peso_sincronizacion),
    ERROR_ACTIVIDAD_INADECUADA(R.string.actividad_no_andar_correr, R.string.sincronizacion_no_andar_correr, false , 0),
    ERROR_ACTIVIDAD_DUPLICADA(R.string.actividad_duplicada, R.string.duplicada_sincronizacion, false, 0),
    ERROR_SUBIDA_ACTIVIDAD(R.string.error_importacion_actividad, R.string.error_sincronizar_actividad),
    ERROR_SUBIDA_GARMIN(R.string.garmin_sin_permiso, R.string.garmin_sin_permiso),
    AVISO_GOOGLE_FIT(R.string.googlefit_aviso_importacion, R.string.googlefit_aviso_importacion, false, 0);

    private int mensajeErrorExportImport;
    private int mensajeErrorSincronizacion;
    /**
     * Read through isBloqueanteEnSincronizacion; only the four-argument constructor can set it to
     * false.
     */
    private boolean bloqueanteEnSincronizacion;
    /**
     * The constants declared here pass only 0 or 1, matching the codes listed on getTipoMensaje.
     */
    private int tipoMensaje;



    /**
     * Delegates with blocking set to true and type 1, so every two-argument constant is a blocking
     * error.
     */
    ErrorTracker(int mensajeErrorExportImport, int mensajeErrorSincronizacion) {
        this(mensajeErrorExportImport, mensajeErrorSincronizacion, true, 1);
    }

    ErrorTracker(int mensajeErrorExportImport, int mensajeErrorSincronizacion, boolean bloqueanteEnSincronizacion, int tipoMensaje) {
        this.mensajeErrorExportImport = mensajeErrorExportImport;
        this.mensajeErrorSincronizacion = mensajeErrorSincronizacion;
        this.bloqueanteEnSincronizacion = bloqueanteEnSincronizacion;
        this.tipoMensaje = tipoMensaje;
    }

    /**
     * @return El mensaje a mostrar en pantalla.
     */
    public int getMensajeErrorExportImport() {
        return mensajeErrorExportImport;
    }

    /**
     * @return El mensaje a mostrar en pantalla.
     */
    public int getMensajeErrorSincronizacion() {
        return mensajeErrorSincronizacion;
    }

    public void setMensajeErrorSincronizacion(int mensajeErrorSincronizacion) {
        this.mensajeErrorSincronizacion = mensajeErrorSincronizacion;
    }

    /**
     * @return Si este error se considera bloqueante en la sincronización.
     */
    public boolean isBloqueanteEnSincronizacion() {
        return bloqueanteEnSincronizacion;
    }

    /**
     * @return El tipo de mensaje. <ul><li>0: Aviso</li><li>1: Error</li></ul>
     */
    public int getTipoMensaje() {
        return tipoMensaje;
    }
}
