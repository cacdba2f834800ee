package com.valtaria.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The "Log" database: one row per sync log message. Column 2 keeps the old text date, which no
 * longer is written.
 */
public class LogSQLiteHelper extends SQLiteOpenHelper {

    private static final String sqlCreateLog = "CREATE TABLE Log (id INTEGER PRIMARY KEY AUTOINCREMENT, mensaje TEXT, fecha TEXT, tipoMensaje INTEGER, fechaLong INTEGER DEFAULT 0)";

    public LogSQLiteHelper(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Log");
        db.execSQL(sqlCreateLog);
    }

    /**
     * The log is only a record of past syncs, so an older one is started again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        onCreate(db);
    }
}
