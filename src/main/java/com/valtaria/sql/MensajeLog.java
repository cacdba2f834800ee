package com.valtaria.sql;

import android.content.Context;

import com.valtaria.utils.IUUtils;

import java.util.Calendar;

/**
 * One message of the sync log. Types: 0 information, 1 error, 2 blank separator, 3 stack trace
 * (stored, never listed).
 */
public class MensajeLog implements Comparable<MensajeLog> {

    private int id;
    private final String mensaje;
    private final Calendar fecha;
    private final int tipoMensaje;

    public MensajeLog(int id, String mensaje, Calendar fecha, int tipoMensaje) {
        this.id = id;
        this.mensaje = mensaje;
        this.fecha = fecha;
        this.tipoMensaje = tipoMensaje;
    }

    /**
     * Formats the string with its arguments, an account shown as "name (user)" and an activity as
     * its date, as the sync log writes them.
     */
    public static MensajeLog build(Context contexto, int tipoMensaje, int idString, Object... args) {
        String mensaje = contexto.getString(idString, IUUtils.convertirArgumentos(contexto, args));
        return new MensajeLog(-1, mensaje, Calendar.getInstance(), tipoMensaje);
    }

    /**
     * Newest first: a larger id was written later.
     */
    @Override
    public int compareTo(MensajeLog otro) {
        return Integer.compare(otro.id, id);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMensaje() {
        return mensaje;
    }

    public Calendar getFecha() {
        return fecha;
    }

    public int getTipoMensaje() {
        return tipoMensaje;
    }
}
