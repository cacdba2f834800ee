package com.valtaria;

import android.net.Uri;
import android.os.Environment;

import com.valtaria.servidores.Entreno;
import com.valtaria.trackers.conversores.GeneradorTcx;

import java.io.File;
import java.util.Calendar;

/**
 * Test data: activities with a track, as a server holds them or as a TCX file in a folder.
 */
public final class Datos {

    public static final long HORA = 3600_000L;
    private static final long AHORA = System.currentTimeMillis() / 1000 * 1000;

    private Datos() {
    }

    /**
     * Whole seconds, the same instant for the whole run; tests set the sync start date before it.
     */
    public static long haceHoras(int horas) {
        return AHORA - horas * HORA;
    }

    /**
     * A run of n points, 10 s and 30 m apart, with heart rate.
     */
    public static Entreno entreno(String id, String deporte, long inicio, int n) {
        Entreno entreno = new Entreno(id, deporte, inicio, (n - 1) * 10L, (n - 1) * 30.0, 300);
        for (int i = 0; i < n; i++)
            entreno.puntos.add(new Entreno.Punto(inicio + i * 10_000L, 40.4 + i * 0.0003, -3.7, 650.0 + i, i * 30.0, 140.0 + i));
        entreno.pulsoMedio = 145;
        entreno.pulsoMax = 150;
        return entreno;
    }

    /**
     * A folder of the shared storage and its tree URI, as the system's folder picker gives it.
     */
    public static Uri carpeta(String nombre) {
        new File(Environment.getExternalStorageDirectory(), nombre).mkdirs();
        return Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A" + Uri.encode(nombre));
    }

    public static File archivo(String carpeta, String nombre) {
        return new File(new File(Environment.getExternalStorageDirectory(), carpeta), nombre);
    }

    /**
     * A TCX file with the totals of an activity and no track.
     */
    public static File tcxSinRuta(String carpeta, String nombre, long inicio) throws Exception {
        GeneradorTcx generador = new GeneradorTcx();
        generador.startTime = Calendar.getInstance();
        generador.startTime.setTimeInMillis(inicio);
        generador.duration = 1800.0;
        generador.distance = 5000.0;
        File archivo = archivo(carpeta, nombre);
        archivo.getParentFile().mkdirs();
        generador.generateTcx(archivo);
        return archivo;
    }

    /**
     * A TCX file of a run of n points in the folder.
     */
    public static File tcx(String carpeta, String nombre, long inicio, int n) throws Exception {
        GeneradorTcx generador = new GeneradorTcx();
        generador.startTime = Calendar.getInstance();
        generador.startTime.setTimeInMillis(inicio);
        generador.tiemposLatitudes = generador.tiemposLongitudes = generador.tiemposHeartRates = new double[n];
        generador.latitudes = new double[n];
        generador.longitudes = new double[n];
        generador.heartRates = new double[n];
        for (int i = 0; i < n; i++) {
            generador.tiemposLatitudes[i] = inicio + i * 10_000L;
            generador.latitudes[i] = 43.3 + i * 0.0003;
            generador.longitudes[i] = -8.4;
            generador.heartRates[i] = 130 + i;
        }
        generador.calories = 250.0;
        File archivo = archivo(carpeta, nombre);
        archivo.getParentFile().mkdirs();
        generador.generateTcx(archivo);
        return archivo;
    }
}
