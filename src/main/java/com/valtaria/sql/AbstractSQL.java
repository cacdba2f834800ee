package com.valtaria.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Base of the classes that own a database: the context, the open database and queries whose values
 * go as parameters.
 */
public abstract class AbstractSQL {

    /**
     * Format of the text dates stored in the tables, e.g. 2014-06-15 00:00:00.000.
     */
    public static final DateFormat FORMATO_FECHA = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    protected Context contexto;
    protected SQLiteDatabase db;

    protected Cursor rawQuery(String sql, Object... args) {
        String[] parametros = new String[args.length];
        for (int i = 0; i < args.length; i++)
            parametros[i] = String.valueOf(args[i]);
        return db.rawQuery(sql, parametros);
    }

    protected void execSQL(String sql, Object... args) {
        db.execSQL(sql, args);
    }
}
