package com.valtaria.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtaria.trackers.commons.PropiedadesTracker;

import java.util.Calendar;

/**
 * The table definitions below are the current schema. A new column has to go into sqlCreateCuentas
 * and also into a new step in onUpgrade.
 */
public class UsuariosSQLiteHelper extends SQLiteOpenHelper {

	//tabla para las cuentas de los trackers
	private static final String sqlCreateCuentas =
			"CREATE TABLE Cuentas (" +
						"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"email TEXT, " +
						"password TEXT, " +
						"tracker TEXT, " +
						"soloRunning INTEGER, " +
						"sincronizarPrivadas INTEGER DEFAULT 1, " +
						"ultimaConexion TEXT, " +
						"sincronizarDatosGps INTEGER DEFAULT 0, " +
						"sincronizarPeso INTEGER DEFAULT 0, " +
						"ultimaConexionLong INTEGER DEFAULT 0, " +
						"accessToken TEXT, " +
						"refreshToken TEXT " +
			")";

	//tabla para la exportación cíclica de cuentas
	private static final String sqlCreateUltimasCuentas = "CREATE TABLE UltimasCuentas (" +
			"idCuenta INTEGER PRIMARY KEY, " +
			"exportacion INTEGER DEFAULT 0" + //si esta exportada o no
			")";

    public UsuariosSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) { 
        super(context, name, factory, version);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) { 
		// Dropping first lets onCreate run over leftover tables without failing on "table already
		// exists".
		db.execSQL("DROP TABLE IF EXISTS Cuentas");
		db.execSQL(sqlCreateCuentas);

		db.execSQL("DROP TABLE IF EXISTS UltimasCuentas");
		db.execSQL(sqlCreateUltimasCuentas);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// This step rebuilds Cuentas from the current sqlCreateCuentas, which already has every
		// later column. For a database coming from before version 2, the ALTER TABLE steps below
		// then hit "duplicate column", which is why they tolerate that error.
		if (oldVersion < 2) {
			//antes de la versión 2 las cuentas se guardaban en la tabla Usuarios;
			//se recrea la tabla Cuentas y se copian en ella los usuarios existentes

			db.execSQL("DROP TABLE IF EXISTS Cuentas");
			db.execSQL(sqlCreateCuentas);

			//mover los datos antiguos si existen
			Cursor usuarios = db.rawQuery("SELECT DISTINCT usuario FROM Usuarios", null);
			// DISTINCT means each old user yields exactly one account row.
			if (usuarios.moveToFirst()) {
				do {
					String usuario = usuarios.getString(0);
					ContentValues registro = new ContentValues();
					registro.put("email", usuario);
					registro.put("password", (String) null);
					registro.put("tracker", (String) null);
					registro.put("soloRunning", 0);
					registro.put("sincronizarPrivadas", 0);

					db.insert("Cuentas", null, registro);

				} while (usuarios.moveToNext());
			}
			usuarios.close();

			//eliminar tablas antiguas
			db.execSQL("DROP TABLE IF EXISTS Usuarios");
			db.execSQL("DROP TABLE IF EXISTS UltimasCuentas");
			db.execSQL(sqlCreateUltimasCuentas);
		}

		if(oldVersion < 7){
			//a partir de la versión 7 se añade la columna sincronizarDatosGps
			try {
				db.execSQL("ALTER TABLE Cuentas ADD COLUMN sincronizarDatosGps INTEGER DEFAULT 0");
			} catch (SQLiteException e) {
				//dar por hecho que si salta es porque la columna ya se ha añadido
				if (!e.getMessage().contains("duplicate column")) throw e;
			}
		}

		// The text '1' is stored as the integer 1 because of the column's INTEGER affinity.
		if(oldVersion < 8){
			//a partir de la versión 8 se activa sincronizarPrivadas en todas las cuentas
			db.execSQL("UPDATE Cuentas SET sincronizarPrivadas = '1'");
		}

		if (oldVersion < 9) {
			//a partir de la versión 9 se añade la columna de si en esa cuenta se sincronizan o no el peso.
			try {
				db.execSQL("ALTER TABLE Cuentas ADD COLUMN sincronizarPeso INTEGER DEFAULT 0");
			} catch (SQLiteException e) {
				//dar por hecho que si salta es porque la columna ya se ha añadido
				if (!e.getMessage().contains("duplicate column")) throw e;
			}
		}

		// Steps run in order and each applies to every older version. An install at version 9 gets
		// both the version 10 and version 13 deletions.
		if (oldVersion < 10) {
			//a partir de la versión 10 eliminamos todas las cuentas de Decathlon Coach y Directorio
			db.execSQL("DELETE FROM Cuentas WHERE tracker = ?", new Object[]{PropiedadesTracker.DECATHLON_COACH.getNombreClase()});
			db.execSQL("DELETE FROM Cuentas WHERE tracker = ?", new Object[]{PropiedadesTracker.DIRECTORIO.getNombreClase()});
		}

		if (oldVersion < 11) {
			//a partir de la versión 11 se añade la columna ultimaConexionLong
			try {
				db.execSQL("ALTER TABLE Cuentas ADD COLUMN ultimaConexionLong INTEGER DEFAULT 0");
			} catch (SQLiteException e) {
				//dar por hecho que si salta es porque la columna ya se ha añadido
				if (!e.getMessage().contains("duplicate column")) throw e;
			}

			//actualizamos las fechas de última conexión a los nuevos campos
			Cursor consulta = db.rawQuery("SELECT * FROM Cuentas", null);

			if (consulta.moveToFirst()) {
				do {
					//recoger los datos de la consulta
					int id = consulta.getInt(0);
					// Index 6 is ultimaConexion only while Cuentas keeps the column order of
					// sqlCreateCuentas.
					String ultimaConexion = consulta.getString(6);

					if (ultimaConexion != null) {
						try {
							Calendar ultimaFecha = Calendar.getInstance();
							ultimaFecha.setTime(AbstractSQL.FORMATO_FECHA.parse(ultimaConexion));

							// The stored value is the parsed date in epoch milliseconds.
							db.execSQL("UPDATE Cuentas SET ultimaConexionLong = ? WHERE id = ?", new Object[]{ultimaFecha.getTimeInMillis(), id});
						} catch (Exception e) {
							// A row with a null or unparseable date keeps ultimaConexionLong at 0,
							// and the loop continues with the next account.
							e.printStackTrace();
						}
					}

				} while (consulta.moveToNext());
			}
			consulta.close();
		}

		if (oldVersion < 12) {
			try {
				//a partir de la versión 12 se añaden las columnas accessToken y refreshToken
				db.execSQL("ALTER TABLE Cuentas ADD COLUMN accessToken TEXT");
				db.execSQL("ALTER TABLE Cuentas ADD COLUMN refreshToken TEXT");
			} catch (SQLiteException e) {
				//dar por hecho que si salta es porque la columna ya se ha añadido
				if (e.getMessage() != null && !e.getMessage().contains("duplicate column")) throw e;
			}
		}

		if (oldVersion < 13) {
			//a partir de la versión 13 eliminamos de nuevo todas las cuentas de Decathlon Coach
			db.execSQL("DELETE FROM Cuentas WHERE tracker = ?", new Object[]{PropiedadesTracker.DECATHLON_COACH.getNombreClase()});
		}

		if (oldVersion < 14) {
			//a partir de la versión 14 eliminamos todas las cuentas de Mapmyfitness
			db.execSQL("DELETE FROM Cuentas WHERE tracker = ?", new Object[]{PropiedadesTracker.MAPMYFITNESS.getNombreClase()});
		}

		if (oldVersion < 15) {
			//a partir de la versión 15 eliminamos todas las cuentas de Endomondo
			db.execSQL("DELETE FROM Cuentas WHERE tracker = ?", new Object[]{"Endomondo"});
		}
    }

	@Override
	public void onOpen(SQLiteDatabase db) {
		// SQLite sets foreign key enforcement per connection, so it is switched on at every open.
		super.onOpen(db);
		//activar las foreign keys si la base de datos no es de solo lectura
		if (!db.isReadOnly())
			db.execSQL("PRAGMA foreign_keys=ON;");
	}
}
