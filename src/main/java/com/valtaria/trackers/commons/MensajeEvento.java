package com.valtaria.trackers.commons;

/**
 * Evento de EventBus que avisa a las pantallas de que la sincronización ha escrito algo.
 */
public class MensajeEvento {
}
