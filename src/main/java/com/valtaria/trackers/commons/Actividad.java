/*
 * Holds one activity of one account: its key in the service (idTracker), its start, sport, flags
 * and figures, and the local file it is downloaded to. The file's name is built from the account's
 * class, the account id and the sanitized idTracker. Activities order by start time and are equal
 * when idTracker and account match, which the sync's indexOf and remove calls on activity lists
 * rely on.
 */
package com.valtaria.trackers.commons;

import com.valtaria.utils.ActividadUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Objects;

/**
 * Una actividad de una cuenta (tabla Actividades). Su archivo TCX o GPX, cuando se descarga, vive
 * en el directorio de archivos de la aplicación, que la sincronización vacía al terminar.
 */
public class Actividad implements Comparable<Actividad> {

    /**
     * Stays -1 until the activity has a database row; obtenerActividadesSync copies the stored id
     * onto a freshly listed activity.
     */
    private int id;
    /**
     * Supplies the class name, id and context used to name the file, and takes part in equals.
     */
    private Tracker cuenta;
    /**
     * The activity's key in its service, as each tracker sets it, such as a file name in
     * Directorio or an exercise uuid in Samsung.
     */
    private String idTracker;
    private String uuidTracker;
    private int deporte;
    private Calendar fechaInicio;
    private String timeZone;
    /**
     * Set to true once the activity is downloaded or uploaded; obtenerActividadesSync carries it
     * over from the stored copy.
     */
    private boolean sincronizada;
    private boolean sinMapa;
    private boolean privada;
    /**
     * Also serves as the file's extension, so a "gpx" copy and a "tcx" copy of the same activity
     * are different files.
     */
    private String tipoArchivo;
    private String titulo;
    private String descripcion;
    private int calorias;
    /**
     * Held in seconds, as the trackers fill it.
     */
    private int duracion;
    /**
     * Nullable, unlike the other figures, so an unknown value stays distinct from zero.
     */
    private Integer tiempoEnMovimiento;
    private double distancia;
    private double mediaCorazon;
    private double maximaCorazon;

    public Actividad(int id, Tracker cuenta, String idTracker, int deporte, Calendar fechaInicio, String timeZone,
                     boolean sincronizada, boolean sinMapa, String tipoArchivo, String titulo, String descripcion) {
        this.id = id;
        this.cuenta = cuenta;
        this.idTracker = idTracker;
        this.deporte = deporte;
        this.fechaInicio = fechaInicio;
        this.timeZone = timeZone;
        this.sincronizada = sincronizada;
        this.sinMapa = sinMapa;
        this.tipoArchivo = tipoArchivo;
        this.titulo = titulo;
        this.descripcion = descripcion;
    }

    /**
     * El archivo se nombra por cuenta e id en el servicio, así que cada actividad tiene el suyo.
     */
    public File getArchivoActividad() {
        // Characters other than letters, digits, dot, underscore and hyphen become '_'. For
        // example, Directorio account 3 with idTracker "Run 1.gpx" and type "tcx" gives
        // "Directorio_3_Run_1.gpx.tcx".
        String nombre = cuenta.getClass().getSimpleName() + "_" + cuenta.getId() + "_"
                + idTracker.replaceAll("[^A-Za-z0-9._-]", "_") + "." + tipoArchivo;
        // Uses the files directory of the account's context, so the account needs a context before
        // this is called.
        return new File(cuenta.getContexto().getFilesDir(), nombre);
    }

    /**
     * Vuelve a leer del archivo descargado lo que solo se sabe tras la descarga (las cifras y si
     * tiene mapa) cuando leerPropiedades es true.
     *
     * @return el archivo de la actividad
     */
    public File actualizarActividad(boolean leerPropiedades) throws Exception {
        File archivo = getArchivoActividad();
        if (leerPropiedades)
            ActividadUtils.leerPropiedadesDesdeArchivo(archivo, this);
        return archivo;
    }

    @Override
    public int compareTo(Actividad otra) {
        // Compares starts in milliseconds, ascending; the trackers reverse the sorted list to get
        // newest first.
        return Long.compare(fechaInicio.getTimeInMillis(), otra.fechaInicio.getTimeInMillis());
    }

    /**
     * La misma actividad de la misma cuenta.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Actividad))
            return false;
        Actividad otra = (Actividad) o;
        // Accounts are compared with Tracker.equals, which requires the same class, id and user.
        return Objects.equals(idTracker, otra.idTracker) && Objects.equals(cuenta, otra.cuenta);
    }

    @Override
    public int hashCode() {
        // Hashes only idTracker, which still gives equal activities equal hashes, because equals
        // requires an equal idTracker.
        return Objects.hashCode(idTracker);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Tracker getCuenta() {
        return cuenta;
    }

    public String getIdTracker() {
        return idTracker;
    }

    public String getUuidTracker() {
        return uuidTracker;
    }

    public void setUuidTracker(String uuidTracker) {
        this.uuidTracker = uuidTracker;
    }

    public int getDeporte() {
        return deporte;
    }

    public Calendar getFechaInicio() {
        return fechaInicio;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean isSincronizada() {
        return sincronizada;
    }

    public void setSincronizada(boolean sincronizada) {
        this.sincronizada = sincronizada;
    }

    public boolean isSinMapa() {
        return sinMapa;
    }

    public void setSinMapa(boolean sinMapa) {
        this.sinMapa = sinMapa;
    }

    public boolean isPrivada() {
        return privada;
    }

    public void setPrivada(boolean privada) {
        this.privada = privada;
    }

    public String getTipoArchivo() {
        return tipoArchivo;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public int getCalorias() {
        return calorias;
    }

    public void setCalorias(int calorias) {
        this.calorias = calorias;
    }

    public int getDuracion() {
        return duracion;
    }

    public void setDuracion(int duracion) {
        this.duracion = duracion;
    }

    public Integer getTiempoEnMovimiento() {
        return tiempoEnMovimiento;
    }

    public void setTiempoEnMovimiento(Integer tiempoEnMovimiento) {
        this.tiempoEnMovimiento = tiempoEnMovimiento;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }

    public double getMediaCorazon() {
        return mediaCorazon;
    }

    public void setMediaCorazon(double mediaCorazon) {
        this.mediaCorazon = mediaCorazon;
    }

    public double getMaximaCorazon() {
        return maximaCorazon;
    }

    public void setMaximaCorazon(double maximaCorazon) {
        this.maximaCorazon = maximaCorazon;
    }
}
