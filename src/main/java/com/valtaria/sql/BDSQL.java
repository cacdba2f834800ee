package com.valtaria.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;
import android.util.SparseArray;

import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorSincronizacion;
import com.valtaria.trackers.commons.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The sync database: the linked accounts, their activities, the links between an activity and its
 * copies, the pending errors and the sync directions. The database stays open, and the methods are
 * synchronized because the sync worker and the screens share it.
 */
public class BDSQL extends AbstractSQL {

    public static final String NOMBRE = "Sincronizacion";
    public static final int VERSION = 68;

    public BDSQL(Context contexto) {
        this.contexto = contexto;
        db = new BDSQLiteHelper(contexto, NOMBRE, null, VERSION).getWritableDatabase();
    }

// CUENTAS
    /**
     * Accounts of a service that this version has no class for are left out.
     */
    synchronized ArrayList<Tracker> obtenerCuentas() {
        ArrayList<Tracker> cuentas = new ArrayList<>();
        try (Cursor cursor = rawQuery("SELECT * FROM Cuentas ORDER BY id")) {
            while (cursor.moveToNext()) {
                // Accounts of the sync receive activities: escenario 1
                Tracker cuenta = Tracker.build(texto(cursor, "tracker"), contexto, entero(cursor, "id"), 1);
                if (cuenta == null)
                    continue;
                cuenta.setUsuario(texto(cursor, "email"));
                cuenta.setPasswordCifrado(texto(cursor, "password"));
                cuenta.setUrlActividades(texto(cursor, "urlActividades"));
                cuenta.setSoloTipoActividad(entero(cursor, "soloRunning"));
                cuenta.setSincronizarPrivadas(entero(cursor, "sincronizarPrivadas") != 0);
                cuenta.setSincronizarDatosGps(entero(cursor, "sincronizarDatosGps"));
                cuenta.setRecienAnadida(entero(cursor, "recienAnadida") != 0);
                cuenta.setAccessTokenCifrado(texto(cursor, "accessToken"));
                cuenta.setRefreshTokenCifrado(texto(cursor, "refreshToken"));
                cuentas.add(cuenta);
            }
        }
        return cuentas;
    }

    synchronized void insertarCuenta(Tracker cuenta) {
        cuenta.setId((int) db.insert("Cuentas", null, valoresCuenta(cuenta)));
    }

    synchronized void modificarCuenta(Tracker cuenta) {
        db.update("Cuentas", valoresCuenta(cuenta), "id = ?", new String[]{String.valueOf(cuenta.getId())});
    }

    /**
     * Its activities, links, errors and directions go with it (ON DELETE CASCADE).
     */
    synchronized void eliminarCuenta(Tracker cuenta) {
        execSQL("DELETE FROM Cuentas WHERE id = ?", cuenta.getId());
    }

    private ContentValues valoresCuenta(Tracker cuenta) {
        ContentValues values = new ContentValues();
        values.put("email", cuenta.getUsuario());
        values.put("password", cuenta.getPasswordCifrado());
        values.put("tracker", cuenta.getClass().getSimpleName());
        values.put("urlActividades", cuenta.getUrlActividades());
        values.put("soloRunning", cuenta.getSoloTipoActividad());
        values.put("sincronizarPrivadas", cuenta.isSincronizarPrivadas() ? 1 : 0);
        values.put("sincronizarDatosGps", cuenta.getSincronizarDatosGps());
        values.put("recienAnadida", cuenta.isRecienAnadida() ? 1 : 0);
        values.put("accessToken", cuenta.getAccessTokenCifrado());
        values.put("refreshToken", cuenta.getRefreshTokenCifrado());
        return values;
    }

// ACTIVIDADES
    synchronized ArrayList<Actividad> obtenerActividadesDeCuenta(Tracker cuenta) {
        ArrayList<Actividad> actividades = new ArrayList<>();
        try (Cursor cursor = rawQuery("SELECT * FROM Actividades WHERE idCuenta = ?", cuenta.getId())) {
            while (cursor.moveToNext()) {
                Calendar fechaInicio = Calendar.getInstance();
                fechaInicio.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("fechaInicioLong")));
                Actividad actividad = new Actividad(entero(cursor, "id"), cuenta, texto(cursor, "idTracker"),
                        entero(cursor, "deporte"), fechaInicio, texto(cursor, "timeZone"), entero(cursor, "sincronizada") != 0,
                        entero(cursor, "sinMapa") != 0, "tcx", texto(cursor, "titulo"), texto(cursor, "descripcion"));
                actividad.setCalorias(entero(cursor, "calorias"));
                actividad.setPrivada(entero(cursor, "privada") != 0);
                try {
                    long fin = FORMATO_FECHA.parse(texto(cursor, "fechaFin")).getTime();
                    actividad.setDuracion((int) ((fin - fechaInicio.getTimeInMillis()) / 1000));
                } catch (Exception e) {
                    // Without an end date the duration stays unknown
                }
                actividades.add(actividad);
            }
        }
        return actividades;
    }

    synchronized void insertarActividad(Actividad actividad) {
        actividad.setId((int) db.insert("Actividades", null, valoresActividad(actividad)));
    }

    synchronized void modificarActividad(Actividad actividad) {
        db.update("Actividades", valoresActividad(actividad), "id = ?", new String[]{String.valueOf(actividad.getId())});
    }

    synchronized void eliminarActividad(Actividad actividad) {
        execSQL("DELETE FROM Actividades WHERE id = ?", actividad.getId());
    }

    private ContentValues valoresActividad(Actividad actividad) {
        long inicio = actividad.getFechaInicio().getTimeInMillis();
        ContentValues values = new ContentValues();
        values.put("idCuenta", actividad.getCuenta().getId());
        values.put("tracker", actividad.getCuenta().getClass().getSimpleName());
        values.put("idTracker", actividad.getIdTracker());
        values.put("deporte", actividad.getDeporte());
        values.put("fechaInicio", FORMATO_FECHA.format(actividad.getFechaInicio().getTime()));
        values.put("fechaFin", FORMATO_FECHA.format(inicio + actividad.getDuracion() * 1000L));
        values.put("timeZone", actividad.getTimeZone());
        values.put("sincronizada", actividad.isSincronizada() ? 1 : 0);
        values.put("sinMapa", actividad.isSinMapa() ? 1 : 0);
        values.put("calorias", actividad.getCalorias());
        values.put("titulo", actividad.getTitulo());
        values.put("descripcion", actividad.getDescripcion());
        values.put("privada", actividad.isPrivada() ? 1 : 0);
        values.put("fechaInicioLong", inicio);
        return values;
    }

    /**
     * Every activity that is on either side of a link.
     */
    synchronized ArrayList<Integer> obtenerIdsActividadesSincronizadas() {
        ArrayList<Integer> ids = new ArrayList<>();
        try (Cursor cursor = rawQuery("SELECT idActividadOriginal FROM ActividadesSincronizadas UNION SELECT idActividadSincronizada FROM ActividadesSincronizadas")) {
            while (cursor.moveToNext())
                ids.add(cursor.getInt(0));
        }
        return ids;
    }

    synchronized void sincronizarActividad(Actividad actividad, Actividad imitada) {
        execSQL("INSERT OR IGNORE INTO ActividadesSincronizadas (idActividadOriginal, idActividadSincronizada) VALUES (?, ?)",
                actividad.getId(), imitada.getId());
    }

    synchronized void eliminarSincronizacionYErrorSemejante(Actividad actividad) {
        execSQL("DELETE FROM ActividadesSincronizadas WHERE idActividadOriginal = ? OR idActividadSincronizada = ?",
                actividad.getId(), actividad.getId());
        eliminarTodosErroresDeActividad(actividad);
    }

// ERRORES
    synchronized void eliminarTodosErroresDeActividad(Actividad actividad) {
        execSQL("DELETE FROM ErroresSincronizacion WHERE idActividadOriginal = ?", actividad.getId());
    }

    /**
     * Keyed by activity id; each pair is (account still to reach, failed attempts).
     */
    synchronized SparseArray<ArrayList<Pair<Integer, Integer>>> obtenerErrores() {
        SparseArray<ArrayList<Pair<Integer, Integer>>> errores = new SparseArray<>();
        try (Cursor cursor = rawQuery("SELECT idActividadOriginal, idCuenta, intentosFallidos FROM ErroresSincronizacion")) {
            while (cursor.moveToNext()) {
                ArrayList<Pair<Integer, Integer>> lista = errores.get(cursor.getInt(0));
                if (lista == null) {
                    lista = new ArrayList<>();
                    errores.put(cursor.getInt(0), lista);
                }
                lista.add(new Pair<>(cursor.getInt(1), cursor.getInt(2)));
            }
        }
        return errores;
    }

    synchronized boolean existeErrorDeActividadEnCuenta(Actividad actividad, Tracker cuenta) {
        try (Cursor cursor = rawQuery("SELECT 1 FROM ErroresSincronizacion WHERE idActividadOriginal = ? AND idCuenta = ?",
                actividad.getId(), cuenta.getId())) {
            return cursor.moveToFirst();
        }
    }

    synchronized void insertarError(Actividad actividad, Tracker cuenta) {
        execSQL("INSERT INTO ErroresSincronizacion (idActividadOriginal, idCuenta, intentosFallidos) VALUES (?, ?, 0)",
                actividad.getId(), cuenta.getId());
    }

    synchronized void incrementarIntentosFallidos(Actividad actividad, Tracker cuenta) {
        execSQL("UPDATE ErroresSincronizacion SET intentosFallidos = intentosFallidos + 1 WHERE idActividadOriginal = ? AND idCuenta = ?",
                actividad.getId(), cuenta.getId());
    }

    synchronized void eliminarError(Actividad actividad, Tracker cuenta) {
        execSQL("DELETE FROM ErroresSincronizacion WHERE idActividadOriginal = ? AND idCuenta = ?", actividad.getId(), cuenta.getId());
    }

    synchronized void eliminarError(ErrorSincronizacion error) {
        execSQL("DELETE FROM ErroresSincronizacion WHERE idActividadOriginal = ? AND idCuenta = ?",
                error.getActividad().getId(), error.getIdCuenta());
    }

    /**
     * The errors of the account's own activities, each with the account it still has to reach.
     */
    synchronized ArrayList<ErrorSincronizacion> obtenerErroresDeCuenta(Tracker cuenta) {
        ArrayList<ErrorSincronizacion> errores = new ArrayList<>();
        try (Cursor cursor = rawQuery("SELECT e.idActividadOriginal, e.idCuenta, e.intentosFallidos FROM ErroresSincronizacion e " +
                "JOIN Actividades a ON a.id = e.idActividadOriginal WHERE a.idCuenta = ?", cuenta.getId())) {
            while (cursor.moveToNext()) {
                for (Actividad actividad : cuenta.getActividades()) {
                    if (actividad.getId() == cursor.getInt(0)) {
                        errores.add(new ErrorSincronizacion(actividad, cursor.getInt(1), cursor.getInt(2)));
                        break;
                    }
                }
            }
        }
        return errores;
    }

// DIRECCIONES
    /**
     * A direction already stored keeps its value.
     */
    synchronized void insertarDireccionSincronizacion(Tracker cuenta, Tracker otraCuenta, boolean activado) {
        execSQL("INSERT OR IGNORE INTO DireccionesSincronizacion (idCuentaOrigen, idCuentaDestino, sincronizadas) VALUES (?, ?, ?)",
                cuenta.getId(), otraCuenta.getId(), activado ? 1 : 0);
    }

    synchronized void modificarDireccionSincronizacion(Tracker cuenta, Tracker otraCuenta, boolean activado) {
        execSQL("INSERT OR REPLACE INTO DireccionesSincronizacion (idCuentaOrigen, idCuentaDestino, sincronizadas) VALUES (?, ?, ?)",
                cuenta.getId(), otraCuenta.getId(), activado ? 1 : 0);
    }

    /**
     * Destination id to whether the account sends its activities there.
     */
    synchronized HashMap<Integer, Boolean> obtenerDireccionSincronizacionEnviar(Tracker cuenta) {
        return direcciones("SELECT idCuentaDestino, sincronizadas FROM DireccionesSincronizacion WHERE idCuentaOrigen = ?", cuenta);
    }

    /**
     * Origin id to whether the account receives that account's activities.
     */
    synchronized HashMap<Integer, Boolean> obtenerDireccionSincronizacionRecibir(Tracker cuenta) {
        return direcciones("SELECT idCuentaOrigen, sincronizadas FROM DireccionesSincronizacion WHERE idCuentaDestino = ?", cuenta);
    }

    private HashMap<Integer, Boolean> direcciones(String sql, Tracker cuenta) {
        HashMap<Integer, Boolean> direcciones = new HashMap<>();
        try (Cursor cursor = rawQuery(sql, cuenta.getId())) {
            while (cursor.moveToNext())
                direcciones.put(cursor.getInt(0), cursor.getInt(1) != 0);
        }
        return direcciones;
    }

    private static String texto(Cursor cursor, String columna) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columna));
    }

    private static int entero(Cursor cursor, String columna) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columna));
    }
}
