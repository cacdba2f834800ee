package com.valtaria.trackers.commons;

/**
 * Resultado de Tracker.autorizar; puede llegar fuera del hilo principal.
 */
public interface AutorizacionTrackerCallback {

    void exitoAutorizacion(String nombreTracker);

    void errorAutorizacion(String mensaje);
}
