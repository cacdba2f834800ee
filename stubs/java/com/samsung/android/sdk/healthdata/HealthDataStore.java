package com.samsung.android.sdk.healthdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Samsung Health on the phone (a device app, not on this host): the phone's exercises
 * and weights, which the app may read and write once the user allows it. One store per process, as
 * the phone has one health record.
 */
public class HealthDataStore {

    private static HealthDataStore instancia;

    /**
     * The phone's records, there whether or not the app may use them.
     */
    public final List<Exercise> exercises = new ArrayList<>();
    public final List<Weight> weights = new ArrayList<>();
    private final String userName = "usuario";
    private boolean permiso;

    public interface PermissionListener {
        void onResult(boolean concedido);
    }

    public static synchronized HealthDataStore getInstance(Context context) {
        if (instancia == null)
            instancia = new HealthDataStore();
        return instancia;
    }

    public boolean hasPermission() {
        return permiso;
    }

    /**
     * Samsung Health asks the user, over the activity, to let the app read and write its data.
     */
    public void requestPermission(Activity activity, PermissionListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Samsung Health")
                .setMessage("¿Permitir a la aplicación leer y escribir ejercicios y peso?")
                .setPositiveButton("Permitir", (dialog, which) -> {
                    permiso = true;
                    listener.onResult(true);
                })
                .setNegativeButton("Denegar", (dialog, which) -> listener.onResult(false))
                .show();
    }

    public String getUserName() {
        return userName;
    }

    public synchronized List<Exercise> readExercises() {
        comprobarPermiso();
        return new ArrayList<>(exercises);
    }

    public synchronized void insertExercise(Exercise exercise) {
        comprobarPermiso();
        exercises.add(exercise);
    }

    public synchronized List<Weight> readWeights() {
        comprobarPermiso();
        return new ArrayList<>(weights);
    }

    public synchronized void insertWeight(Weight weight) {
        comprobarPermiso();
        weights.add(weight);
    }

    private void comprobarPermiso() {
        if (!permiso)
            throw new SecurityException("Samsung Health: permission not granted");
    }
}
