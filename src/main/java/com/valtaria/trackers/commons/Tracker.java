package com.valtaria.trackers.commons;

import android.content.Context;

import com.google.gson.Gson;
import com.valtaria.R;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sql.MensajeLog;
import com.valtaria.utils.CifradoUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Una cuenta de un servicio. Cada servicio implementa las operaciones que lanzan excepciones
 * (iniciarSesion, obtenerActividades...); las formas *Sync las envuelven para la sincronización y
 * dejan el resultado en getError().
 */
public abstract class Tracker {

    protected int id = -1;
    protected String usuario;
    private String passwordCifrado;
    private String accessTokenCifrado;
    private String refreshTokenCifrado;
    protected String urlActividades;
    private int soloTipoActividad;
    private boolean sincronizarPrivadas = true;
    private int sincronizarDatosGps;
    private boolean sincronizarPeso;
    private boolean recienAnadida = true;

    /**
     * 0: cuenta de exportación. 1: cuenta que recibe actividades, que carga la lista al iniciar sesión
     * para reconocer duplicados.
     */
    protected int escenario;
    protected Context contexto;
    protected ArrayList<Actividad> actividades = new ArrayList<>();
    private ArrayList<Actividad> actividadesNuevas = new ArrayList<>();
    private ArrayList<Actividad> actividadesEliminadas = new ArrayList<>();
    private List<ErrorSincronizacion> errores = new ArrayList<>();
    protected ErrorTracker error;
    protected Peso peso;
    protected boolean sesionIniciada;

    protected Gson gson;
    protected HttpClient client;
    protected OkHttpClient okHttpClient;

    /**
     * Crea la cuenta de la clase com.valtaria.trackers.nombreClase, o null si esta versión no la
     * tiene.
     */
    public static Tracker build(String nombreClase, Context contexto, int id, int escenario) {
        Tracker tracker;
        try {
            tracker = (Tracker) Class.forName("com.valtaria.trackers." + nombreClase).newInstance();
        } catch (Exception e) {
            return null;
        }
        tracker.contexto = contexto;
        tracker.id = id;
        tracker.escenario = escenario;
        tracker.init();
        return tracker;
    }

    public void init() {
        gson = new Gson();
        // El cliente de Apache guarda las cookies de la sesión entre peticiones. Las respuestas llegan
        // sin comprimir, como las leen los trackers (Nike las pide comprimidas y las descomprime él).
        client = HttpClients.custom().disableContentCompression().setMaxConnPerRoute(20).setMaxConnTotal(40).build();
        okHttpClient = new OkHttpClient();
    }

    public abstract void iniciarSesion() throws Exception;

    public abstract void cerrarSesion() throws Exception;

    public abstract ArrayList<Actividad> obtenerActividades(int numero, String tipoArchivo) throws Exception;

    public abstract void bajarActividad(Actividad actividad) throws Exception;

    public abstract Actividad subirActividad(Actividad actividad) throws Exception;

    public abstract Peso obtenerPeso() throws Exception;

    public abstract void guardarPeso(Peso peso) throws Exception;

    public abstract int getDeporte(String deporte);

    public abstract String getDeporteInverso(int deporte);

    public void desconectar() {
    }

    /**
     * Los servicios de autenticación por API la piden aquí; esta versión no tiene ninguno.
     */
    public void autorizar(AutorizacionTrackerCallback callback) {
        callback.errorAutorizacion(contexto.getString(R.string.error_no_autorizado, getNombreTracker()));
    }

    // ------------------------------ Sincronización ------------------------------ //

    public void iniciarSesionSync() {
        error = null;
        // La lista que carga iniciarSesion solo sirve al servicio; la de la cuenta es la de la base
        ArrayList<Actividad> actividadesCuenta = actividades;
        try {
            iniciarSesion();
        } catch (Exception e) {
            escribirExcepciones(e);
            error = ErrorTracker.ERROR_CONEXION;
        }
        actividades = actividadesCuenta;
        sesionIniciada = error == null || !error.isBloqueanteEnSincronizacion();
    }

    /**
     * Deja en getActividades() todas las actividades del servicio, con el id y la marca de
     * sincronizada de las que ya estaban en la base, y calcula las nuevas y las eliminadas.
     */
    public void obtenerActividadesSync() {
        error = null;
        ArrayList<Actividad> lista;
        try {
            lista = obtenerActividades(Integer.MAX_VALUE, PropiedadesTracker.TIPO_ARCHIVO_TCX);
        } catch (Exception e) {
            escribirExcepciones(e);
            lista = null;
        }
        if (lista == null) {
            error = ErrorTracker.ERROR_OBTENER_ACTIVIDADES;
            return;
        }
        actividadesNuevas = new ArrayList<>();
        actividadesEliminadas = new ArrayList<>(actividades);
        for (Actividad actividad : lista) {
            int posicion = actividades.indexOf(actividad);
            if (posicion >= 0) {
                Actividad guardada = actividades.get(posicion);
                actividad.setId(guardada.getId());
                actividad.setSincronizada(guardada.isSincronizada());
                actividadesEliminadas.remove(guardada);
            } else {
                actividadesNuevas.add(actividad);
            }
        }
        actividades = lista;
    }

    public ArrayList<Actividad> obtenerActividadesNuevas() {
        return actividadesNuevas;
    }

    public ArrayList<Actividad> obtenerActividadesEliminadas() {
        return actividadesEliminadas;
    }

    /**
     * Una actividad privada o sin GPS que la cuenta no sincroniza queda marcada como tratada, con su
     * aviso en getError(); un fallo de la descarga la deja sin marcar para reintentarla.
     */
    public void bajarActividadSync(Actividad actividad) {
        error = null;
        try {
            if (!actividad.isPrivada() || sincronizarPrivadas) {
                bajarActividad(actividad);
                actividad.actualizarActividad(true);
            }
            if (actividad.isPrivada() && !sincronizarPrivadas)
                error = ErrorTracker.ERROR_ACTIVIDAD_PRIVADA;
            else if (actividad.isSinMapa() && sincronizarDatosGps == PropiedadesTracker.SOLO_GPS)
                error = ErrorTracker.ERROR_ACTIVIDAD_SIN_GPS;
            actividad.setSincronizada(true);
        } catch (Exception e) {
            escribirExcepciones(e);
            error = ErrorTracker.ERROR_DESCARGA_ACTIVIDAD;
        }
    }

    /**
     * @return la copia de la actividad en esta cuenta, o null con el error puesto
     */
    public Actividad subirActividadSync(Actividad actividad) {
        error = null;
        if (!isTipoAdecuado(actividad.getDeporte())) {
            error = ErrorTracker.ERROR_ACTIVIDAD_INADECUADA;
            return null;
        }
        try {
            Actividad subida = subirActividad(actividad);
            if (subida == null) {
                if (error == null)
                    error = ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
                return null;
            }
            subida.setSincronizada(true);
            actividades.add(subida);
            return subida;
        } catch (Exception e) {
            escribirExcepciones(e);
            error = ErrorTracker.ERROR_SUBIDA_ACTIVIDAD;
            return null;
        }
    }

    /**
     * Deportes que admite la cuenta según su opción soloTipoActividad (PropiedadesTracker).
     */
    private boolean isTipoAdecuado(int deporte) {
        switch (soloTipoActividad) {
            case PropiedadesTracker.SOLO_ANDAR_CORRER:
                return deporte == 0 || deporte == 52 || deporte == 14 || deporte == 18;
            case PropiedadesTracker.SOLO_CORRER:
                return deporte == 0 || deporte == 52;
            case PropiedadesTracker.SOLO_BICI:
                return deporte == 1 || deporte == 2 || deporte == 3 || deporte == 21 || deporte == 73;
            default:
                return true;
        }
    }

    public void obtenerPesoSync() {
        error = null;
        try {
            peso = obtenerPeso();
            if (peso == null)
                error = ErrorTracker.ERROR_OBTENER_PESO;
        } catch (Exception e) {
            escribirExcepciones(e);
            error = ErrorTracker.ERROR_OBTENER_PESO;
        }
    }

    public void guardarPesoSync(Peso peso) {
        error = null;
        try {
            guardarPeso(peso);
        } catch (Exception e) {
            escribirExcepciones(e);
            error = ErrorTracker.ERROR_GUARDAR_PESO;
        }
    }

    /**
     * Un fallo al cerrar la sesión solo se registra: la sincronización ya tiene lo que necesitaba.
     */
    public void cerrarSesionSync() {
        error = null;
        try {
            cerrarSesion();
        } catch (Exception e) {
            escribirExcepciones(e);
        }
        sesionIniciada = false;
        desconectar();
    }

    public void eliminarArchivoActividad(Actividad actividad) {
        File archivo = actividad.getArchivoActividad();
        if (archivo.exists())
            archivo.delete();
    }

    // ------------------------------ Registro de excepciones ------------------------------ //

    /**
     * Se guardan en el registro como mensajes de tipo 3, que no se muestran.
     */
    public void escribirExcepciones(String texto) {
        BDSingleton.getInstance().insertarMensaje(new MensajeLog(-1, getClass().getSimpleName() + ": " + texto, Calendar.getInstance(), 3));
    }

    public void escribirExcepciones(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        escribirExcepciones(sw.toString());
    }

    // ------------------------------ Datos de la cuenta ------------------------------ //

    public PropiedadesTracker getPropiedadesTracker() {
        return PropiedadesTracker.getTrackerPorClase(getClass().getSimpleName());
    }

    public String getNombreTracker() {
        return getPropiedadesTracker().getNombreTracker();
    }

    public String getPasswordDescifrado() {
        return CifradoUtils.descifrar(passwordCifrado);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getPasswordCifrado() {
        return passwordCifrado;
    }

    public void setPasswordCifrado(String passwordCifrado) {
        this.passwordCifrado = passwordCifrado;
    }

    public String getAccessTokenCifrado() {
        return accessTokenCifrado;
    }

    public void setAccessTokenCifrado(String accessTokenCifrado) {
        this.accessTokenCifrado = accessTokenCifrado;
    }

    public String getRefreshTokenCifrado() {
        return refreshTokenCifrado;
    }

    public void setRefreshTokenCifrado(String refreshTokenCifrado) {
        this.refreshTokenCifrado = refreshTokenCifrado;
    }

    public String getUrlActividades() {
        return urlActividades;
    }

    public void setUrlActividades(String urlActividades) {
        this.urlActividades = urlActividades;
    }

    public int getSoloTipoActividad() {
        return soloTipoActividad;
    }

    public void setSoloTipoActividad(int soloTipoActividad) {
        this.soloTipoActividad = soloTipoActividad;
    }

    public boolean isSincronizarPrivadas() {
        return sincronizarPrivadas;
    }

    public void setSincronizarPrivadas(boolean sincronizarPrivadas) {
        this.sincronizarPrivadas = sincronizarPrivadas;
    }

    public int getSincronizarDatosGps() {
        return sincronizarDatosGps;
    }

    public void setSincronizarDatosGps(int sincronizarDatosGps) {
        this.sincronizarDatosGps = sincronizarDatosGps;
    }

    public boolean isSincronizarPeso() {
        return sincronizarPeso;
    }

    public void setSincronizarPeso(boolean sincronizarPeso) {
        this.sincronizarPeso = sincronizarPeso;
    }

    public boolean isRecienAnadida() {
        return recienAnadida;
    }

    public void setRecienAnadida(boolean recienAnadida) {
        this.recienAnadida = recienAnadida;
    }

    public Context getContexto() {
        return contexto;
    }

    public void setContexto(Context contexto) {
        this.contexto = contexto;
    }

    /**
     * La lista se guarda tal cual, sin copiarla: quien la pasa sigue viendo los cambios.
     */
    public ArrayList<Actividad> getActividades() {
        return actividades;
    }

    public void setActividades(ArrayList<Actividad> actividades) {
        this.actividades = actividades;
    }

    public List<ErrorSincronizacion> getErrores() {
        return errores;
    }

    public void setErrores(ArrayList<ErrorSincronizacion> errores) {
        this.errores = errores;
    }

    public ErrorTracker getError() {
        return error;
    }

    public void setError(ErrorTracker error) {
        this.error = error;
    }

    public Peso getPeso() {
        return peso;
    }

    public void setPeso(Peso peso) {
        this.peso = peso;
    }

    public boolean isSesionIniciada() {
        return sesionIniciada;
    }

    public void setSesionIniciada(boolean sesionIniciada) {
        this.sesionIniciada = sesionIniciada;
    }

    /**
     * Dos objetos son la misma cuenta si son del mismo servicio, con el mismo id y usuario.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Tracker otra = (Tracker) o;
        return id == otra.id && Objects.equals(usuario, otra.usuario);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getSimpleName(), id);
    }
}
