/*
 * Tests the Samsung Health tracker under Robolectric against a HealthDataStore that holds two
 * exercises, started 30 and 20 hours ago. setUp passes null for the store's "instancia" to
 * Entorno.poner before calling getInstance, then adds the exercises and asks for a sync window of
 * 3 days, which covers both. One test answers the permission dialog with yes, then syncs from a
 * folder into the store. The other answers no twice and checks that nothing was synced or granted.
 */
package com.valtaria.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import com.samsung.android.sdk.healthdata.Exercise;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.valtaria.Acciones;
import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.servidores.Entreno;
import com.valtaria.sql.BDSingleton;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SamsungTest {

    private Context contexto;
    private HealthDataStore telefono;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
        Entorno.instaladaDesdeTienda(contexto);
        Entorno.poner(HealthDataStore.class, "instancia", null);
        telefono = HealthDataStore.getInstance(contexto);
        telefono.exercises.add(ejercicio("e1", Datos.haceHoras(30)));
        telefono.exercises.add(ejercicio("e2", Datos.haceHoras(20)));
        Acciones.sincronizarDesdeHaceDias(contexto, 3);
    }

    /**
     * Builds an Exercise of type 1002 from a Datos.entreno, copying its totals and, for each of
     * its n route points, the time, latitude and longitude into three parallel arrays of length n.
     */
    private static Exercise ejercicio(String uuid, long inicio) {
        Entreno entreno = Datos.entreno(uuid, "1002", inicio, 20);
        Exercise exercise = new Exercise();
        exercise.uuid = uuid;
        exercise.exerciseType = 1002;
        exercise.startTime = inicio;
        // Scaled by 1000: a duracion of 1200 gives 1200000.
        exercise.duration = entreno.duracion * 1000;
        exercise.distance = entreno.distancia;
        exercise.calorie = entreno.calorias;
        int n = entreno.puntos.size();
        exercise.locationTimes = new double[n];
        exercise.latitudes = new double[n];
        exercise.longitudes = new double[n];
        for (int i = 0; i < n; i++) {
            exercise.locationTimes[i] = entreno.puntos.get(i).t;
            exercise.latitudes[i] = entreno.puntos.get(i).lat;
            exercise.longitudes[i] = entreno.puntos.get(i).lon;
        }
        return exercise;
    }

    /**
     * Presses the given button on the most recent alert dialog. It then calls
     * Entorno.ejecutarPendientes so that what the answer starts has run before the next assertion.
     */
    private void responderPermiso(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        Entorno.ejecutarPendientes();
    }

    @Test
    public void conElPermisoSeAnadeLaCuentaYSeSincronizaConUnaCarpeta() throws Exception {
        Acciones.anadirCuenta(PropiedadesTracker.SAMSUNG_HEALTH, null, null, null);
        // No account is stored while the dialog is still unanswered.
        assertTrue(BDSingleton.getInstance().obtenerCuentas().isEmpty());
        responderPermiso(AlertDialog.BUTTON_POSITIVE);
        Tracker samsung = Acciones.cuenta(0);
        assertEquals("usuario", samsung.getUsuario());
        // Both exercises added in setUp are listed.
        assertEquals(2, samsung.getActividades().size());

        Acciones.sincronizarConCarpeta("deporte", "Running");
        // The folder sync added one exercise to the store, which held two before it.
        assertEquals(3, telefono.exercises.size());
        assertEquals(15, telefono.exercises.get(2).latitudes.length);
        assertEquals(3, Datos.archivo("deporte", "").listFiles().length);
    }

    @Test
    public void sinElPermisoSincronizarAhoraSeDetiene() {
        Tracker samsung = Tracker.build("Samsung", contexto, -1, 1);
        samsung.setUsuario("usuario");
        BDSingleton.getInstance().insertarCuenta(samsung);
        // The screen asks for the permission once, and "sync now" asks again
        Acciones.abrirApp();
        responderPermiso(AlertDialog.BUTTON_NEGATIVE);
        Acciones.sincronizarAhora();
        responderPermiso(AlertDialog.BUTTON_NEGATIVE);
        // After two refusals, the log holds no line of a sync in progress.
        assertFalse(Acciones.registroContiene("Realizando la sincronización"));
        assertFalse(telefono.hasPermission());
    }
}
