/*
 * Keeps one in-memory cache of tracker accounts and log messages. Each cached account holds its
 * activities and errors, loaded from two SQLite stores: BDSQL for accounts and LogSQL for the log.
 * The single lazily created instance builds both stores from the application object and fills the
 * cache at once through actualizarDatos. Account and log methods write to the store and also
 * update the cached lists. Most activity, error and direction methods only forward to BDSQL, so
 * callers refresh cached errors with actualizarListaErrores or reload everything with
 * actualizarDatos.
 */
package com.valtaria.sql;

import android.util.Pair;
import android.util.SparseArray;

import com.valtaria.iu.MyApplication;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorSincronizacion;
import com.valtaria.trackers.commons.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class BDSingleton {
    private ArrayList<Tracker> cuentas;
    private ArrayList<MensajeLog> mensajesLog;
    private BDSQL bdSQL;
    private LogSQL logSQL;
    
    private static BDSingleton INSTANCE; // Patrón singleton
    /**
     * The first call builds the instance, and building it reads every account, activity, error and
     * the first log page from the databases, so that first call does database work.
     */
    public static BDSingleton getInstance() {
        if(INSTANCE == null)
            INSTANCE = new BDSingleton();
        return INSTANCE;
    }
    
    private BDSingleton() {
        MyApplication aplicacion = MyApplication.getInstance();
        bdSQL = new BDSQL(aplicacion);
        logSQL = new LogSQL(aplicacion);
        actualizarDatos();
    }

    /**
     * Sorting by Actividad's natural order and then reversing leaves each account's activities in
     * the opposite of that order. Passing Integer.MAX_VALUE as the starting id makes LogSQL's "id
     * < ?" match every row, so the cache starts with the newest page: at most LogSQL.LIMITE (40)
     * messages that are not of type 3.
     */
    public void actualizarDatos() {
        cuentas = bdSQL.obtenerCuentas();
        for(Tracker cuenta: cuentas) {
            cuenta.setActividades(bdSQL.obtenerActividadesDeCuenta(cuenta));
            Collections.sort(cuenta.getActividades());
            Collections.reverse(cuenta.getActividades());
            cuenta.setErrores(bdSQL.obtenerErroresDeCuenta(cuenta));
        }
        mensajesLog = logSQL.obtenerMensajes(Integer.MAX_VALUE);
    }



/* TRACKERS */
    public ArrayList<Tracker> obtenerCuentas() {
        return cuentas;
    }

    /**
     * Scans the cached list only and returns the first account with that id, or null when nothing
     * is loaded or no id matches.
     */
    public Tracker obtenerCuentaPorId(int idCuenta) {
        if(cuentas == null)
            return null;
        for(Tracker cuenta: cuentas)
            if(cuenta.getId() == idCuenta)
                return cuenta;
        return null;
    }

    /**
     * The account's activities are written to the database only, because they already live in the
     * account's own list and the cache holds the account itself.
     */
    public void insertarCuenta(Tracker cuenta) {
        bdSQL.insertarCuenta(cuenta);
        // Insertar nueva cuenta en lista de trackers
        cuentas.add(cuenta);
        // Insertar las posibles actividades asociadas a este tracker
        if(cuenta.getActividades() != null)
            for(Actividad actividad: cuenta.getActividades())
                bdSQL.insertarActividad(actividad);
    }

    public void modificarCuenta(Tracker cuenta) {
        bdSQL.modificarCuenta(cuenta);
    }

    /**
     * The database row is deleted first, then the cached entry is removed by equals, so an account
     * not in the list only loses its row.
     */
    public void eliminarCuenta(Tracker cuenta) {
        bdSQL.eliminarCuenta(cuenta);
        cuentas.remove(cuenta);
    }

    /**
     * Gives one entry per cached account, in cache order, so a user with accounts on several
     * trackers appears more than once.
     */
    public String[] getArrayUsuarios() {
        ArrayList<String> listaUsuarios = new ArrayList<String>();
        for(Tracker cuenta: cuentas) {
            listaUsuarios.add(cuenta.getUsuario());
        }
        return listaUsuarios.toArray(new String[0]);
    }



/* ACTIVIDADES */
    public void insertarActividad(Actividad actividad) {
        bdSQL.insertarActividad(actividad);
    }

    public void modificarActividad(Actividad actividad) {
        bdSQL.modificarActividad(actividad);
    }

    public void eliminarActividad(Actividad actividad) {
        bdSQL.eliminarActividad(actividad);
    }

    /**
     * Unlike eliminarActividad, this also updates the cache: the activity leaves the account's
     * list and the account's errors are reread, so the cached errors match the database after the
     * delete.
     */
    public void eliminarActividadManual(Tracker cuenta, Actividad actividad) {
        bdSQL.eliminarActividad(actividad);
        cuenta.getActividades().remove(actividad);
        cuenta.setErrores(bdSQL.obtenerErroresDeCuenta(cuenta));
    }

    /**
     * An activity counts only if its own flag is set and BDSQL also lists its id, and only
     * activities already in the cache are examined; contains is a linear scan of the id list.
     */
    public ArrayList<Actividad> obtenerActividadesSincronizadas() {
        ArrayList<Actividad> actividadesSincronizadas = new ArrayList<Actividad>();
        ArrayList<Integer> idsSincronizadas = bdSQL.obtenerIdsActividadesSincronizadas();
        for(Tracker cuenta: cuentas)
            for(Actividad actividad: cuenta.getActividades()) {
                if(actividad.isSincronizada() && idsSincronizadas.contains(actividad.getId()))
                    actividadesSincronizadas.add(actividad);
            }
        return actividadesSincronizadas;
    }
    // Cambiar atributo sincronizado de una actividad
    public void sincronizarActividad(Actividad actividad, Actividad imitada) {
        bdSQL.sincronizarActividad(actividad, imitada);
    }

    public void eliminarSincronizacionYErrorSemejante(Actividad actividad) {
        bdSQL.eliminarSincronizacionYErrorSemejante(actividad);
    }



/* ERRORES */
    public void eliminarTodosErroresDeActividad(Actividad actividad) {
        bdSQL.eliminarTodosErroresDeActividad(actividad);
    }

    // Errores de todas las actividades
    public SparseArray<ArrayList<Pair<Integer,Integer>>> obtenerErrores() {
        return bdSQL.obtenerErrores();
    }

    public boolean existeErrorDeActividadEnCuenta(Actividad actividad, Tracker cuenta) {
        return bdSQL.existeErrorDeActividadEnCuenta(actividad, cuenta);
    }

    public void insertarError(Actividad actividad, Tracker cuenta) {
        // Checking first means this path adds at most one error row per activity and account pair.
        if(!existeErrorDeActividadEnCuenta(actividad, cuenta)) {
            bdSQL.insertarError(actividad, cuenta);
        }
    }

    public void incrementarIntentosFallidos(Actividad actividad, Tracker cuenta) {
        bdSQL.incrementarIntentosFallidos(actividad, cuenta);
    }

    public void eliminarError(Actividad actividad, Tracker cuenta) {
        bdSQL.eliminarError(actividad, cuenta);
    }
    // Actualizar lista de errores por cada cuenta
    public void actualizarListaErrores() {
        // Rereads errors for each cached account, one query per account.
        for(Tracker cuenta: cuentas)
            cuenta.setErrores(bdSQL.obtenerErroresDeCuenta(cuenta));
    }

    /**
     * Deletes one error record and rereads that account's errors so the cache matches.
     */
    public void eliminarErrorManual(Tracker cuenta, ErrorSincronizacion error) {
        bdSQL.eliminarError(error);
        cuenta.setErrores(bdSQL.obtenerErroresDeCuenta(cuenta));
    }



/* DIRECCIONES */
    public void insertarDireccionSincronizacion(Tracker cuenta, Tracker otraCuenta, boolean activado) {
        bdSQL.insertarDireccionSincronizacion(cuenta, otraCuenta, activado);
    }

    public void modificarDireccionSincronizacion(Tracker cuenta, Tracker otraCuenta, boolean activado) {
        bdSQL.modificarDireccionSincronizacion(cuenta, otraCuenta, activado);
    }

    // Obtener direcciones de envío de tracker
    public HashMap<Integer, Boolean> obtenerDireccionSincronizacionEnviar(Tracker cuenta) {
        return bdSQL.obtenerDireccionSincronizacionEnviar(cuenta);
    }

    // Obtener direcciones de recepción de tracker
    public HashMap<Integer, Boolean> obtenerDireccionSincronizacionRecibir(Tracker cuenta) {
        return bdSQL.obtenerDireccionSincronizacionRecibir(cuenta);
    }

    // Todas las direcciones que hay
    public HashMap<Integer,HashMap<Integer,Boolean>> obtenerDirecciones() {
        // Builds a map from each cached account id to that account's receive directions, with one
        // query per account, so accounts missing from the cache are left out.
        HashMap<Integer,HashMap<Integer,Boolean>> direcciones = new HashMap<Integer,HashMap<Integer,Boolean>>();
        for(int i=0; i<cuentas.size(); i++) {
            direcciones.put(cuentas.get(i).getId(), bdSQL.obtenerDireccionSincronizacionRecibir(cuentas.get(i)));
        }
        return direcciones;
    }



/* LOG */
    public ArrayList<MensajeLog> obtenerMensajes() {
        // Sorts the cached list in place by MensajeLog's natural order and hands back that same
        // list, so later inserts and pages show up in it.
        Collections.sort(mensajesLog);
        return mensajesLog;
    }

    public ArrayList<MensajeLog> obtenerMasMensajes(int idAEmpezar) {
        // Fetches the next page (ids below idAEmpezar) and appends it to the cache without
        // re-sorting; only the new page is returned, and it is empty when no older messages
        // remain.
        ArrayList<MensajeLog> mensajes = logSQL.obtenerMensajes(idAEmpezar);
        mensajesLog.addAll(mensajes);
        return mensajes;
    }

    public void insertarMensaje(MensajeLog mensaje) {
        logSQL.insertarMensaje(mensaje);
        // Every message is stored, but type 3 is kept out of the cache, matching the paged LogSQL
        // query that also skips type 3.
        if(mensaje.getTipoMensaje() != 3) {
            mensajesLog.add(mensaje);
        }
    }

    public ArrayList<MensajeLog> obtenerMensajesPorFecha(Calendar fecha) {
        // Reads straight from the database, all types included, and leaves the cache unchanged.
        return logSQL.obtenerMensajes(fecha);
    }

    public void eliminarMensajes() {
        logSQL.eliminarMensajes();
        mensajesLog.clear();
    }

}
