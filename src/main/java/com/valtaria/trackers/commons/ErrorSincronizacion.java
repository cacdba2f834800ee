package com.valtaria.trackers.commons;

/**
 * Una fila de ErroresSincronizacion: una actividad de la cuenta que aún tiene que llegar a la cuenta
 * idCuenta, tras intentosFallidos intentos.
 */
public class ErrorSincronizacion {

    private final Actividad actividad;
    private final int idCuenta;
    private final int intentosFallidos;

    public ErrorSincronizacion(Actividad actividad, int idCuenta, int intentosFallidos) {
        this.actividad = actividad;
        this.idCuenta = idCuenta;
        this.intentosFallidos = intentosFallidos;
    }

    public Actividad getActividad() {
        return actividad;
    }

    public int getIdCuenta() {
        return idCuenta;
    }

    public int getIntentosFallidos() {
        return intentosFallidos;
    }
}
