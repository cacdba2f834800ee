/*
 * Stores tracker accounts in the Cuentas table and the last chosen accounts in UltimasCuentas, in
 * a database opened through UsuariosSQLiteHelper. Rows are found by email plus tracker name; on
 * insert the tracker name is the Tracker subclass's simple name. Rows are turned back into Tracker
 * objects with Tracker.build, whose fourth argument is 0 for an export account and 1 for an import
 * account. UltimasCuentas holds account ids with an export flag, and obtenerUltimasCuentas
 * rebuilds them with the export account first. Each public method opens the database, queries it
 * and closes it while holding the instance lock.
 */
package com.valtaria.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valtaria.trackers.commons.Tracker;

import java.util.ArrayList;
import java.util.Calendar;

public class UsuariosSQL extends AbstractSQL {
    private UsuariosSQLiteHelper usdbh;


    public UsuariosSQL(Context contexto) {
        // Inicializar objetos y variables
        this.contexto = contexto;
        usdbh = new UsuariosSQLiteHelper(contexto, "Usuarios", null, 15);
    }

    // --------------------------------- MANEJADORES BASE DE DATOS --------------------------------- //
    private void abrirEscritura() {
        db = usdbh.getWritableDatabase();
    }
    private void abrirLectura() {
        db = usdbh.getReadableDatabase();
    }
    private synchronized void cerrar() {
        db.close();
    }



// ---------- USUARIO QUERIES ---------- //
    public synchronized void insertarUsuario(String usuario) {
        // The new row has only an email, with tracker NULL and flags 0. It shows up in
        // obtenerUsuarios, but a SQL "tracker = ?" comparison never matches a NULL column, so
        // obtenerCuenta cannot find it.
        abrirEscritura();
        ContentValues values = new ContentValues();
        values.put("email", usuario);
        values.put("password", (String)null);
        values.put("tracker", (String)null);
        values.put("soloRunning", 0);
        values.put("sincronizarPrivadas", 0);
        values.put("sincronizarPeso", 0);
        db.insert("Cuentas", null, values);
        cerrar();
    }

    public synchronized ArrayList<String> obtenerUsuarios() {
        abrirLectura();
        ArrayList<String> lista = new ArrayList<String>();
        // DISTINCT lists a user with rows for several trackers only once.
        Cursor cursor = rawQuery("SELECT DISTINCT email FROM Cuentas");
        if(cursor.moveToFirst()) {
            do {
                lista.add(cursor.getString(0));
            } while(cursor.moveToNext());
        }
        cursor.close();
        cerrar();
        return lista;
    }

    public synchronized void eliminarUsuarios() {
        abrirEscritura();
        // Both tables are cleared, so the last chosen accounts go too.
        execSQL("DELETE FROM Cuentas");
        execSQL("DELETE FROM UltimasCuentas");
        cerrar();
    }



// ---------- USUARIO Y CUENTAS QUERIES ---------- //
    public synchronized Tracker obtenerCuenta(String usuario, String nombreCuenta, boolean esExportacion) {
        abrirLectura();
        Tracker cuenta = null;
        // Only the first matching row is used, and null is returned when there is none.
        Cursor cursor = rawQuery("SELECT * FROM Cuentas WHERE email = ? AND tracker = ?",
                usuario, nombreCuenta);
        // Columns are read by position: 0 id, 2 password, 4 soloRunning, 5 sincronizarPrivadas, 7
        // GPS, 8 weight, 10 and 11 tokens. Email and tracker come from the arguments.
        if(cursor.moveToFirst()) {
            int id = cursor.getInt(0);
            String passwordCifrado = cursor.getString(2);
            int soloTipoActividad = cursor.getInt(4);
            boolean sincronizarPrivadas = cursor.getInt(5) != 0;
            int sincronizarDatosGps = cursor.getInt(7);
            boolean sincronizarPeso = cursor.getInt(8) != 0;
            String accessTokenCifrado = cursor.getString(10);
            String refreshTokenCifrado = cursor.getString(11);

            cuenta = Tracker.build(nombreCuenta, contexto, id, esExportacion ? 0 : 1);
            cuenta.setUsuario(usuario);
            cuenta.setPasswordCifrado(passwordCifrado);
            cuenta.setSincronizarPrivadas(sincronizarPrivadas);
            cuenta.setSincronizarDatosGps(sincronizarDatosGps);
            cuenta.setSoloTipoActividad(soloTipoActividad);
            cuenta.setSincronizarPeso(sincronizarPeso);
            cuenta.setAccessTokenCifrado(accessTokenCifrado);
            cuenta.setRefreshTokenCifrado(refreshTokenCifrado);
        }
        cursor.close();
        cerrar();
        return cuenta;
    }

    public synchronized Tracker obtenerUltimaCuenta(String nombreTracker, boolean esExportacion) {
        abrirLectura();
        Tracker cuenta = null;
        Calendar ultimaFecha = null;
        // LIKE makes % and _ in nombreTracker act as wildcards. Among the matches, the row with
        // the latest ultimaConexionLong (column 9) wins; because after is strict, a tie keeps the
        // earlier row in cursor order. The result is null when nothing matches, and the Tracker is
        // built from nombreTracker rather than from the stored name.
        Cursor cursor = rawQuery("SELECT * FROM Cuentas WHERE tracker LIKE ?", nombreTracker);
        if(cursor.moveToFirst()) {
            do {
                long longFecha = cursor.getLong(9);
                Calendar fecha = Calendar.getInstance();
                fecha.setTimeInMillis(longFecha);

                if(ultimaFecha == null || fecha.after(ultimaFecha)) {
                    int id = cursor.getInt(0);
                    String usuario = cursor.getString(1);
                    String passwordCifrado = cursor.getString(2);
                    int soloTipoActividad = cursor.getInt(4);
                    boolean sincronizarPrivadas = cursor.getInt(5) != 0;
                    int sincronizarDatosGps = cursor.getInt(7);
                    boolean sincronizarPeso = cursor.getInt(8) != 0;
                    String accessTokenCifrado = cursor.getString(10);
                    String refreshTokenCifrado = cursor.getString(11);
                    ultimaFecha = fecha;

                    cuenta = Tracker.build(nombreTracker, contexto, id, esExportacion ? 0 : 1);
                    cuenta.setUsuario(usuario);
                    cuenta.setPasswordCifrado(passwordCifrado);
                    cuenta.setSincronizarPrivadas(sincronizarPrivadas);
                    cuenta.setSincronizarDatosGps(sincronizarDatosGps);
                    cuenta.setSoloTipoActividad(soloTipoActividad);
                    cuenta.setSincronizarPeso(sincronizarPeso);
                    cuenta.setAccessTokenCifrado(accessTokenCifrado);
                    cuenta.setRefreshTokenCifrado(refreshTokenCifrado);
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
        cerrar();
        return cuenta;
    }

    public synchronized void insertarCuenta(Tracker cuenta, boolean esExportacion) {
        abrirEscritura();
        ContentValues values = new ContentValues();
        values.put("email", cuenta.getUsuario());
        values.put("password", cuenta.getPasswordCifrado());
        // The simple class name is the key, so lookups by tracker name must pass that same string.
        values.put("tracker", cuenta.getClass().getSimpleName());
        values.put("ultimaConexionLong", Calendar.getInstance().getTimeInMillis());
        // An export account writes its privacy, GPS and weight settings, while an import account
        // writes only soloRunning, so an update leaves the other group's columns as they were.
        if (esExportacion) { // Cuenta de exportación
            values.put("sincronizarPrivadas", cuenta.isSincronizarPrivadas() ? 1 : 0);
            values.put("sincronizarDatosGps", cuenta.getSincronizarDatosGps());
            values.put("sincronizarPeso", cuenta.isSincronizarPeso() ? 1 : 0);
        }
        else // Cuenta de importación
            values.put("soloRunning", cuenta.getSoloTipoActividad());
        values.put("accessToken", cuenta.getAccessTokenCifrado());
        values.put("refreshToken", cuenta.getRefreshTokenCifrado());

        Cursor cursor = rawQuery("SELECT * FROM Cuentas WHERE email = ? AND tracker = ?", cuenta.getUsuario(), cuenta.getClass().getSimpleName());
        // When the email and tracker pair exists, only the columns in values change and the
        // account takes the existing row's id, so no duplicate row appears.
        if(cursor.moveToFirst()) { // Existe el usuario + tracker
            int id = cursor.getInt(0);
            db.update("Cuentas", values, "email = ? AND tracker = ?", new String[]{cuenta.getUsuario(), cuenta.getClass().getSimpleName()});
            cuenta.setId(id);
        }
        else { // No existe todavía
            // A new row fills in what the branch above left out: an import account gets
            // sincronizarPrivadas 1 and sincronizarDatosGps 0, and an export account gets its
            // tracker's default activity type. If the insert fails, the id becomes -1.
            if (!esExportacion) {// Cuenta de importación
                values.put("sincronizarPrivadas", 1);
                values.put("sincronizarDatosGps",0);
            }
            else // Cuenta de exportación
                values.put("soloRunning" , cuenta.getPropiedadesTracker().getTipoActividadesPorDefecto());
            cuenta.setId((int) db.insert("Cuentas", null, values));
        }
        cursor.close();
        cerrar();
    }

    public synchronized void eliminarCuenta(Tracker cuenta) {
        abrirEscritura();
        execSQL("DELETE FROM Cuentas WHERE email = ? AND tracker = ?"
                , cuenta.getUsuario(), cuenta.getClass().getSimpleName());
        cerrar();
    }
// ---------- ÚLTIMAS CUENTAS QUERIES ---------- //

    public synchronized void insertarUltimasCuentas(int... ids) {
        abrirEscritura();
        // Replaces the whole table. Only the first id is flagged as export:
        // insertarUltimasCuentas(5, 8, 9) stores (5,1), (8,0), (9,0).
        execSQL("DELETE FROM UltimasCuentas");
        for(int i=0; i<ids.length; i++) {
            execSQL("INSERT INTO UltimasCuentas (idCuenta, exportacion) VALUES (?, ?) "
                    , ids[i], i == 0 ? 1 : 0);
        }
        cerrar();
    }

    public synchronized ArrayList<Tracker> obtenerUltimasCuentas() {
        abrirLectura();
        ArrayList<Tracker> listaCuentas = new ArrayList<Tracker>();
        // With no ORDER BY, import accounts keep whatever order SQLite returns them in.
        Cursor cursor = rawQuery("SELECT * FROM UltimasCuentas");
        if(cursor.moveToFirst()) {
            do {
                int idCuenta = cursor.getInt(0);
                boolean esExportacion = (cursor.getInt(1) == 1);
                // A negative id, or one whose account row is gone, still takes a slot as null, so
                // callers keep the export and import positions and can check for a missing
                // account.
                if(idCuenta >= 0) {
                    Cursor cursorCuenta = rawQuery("SELECT * FROM Cuentas WHERE id = ?", idCuenta);
                    if (cursorCuenta.moveToFirst()) {
                        int id = cursorCuenta.getInt(0);
                        String usuario = cursorCuenta.getString(1);
                        String passwordCifrado = cursorCuenta.getString(2);
                        String tracker = cursorCuenta.getString(3);
                        int soloTipoActividad = cursorCuenta.getInt(4);
                        boolean sincronizarPrivadas = cursorCuenta.getInt(5) != 0;
                        int sincronizarDatosGps = cursorCuenta.getInt(7);
                        boolean sincronizarPeso = cursorCuenta.getInt(8) != 0;
                        String accessTokenCifrado = cursorCuenta.getString(10);
                        String refreshTokenCifrado = cursorCuenta.getString(11);

                        // Here the tracker name comes from column 3, unlike the lookups above,
                        // which take it from their arguments.
                        Tracker cuenta = Tracker.build(tracker, contexto, id, esExportacion ? 0 : 1);
                        cuenta.setUsuario(usuario);
                        cuenta.setPasswordCifrado(passwordCifrado);
                        cuenta.setSincronizarPrivadas(sincronizarPrivadas);
                        cuenta.setSincronizarDatosGps(sincronizarDatosGps);
                        cuenta.setSoloTipoActividad(soloTipoActividad);
                        cuenta.setSincronizarPeso(sincronizarPeso);
                        cuenta.setAccessTokenCifrado(accessTokenCifrado);
                        cuenta.setRefreshTokenCifrado(refreshTokenCifrado);
                        // The export account is put at index 0 so it comes before the import
                        // accounts, which are appended.
                        if (esExportacion) // Cuenta exportación
                            listaCuentas.add(0, cuenta);
                        else // Cuenta importación
                            listaCuentas.add(cuenta);
                    } else { // Cuenta borrada: añadir nulo para luego comprobar
                        if (esExportacion)
                            listaCuentas.add(0, null);
                        else
                            listaCuentas.add(null);
                    }
                    cursorCuenta.close();
                }
                else
                    if (esExportacion)
                        listaCuentas.add(0, null);
                    else
                        listaCuentas.add(null);
            } while(cursor.moveToNext());
        }
        cursor.close();
        cerrar();
        return listaCuentas;
    }
}
