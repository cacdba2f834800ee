/*
 * Creates, migrates and opens the SQLite database that stores accounts, their activities, links
 * between activities, sync errors and the sync directions between accounts. SQLiteOpenHelper calls
 * onCreate for a new file, onUpgrade when the stored version is below the one given to the
 * constructor, and onOpen after either of them on every open. onUpgrade chains guarded steps, so a
 * single call from any older version applies every later step in order. Those steps change both
 * the tables and the default SharedPreferences, through the Context kept by the constructor.
 * onOpen turns on foreign keys so that the CASCADE clauses in the schema take effect.
 */
package com.valtaria.sql;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.valtaria.preferences.Preferencias;
import com.valtaria.trackers.commons.PropiedadesTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BDSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Used only by onUpgrade to reach SharedPreferences and to build Preferencias; all database
     * work goes through the db argument.
     */
    private Context contexto;
    /**
     * New accounts default to sincronizarPrivadas 1, recienAnadida 1, sincronizarDatosGps 0 and
     * fechaSincronizarAntiguasLong 0. onUpgrade reads this table by column position: in this
     * column order, index 0 is id and index 8 is fechaSincronizarAntiguas.
     */
    private static final String sqlCreateCuentas = "CREATE TABLE Cuentas (id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT, password TEXT, tracker TEXT, urlActividades TEXT, sincronizarAntiguas INTEGER, soloRunning INTEGER, sincronizarPrivadas INTEGER DEFAULT 1,fechaSincronizarAntiguas TEXT, sincronizarDatosGps INTEGER DEFAULT 0, fechaSincronizarAntiguasLong INTEGER DEFAULT 0, recienAnadida INTEGER DEFAULT 1, accessToken TEXT, refreshToken TEXT )";
    /**
     * Start dates are held twice, as text and as the matching ...Long millisecond columns, which
     * upgrade step 58 fills for older rows. In this column order, index 5 is fechaInicio and index
     * 15 is fechaPrimerTrackpoint, the positions step 58 reads.
     */
    private static final String sqlCreateActividades = "CREATE TABLE Actividades (id INTEGER PRIMARY KEY AUTOINCREMENT, idCuenta INTEGER, tracker TEXT, idTracker TEXT, deporte INTEGER, fechaInicio TEXT, fechaFin TEXT, timeZone TEXT, sincronizada INTEGER, sinMapa INTEGER, calorias INTEGER, titulo TEXT, descripcion TEXT, fechaId TEXT, privada INTEGER, fechaPrimerTrackpoint TEXT, marcaGps INTEGER DEFAULT 0, fechaInicioLong INTEGER DEFAULT 0,fechaPrimerTrackpointLong INTEGER DEFAULT 0,FOREIGN KEY(idCuenta) REFERENCES Cuentas(id) ON UPDATE CASCADE ON DELETE CASCADE)";
    /**
     * The composite key stops the same pair of activities from being stored twice. Deleting either
     * activity removes the link only while foreign keys are on.
     */
    private static final String sqlCreateActividadesSincronizadas = "CREATE TABLE ActividadesSincronizadas (idActividadOriginal INTEGER, idActividadSincronizada INTEGER, PRIMARY KEY (idActividadOriginal, idActividadSincronizada), FOREIGN KEY(idActividadOriginal) REFERENCES Actividades(id) ON UPDATE CASCADE ON DELETE CASCADE, FOREIGN KEY(idActividadSincronizada) REFERENCES Actividades(id) ON UPDATE CASCADE ON DELETE CASCADE)";
    /**
     * idCuenta is the whole key, so an account appears here at most once.
     */
    private static final String sqlCreateErroresCuentas = "CREATE TABLE ErroresCuentas (idCuenta INTEGER PRIMARY KEY, FOREIGN KEY(idCuenta) REFERENCES Cuentas(id) ON UPDATE CASCADE ON DELETE CASCADE)";
    /**
     * Holds one intentosFallidos counter for each pair of activity and account.
     */
    private static final String sqlCreateErroresSincronizacion = "CREATE TABLE ErroresSincronizacion (idActividadOriginal INTEGER, idCuenta INTEGER, intentosFallidos INTEGER, PRIMARY KEY (idActividadOriginal, idCuenta), FOREIGN KEY(idActividadOriginal) REFERENCES Actividades(id) ON UPDATE CASCADE ON DELETE CASCADE, FOREIGN KEY(idCuenta) REFERENCES Cuentas(id) ON UPDATE CASCADE ON DELETE CASCADE)";
    /**
     * Holds one row per ordered pair of accounts, so origin 1 to destination 2 and origin 2 to
     * destination 1 are separate rows. onUpgrade also reuses this statement to rebuild the table
     * in step 42.
     */
    private static final String sqlCreateDireccionesSincronizacion = "CREATE TABLE DireccionesSincronizacion (idCuentaOrigen INTEGER, idCuentaDestino INTEGER, sincronizadas INTEGER DEFAULT 1, PRIMARY KEY (idCuentaOrigen, idCuentaDestino), FOREIGN KEY(idCuentaOrigen) REFERENCES Cuentas(id) ON UPDATE CASCADE ON DELETE CASCADE, FOREIGN KEY(idCuentaDestino) REFERENCES Cuentas(id) ON UPDATE CASCADE ON DELETE CASCADE)";

    /**
     * The helper compares version with the version stored in the file. A lower stored version
     * triggers onUpgrade, which receives the stored value as versionAnterior.
     */
    public BDSQLiteHelper(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);

        this.contexto = contexto;
    }

    /**
     * Runs only when the file has no schema yet and builds the full current schema directly, so
     * none of the onUpgrade steps run for a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //Se eliminan las tablas si ya existen
        db.execSQL("DROP TABLE IF EXISTS Cuentas");
        db.execSQL("DROP TABLE IF EXISTS Actividades");
        db.execSQL("DROP TABLE IF EXISTS ActividadesSincronizadas");
        db.execSQL("DROP TABLE IF EXISTS ErroresSincronizacion");
        db.execSQL("DROP TABLE IF EXISTS ErroresCuentas");
        db.execSQL("DROP TABLE IF EXISTS DireccionesSincronizacion");

        //Sentencia SQL para la creación de la tabla
        db.execSQL(sqlCreateCuentas);

        //Sentencia SQL para la creación de la tabla
        db.execSQL(sqlCreateActividades);

        //Sentencia SQL para la creación de la tabla
        db.execSQL(sqlCreateActividadesSincronizadas);

        //Sentencia SQL para la creación de la tabla
        db.execSQL(sqlCreateErroresSincronizacion);

        //Sentencia SQL para la creación de la tabla
        db.execSQL(sqlCreateErroresCuentas);

        //Sentencia SQL para la creación de la tabla
        db.execSQL(sqlCreateDireccionesSincronizacion);
    }

    /**
     * Each block is a separate if, not else-if. An upgrade from version 50 therefore runs the
     * steps for 54, 56, 58, 59, 61 to 68 and skips every step up to 49. SQLiteOpenHelper runs this
     * method inside a transaction, so a thrown exception rolls back the table changes and leaves
     * the stored version unchanged. The SharedPreferences writes made by later steps are outside
     * that transaction.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {

        if (versionAnterior < 39) {
            db.execSQL("ALTER TABLE Actividades ADD COLUMN titulo TEXT");
            db.execSQL("ALTER TABLE Actividades ADD COLUMN descripcion TEXT");
        }

        if (versionAnterior < 40) {
            db.execSQL("ALTER TABLE Actividades ADD COLUMN fechaId TEXT");
        }

        if (versionAnterior < 41) {
            db.execSQL("ALTER TABLE Actividades ADD COLUMN privada INTEGER DEFAULT 0");
        }

        // Rebuilds the directions table empty; step 43 fills it when it runs in the same upgrade.
        if (versionAnterior < 42) {
            db.execSQL("DROP TABLE IF EXISTS DireccionesSincronizacion");
            db.execSQL(sqlCreateDireccionesSincronizacion);
            db.execSQL("ALTER TABLE Cuentas ADD COLUMN sincronizarPrivadas INTEGER DEFAULT 1");
        }

        if (versionAnterior < 43) {
            // Column 0 of Cuentas is id, so this collects every account id.
            Cursor cursor = db.rawQuery("SELECT * FROM Cuentas", null);

            List<Integer> listaIdsCuentas = new ArrayList<>();

            if (cursor.moveToFirst()) {

                do {
                    listaIdsCuentas.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }

            // Inserts every ordered pair of distinct accounts with sincronizadas 1. For example,
            // ids 1, 2 and 3 give 3 × 2 = 6 rows, from 1→2 through 3→2. With zero or one account,
            // nothing is inserted.
            for (int i = 0; i < listaIdsCuentas.size(); i++) {
                for (int j = 0; j < listaIdsCuentas.size(); j++) {
                    if (i != j) {
                        db.execSQL("INSERT INTO DireccionesSincronizacion " +
                                        "(idCuentaOrigen, idCuentaDestino, sincronizadas) " +
                                        "VALUES (?, ?, ?) ",
                                new Object[]{listaIdsCuentas.get(i), listaIdsCuentas.get(j), 1});
                    }
                }
            }

            cursor.close();
        }

        if (versionAnterior < 44) {
            db.execSQL("ALTER TABLE Cuentas ADD COLUMN fechaSincronizarAntiguas TEXT");

            String fechaAlta = "2014-06-15 00:00:00.000";

            // Only accounts whose sincronizarAntiguas is 0 get the fixed start date; the others
            // keep a null fechaSincronizarAntiguas.
            db.execSQL("UPDATE Cuentas SET fechaSincronizarAntiguas = '" + fechaAlta + "' WHERE sincronizarAntiguas = 0");
        }

        if (versionAnterior < 46) {
            db.execSQL("ALTER TABLE Actividades ADD COLUMN fechaPrimerTrackpoint TEXT");
        }

        if (versionAnterior < 47) {
            // A "duplicate column" error is swallowed so the step still passes when the column
            // already exists. Any other SQLite error is rethrown and aborts the upgrade.
            try {
                db.execSQL("ALTER TABLE Cuentas ADD COLUMN sincronizarDatosGps INTEGER DEFAULT 0");
            } catch (SQLiteException e) {
                if (!e.getMessage().contains("duplicate column")) {
                    throw e;
                }
            }
        }

        if (versionAnterior < 48) {
            // Forces sincronizarPrivadas to 1 on every existing account, whatever step 42 left
            // there.
            db.execSQL("UPDATE Cuentas SET sincronizarPrivadas = '1'");
        }

        if (versionAnterior < 49) {
            try {
                db.execSQL("ALTER TABLE Actividades ADD COLUMN marcaGps INTEGER DEFAULT 0");
            } catch (SQLiteException e) {
                if (!e.getMessage().contains("duplicate column")) {
                    throw e;
                }
            }
            // Marks activities that are unsynchronized and have no map. SQLite's INTEGER affinity
            // lets the quoted '0' and '1' compare as numbers.
            db.execSQL("UPDATE Actividades SET marcaGps = '1' WHERE sincronizada = '0' AND sinMapa = '1'");
        }

        if (versionAnterior < 54) {
            // Removes the links and the error rows for the activities that step 49 marked.
            db.execSQL("DELETE FROM ActividadesSincronizadas WHERE idActividadOriginal IN (SELECT id FROM Actividades WHERE marcaGps = '1')");
            db.execSQL("DELETE FROM ErroresSincronizacion WHERE idActividadOriginal IN (SELECT id FROM Actividades WHERE marcaGps = '1')");
        }

        if (versionAnterior < 56) {
            // Clears the whole table before refilling it, so an upgrade that has already run step
            // 43 does not hit the composite primary key with duplicate pairs. The refill follows
            // the same all-ordered-pairs rule as step 43.
            db.execSQL("DELETE FROM DireccionesSincronizacion");

            Cursor cursor = db.rawQuery("SELECT * FROM Cuentas", null);

            List<Integer> listaIdsCuentas = new ArrayList<>();

            if (cursor.moveToFirst()) {

                do {
                    listaIdsCuentas.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }

            for (int i = 0; i < listaIdsCuentas.size(); i++) {
                for (int j = 0; j < listaIdsCuentas.size(); j++) {
                    if (i != j) {
                        db.execSQL("INSERT INTO DireccionesSincronizacion " +
                                        "(idCuentaOrigen, idCuentaDestino, sincronizadas) " +
                                        "VALUES (?, ?, ?) ",
                                new Object[]{listaIdsCuentas.get(i), listaIdsCuentas.get(j), 1});
                    }
                }
            }

            cursor.close();
        }

        if (versionAnterior < 58) {
            db.execSQL("ALTER TABLE Actividades ADD COLUMN fechaInicioLong INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Actividades ADD COLUMN fechaPrimerTrackpointLong INTEGER DEFAULT 0");

            // Columns are read by position, so this relies on index 5 and index 15 matching the
            // text date columns in the table's current order.
            Cursor cursor = db.rawQuery("SELECT * FROM Actividades", null);

            if (cursor.moveToFirst()) {

                do {
                    int idActividad = cursor.getInt(0);
                    String fechaInicio = cursor.getString(5);
                    String fechaPrimerTrackpoint = cursor.getString(15);

                    // Both dates share one try block: if fechaInicio fails to parse, that row's
                    // fechaPrimerTrackpoint is also skipped. Skipped values stay at the column
                    // default of 0, and the loop moves on to the next row.
                    try {
                        if (fechaInicio != null) {
                            Calendar cal = Calendar.getInstance();
                            Date fecha = BDSQL.FORMATO_FECHA.parse(fechaInicio);
                            cal.setTime(fecha);

                            // The value stored is the parsed Date's epoch milliseconds, as given
                            // by Calendar.getTimeInMillis.
                            db.execSQL("UPDATE Actividades SET fechaInicioLong = ? WHERE id = ?", new Object[]{cal.getTimeInMillis(), idActividad});
                        }

                        if (fechaPrimerTrackpoint != null) {
                            Calendar cal = Calendar.getInstance();
                            Date fecha = BDSQL.FORMATO_FECHA.parse(fechaPrimerTrackpoint);
                            cal.setTime(fecha);

                            db.execSQL("UPDATE Actividades SET fechaPrimerTrackpointLong = ? WHERE id = ?", new Object[]{cal.getTimeInMillis(), idActividad});
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        if (versionAnterior < 59) {
            db.execSQL("ALTER TABLE Cuentas ADD COLUMN fechaSincronizarAntiguasLong INTEGER DEFAULT 0");

            Cursor cursor = db.rawQuery("SELECT * FROM Cuentas", null);

            if (cursor.moveToFirst()) {

                do {
                    int idCuenta = cursor.getInt(0);
                    // A null date is left alone, so that account's fechaSincronizarAntiguasLong
                    // stays 0. A parse failure is printed and the account is likewise skipped.
                    String fechaSincronizarAntiguas = cursor.getString(8);

                    if (fechaSincronizarAntiguas != null) {
                        try {
                            Calendar cal = Calendar.getInstance();
                            Date fecha = BDSQL.FORMATO_FECHA.parse(fechaSincronizarAntiguas);
                            cal.setTime(fecha);
                            db.execSQL("UPDATE Cuentas SET fechaSincronizarAntiguasLong = ? WHERE id = ?", new Object[]{cal.getTimeInMillis(), idCuenta});
                        }  catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        if (versionAnterior < 61) {
            // Copies three old default-preference values into Preferencias. Missing keys fall back
            // to true, "8" and false. A stored "tiempo" that is not numeric throws
            // NumberFormatException and aborts the upgrade.
            SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(contexto);
            boolean sincronizacionAutomaticaAntigua = preferencias.getBoolean("sincronizacionAutomatica", true);
            int tiempoAutomaticoAntiguo = Integer.parseInt(preferencias.getString("tiempo", "8"));
            boolean sincronizacionAutomaticaRedMovilAntigua = preferencias.getBoolean("sincronizarRedMovil", false);

            Preferencias p = new Preferencias(contexto);
            p.setSincronizacionAutomatica(sincronizacionAutomaticaAntigua);
            p.setSincronizacionAutomaticaIntervalo(tiempoAutomaticoAntiguo);
            p.setSincronizacionAutomaticaRedMovil(sincronizacionAutomaticaRedMovilAntigua);
        }

        if (versionAnterior < 62) {
            // This step acts only when at least one account has the tracker name given by
            // PropiedadesTracker.DIRECTORIO. Activities are deleted explicitly because onOpen,
            // which turns on foreign keys, runs only after onUpgrade, so no cascade fires here.
            Cursor cursor = db.rawQuery("SELECT * FROM Cuentas WHERE tracker = ?", new String[]{PropiedadesTracker.DIRECTORIO.getNombreClase()});

            if (cursor.moveToFirst()) {
                db.execSQL("DELETE FROM Actividades WHERE tracker = ?", new Object[]{PropiedadesTracker.DIRECTORIO.getNombreClase()});
                db.execSQL("DELETE FROM Cuentas WHERE tracker = ?", new Object[]{PropiedadesTracker.DIRECTORIO.getNombreClase()});

                SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(contexto);
                SharedPreferences.Editor editor = preferencias.edit();
                // The flag is written only when matching accounts were deleted; apply() saves it
                // asynchronously.
                editor.putBoolean("directorioEliminado", true);
                editor.apply();
            }

            cursor.close();
        }

        if (versionAnterior < 63) {

            Preferencias p = new Preferencias(contexto);
            // Turns on date-based sync for everyone, starting today at 00:00:00.000 local time.
            p.setSincronizacionPorFecha(true);

            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            p.setFechaComienzoSincronizacion(c);

            Cursor cursor = db.rawQuery("SELECT * FROM Cuentas", null);

            // The preference flag is set only when at least one account exists, so a database with
            // no accounts gets the start date but no flag.
            if (cursor.moveToFirst()) {
                SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(contexto);
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putBoolean("generadaFechaComienzoSincronizacion", true);
                editor.apply();
            }

            cursor.close();
        }

        if (versionAnterior < 64) {
            // Only records a flag when an account of that tracker exists; no rows are changed.
            Cursor cursor = db.rawQuery("SELECT * FROM Cuentas WHERE tracker = ?", new String[]{PropiedadesTracker.DECATHLON_COACH.getNombreClase()});

            if (cursor.moveToFirst()) {
                SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(contexto);
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putBoolean("decathlonActualizado", true);
                editor.apply();
            }

            cursor.close();
        }

        if (versionAnterior < 65) {
            try {
                // Existing accounts get recienAnadida 0 here, while accounts created through
                // sqlCreateCuentas default to 1. A SQLiteException with a null message is
                // swallowed by this check.
                db.execSQL("ALTER TABLE Cuentas ADD COLUMN recienAnadida INTEGER DEFAULT 0");
            } catch (SQLiteException e) {
                if (e.getMessage() != null && !e.getMessage().contains("duplicate column")) {
                    throw e;
                }
            }
        }

        if (versionAnterior < 66) {
            try {
                // If accessToken already exists, the duplicate-column error on the first statement
                // is swallowed and the second statement is not run.
                db.execSQL("ALTER TABLE Cuentas ADD COLUMN accessToken TEXT");
                db.execSQL("ALTER TABLE Cuentas ADD COLUMN refreshToken TEXT");
            } catch (SQLiteException e) {
                if (e.getMessage() != null && !e.getMessage().contains("duplicate column")) {
                    throw e;
                }
            }
        }

        if (versionAnterior < 67) {
            // Sets a preference flag when an account of this tracker exists and leaves the tables
            // unchanged.
            Cursor cursor = db.rawQuery("SELECT * FROM Cuentas WHERE tracker = ?", new String[]{PropiedadesTracker.MAPMYFITNESS.getNombreClase()});

            if (cursor.moveToFirst()) {
                SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(contexto);
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putBoolean("mapmyfitnessActualizado", true);
                editor.apply();
            }

            cursor.close();
        }

        if (versionAnterior < 68) {
            // This tracker name is a plain string instead of a PropiedadesTracker value. Its
            // activities and accounts are deleted explicitly, as in step 62, because foreign keys
            // are still off during onUpgrade.
            final String ENDOMONDO = "Endomondo";
            Cursor cursor = db.rawQuery("SELECT * FROM Cuentas WHERE tracker = ?", new String[]{ENDOMONDO});

            if (cursor.moveToFirst()) {
                db.execSQL("DELETE FROM Actividades WHERE tracker = ?", new Object[]{ENDOMONDO});
                db.execSQL("DELETE FROM Cuentas WHERE tracker = ?", new Object[]{ENDOMONDO});
            }

            cursor.close();
        }
    }

    /**
     * Runs on every open, after any onCreate or onUpgrade.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {

        super.onOpen(db);

        // SQLite keeps foreign keys off per connection by default, so this has to run on each open
        // for the CASCADE rules to work. Only writable connections enable it.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }

    }
}
