/*
 * The first test writes two accounts, an activity, a pair of sync directions, a sync record, a
 * repeated error and a log message. It reloads everything with actualizarDatos, reads each value
 * back, then deletes one account and checks what goes with it. The second test builds a database
 * at schema version 67 through BDSQLiteHelper and inserts rows. It then reopens the database at
 * BDSQL.VERSION so the helper's upgrade runs, and queries the tables directly. cuenta builds an
 * unsaved Tracker, with id -1, holding an encrypted password.
 */
package com.valtaria.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.utils.CifradoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Every kind of row that BDSingleton writes is read back after actualizarDatos().
 */
@RunWith(RobolectricTestRunner.class)
public class BDSingletonTest {

    private Context contexto;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
    }

    private Tracker cuenta(String servicio, String usuario) {
        Tracker cuenta = Tracker.build(servicio, contexto, -1, 1);
        cuenta.setUsuario(usuario);
        // The password is stored encrypted; getPasswordDescifrado must give "clave" back after the
        // reload.
        cuenta.setPasswordCifrado(CifradoUtils.cifrar("clave"));
        return cuenta;
    }

    @Test
    public void cadaFilaSeLeeDeVuelta() {
        BDSingleton bd = BDSingleton.getInstance();
        Tracker fitbit = cuenta("Fitbit", "luis@correo.es");
        Calendar inicio = Calendar.getInstance();
        inicio.setTimeInMillis(Datos.haceHoras(5));
        Actividad actividad = new Actividad(-1, fitbit, "5001", 2, inicio, "Europe/Madrid", false, true, "tcx", "Salida", "Larga");
        actividad.setDuracion(3600);
        actividad.setCalorias(700);
        actividad.setPrivada(true);
        ArrayList<Actividad> actividades = new ArrayList<>();
        actividades.add(actividad);
        // The activity is attached before insertarCuenta, so it is written with the account and
        // read back as leida.getActividades().get(0).
        fitbit.setActividades(actividades);
        bd.insertarCuenta(fitbit);
        Tracker runtastic = cuenta("Runtastic", "ana@correo.es");
        bd.insertarCuenta(runtastic);
        fitbit.setRecienAnadida(false);
        fitbit.setSincronizarDatosGps(1);
        // The flags changed after insertion reach the database only through modificarCuenta.
        bd.modificarCuenta(fitbit);
        actividad.setSincronizada(true);
        bd.modificarActividad(actividad);
        bd.insertarDireccionSincronizacion(fitbit, runtastic, true);
        // One pair is inserted as TRUE in one direction and modified to FALSE in the other; the
        // two reads below look at the same pair through obtenerDireccionSincronizacionEnviar and
        // obtenerDirecciones.
        bd.modificarDireccionSincronizacion(runtastic, fitbit, false);
        bd.sincronizarActividad(actividad, actividad);
        bd.insertarError(actividad, runtastic);
        // The second insert of the same activity and account leaves one error row, and
        // incrementarIntentosFallidos takes its count from 0 to 1, as the reads below expect.
        bd.insertarError(actividad, runtastic);
        bd.incrementarIntentosFallidos(actividad, runtastic);
        bd.insertarMensaje(new MensajeLog(-1, "Hola", Calendar.getInstance(), 0));

        bd.actualizarDatos();
        Tracker leida = bd.obtenerCuentaPorId(fitbit.getId());
        assertEquals("luis@correo.es", leida.getUsuario());
        assertEquals("clave", leida.getPasswordDescifrado());
        assertFalse(leida.isRecienAnadida());
        assertEquals(1, leida.getSincronizarDatosGps());
        Actividad leidaActividad = leida.getActividades().get(0);
        assertEquals("5001", leidaActividad.getIdTracker());
        // The start time must come back to the exact millisecond.
        assertEquals(inicio.getTimeInMillis(), leidaActividad.getFechaInicio().getTimeInMillis());
        assertEquals(3600, leidaActividad.getDuracion());
        assertEquals(700, leidaActividad.getCalorias());
        assertEquals("Salida", leidaActividad.getTitulo());
        assertTrue(leidaActividad.isPrivada() && leidaActividad.isSinMapa() && leidaActividad.isSincronizada());
        assertEquals(1, bd.obtenerActividadesSincronizadas().size());
        assertEquals(1, leida.getErrores().size());
        assertEquals(1, leida.getErrores().get(0).getIntentosFallidos());
        assertEquals(runtastic.getId(), leida.getErrores().get(0).getIdCuenta());
        Pair<Integer, Integer> error = bd.obtenerErrores().get(actividad.getId()).get(0);
        assertEquals(runtastic.getId(), (int) error.first);
        assertEquals(Boolean.TRUE, bd.obtenerDireccionSincronizacionEnviar(fitbit).get(runtastic.getId()));
        assertEquals(Boolean.FALSE, bd.obtenerDirecciones().get(fitbit.getId()).get(runtastic.getId()));
        assertEquals("Hola", bd.obtenerMensajes().get(0).getMensaje());

        // Deleting the account takes its activities, links and errors with it
        bd.eliminarCuenta(leida);
        bd.actualizarDatos();
        assertEquals(1, bd.obtenerCuentas().size());
        assertEquals(0, bd.obtenerErrores().size());
        assertTrue(bd.obtenerActividadesSincronizadas().isEmpty());
    }

    /**
     * The last upgrade step deletes the Endomondo accounts, which it looks for.
     */
    @Test
    public void laActualizacionBorraLasCuentasDeEndomondo() {
        // Version 67 creates the old schema, so the upgrade steps after it run on the reopen
        // below.
        BDSQLiteHelper helper = new BDSQLiteHelper(contexto, "Antigua", null, 67);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO Cuentas (email, tracker) VALUES ('e@correo.es', 'Endomondo'), ('a@correo.es', 'Runtastic')");
        db.execSQL("INSERT INTO Actividades (idCuenta, tracker, idTracker) VALUES (1, 'Endomondo', 'x')");
        db.close();
        // Opening at BDSQL.VERSION upgrades the database; the Endomondo account goes, and so does
        // its activity, so both queries see only what is left.
        db = new BDSQLiteHelper(contexto, "Antigua", null, BDSQL.VERSION).getWritableDatabase();
        try (android.database.Cursor cuentas = db.rawQuery("SELECT tracker FROM Cuentas", null)) {
            assertEquals(1, cuentas.getCount());
            cuentas.moveToFirst();
            assertEquals("Runtastic", cuentas.getString(0));
        }
        try (android.database.Cursor actividades = db.rawQuery("SELECT * FROM Actividades", null)) {
            assertEquals(0, actividades.getCount());
        }
        db.close();
    }
}
