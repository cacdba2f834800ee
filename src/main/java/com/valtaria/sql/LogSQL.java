/*
 * Reads and writes the Log table of a SQLite database opened through LogSQLiteHelper, using the
 * db, contexto, rawQuery and execSQL members it gets from AbstractSQL. Each query method opens the
 * database, runs its statement and closes it again. These methods are synchronized so that calls
 * on one instance cannot interleave their opens and closes. Rows are read back by column position
 * into MensajeLog objects.
 */
package com.valtaria.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

public class LogSQL extends AbstractSQL {
    private LogSQLiteHelper logdbh;

    // CONSTANTES
    public static final int LIMITE = 40;

    public LogSQL(Context contexto) {
        // Inicializar objetos y variables
        this.contexto = contexto;
        logdbh = new LogSQLiteHelper(contexto, "Log", null, 5);
    }

    // --------------------------------- MANEJADORES BASE DE DATOS --------------------------------- //
    private void abrirEscritura() {
        db = logdbh.getWritableDatabase();
    }
    private void abrirLectura() {
        db = logdbh.getReadableDatabase();
    }
    private void cerrar() {
        db.close();
    }



// MENSAJES LOG QUERIES
    synchronized void insertarMensaje(MensajeLog mensaje) {
        abrirEscritura();
        ContentValues values = new ContentValues();
        values.put("mensaje", mensaje.getMensaje());
        values.put("fechaLong", mensaje.getFecha().getTimeInMillis());
        values.put("tipoMensaje", mensaje.getTipoMensaje());
        // SQLiteDatabase.insert returns the new row id, or -1 on failure; it is narrowed to int
        // and stored in the message so later paging by id can start from it.
        int id = (int)db.insert("Log", null, values);
        mensaje.setId(id);
        cerrar();
    }

    synchronized ArrayList<MensajeLog> obtenerMensajes(int idAEmpezar) {
        abrirLectura();
        ArrayList<MensajeLog> mensajes = new ArrayList<MensajeLog>();
        // Pages backwards. For example, idAEmpezar 100 gives ids 99, 98 and so on, newest first,
        // stopping after 40 rows and skipping type 3. Columns 0, 1, 3 and 4 are read by position,
        // so this depends on the table's column order.
        Cursor cursor = rawQuery("SELECT * FROM Log WHERE (id < ? AND tipoMensaje NOT LIKE '3') " +
                "ORDER BY id DESC LIMIT ?", idAEmpezar, LIMITE);
        if(cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(0);
                String mensaje = cursor.getString(1);
                int tipoMensaje = cursor.getInt(3);
                long longFecha = cursor.getLong(4);
                Calendar fecha = Calendar.getInstance();
                fecha.setTimeInMillis(longFecha);
                mensajes.add(new MensajeLog(id, mensaje, fecha, tipoMensaje));
            } while(cursor.moveToNext());
        }
        cursor.close();
        cerrar();
        return mensajes;
    }

    synchronized ArrayList<MensajeLog> obtenerMensajes(Calendar fecha) {
        abrirLectura();
        ArrayList<MensajeLog> mensajes = new ArrayList<MensajeLog>();
        Cursor cursor = rawQuery("SELECT * FROM Log ORDER BY id ASC");
        if(cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(0);
                String mensaje = cursor.getString(1);
                int tipoMensaje = cursor.getInt(3);
                long longFecha = cursor.getLong(4);
                Calendar fechaMsg = Calendar.getInstance();
                fechaMsg.setTimeInMillis(longFecha);
                // The filter runs in Java over all rows in ascending id order. A null fecha keeps
                // every row, and after is strict, so a message stamped exactly at fecha is left
                // out.
                if(fecha == null || fechaMsg.after(fecha))
                    mensajes.add(new MensajeLog(id, mensaje, fechaMsg, tipoMensaje));
            } while(cursor.moveToNext());
        }
        cursor.close();
        cerrar();
        return mensajes;
    }

    // Eliminar todos los mensajes
    synchronized void eliminarMensajes() {
        abrirEscritura();
        execSQL("DELETE FROM Log;");
        cerrar();
    }

}
