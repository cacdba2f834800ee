/*
 * Lists an account's sync errors, reading the count and the items straight from the account's own
 * error list rather than from the adapter's backing list, and finds the target account of each
 * error through BDSingleton.
 */
package com.valtaria.iu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtaria.R;
import com.valtaria.sql.BDSingleton;
import com.valtaria.trackers.commons.ErrorSincronizacion;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.utils.IUUtils;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * One row per pending error of the account: the activity's date and sport, the account it still
 * has to reach and the failed attempts. The rows are read from the account each time, because a
 * reload gives it a new list.
 */
public class AdaptadorErrores extends AdaptadorSeleccionable<ErrorSincronizacion> {

    private final int layout;
    private final Tracker cuenta;

    public AdaptadorErrores(Context contexto, int layout, Tracker cuenta) {
        // The empty list only satisfies ArrayAdapter; getCount and getItem below never read it, so
        // the rows follow whatever list cuenta.getErrores() returns at bind time.
        super(contexto, layout, new ArrayList<>());
        this.layout = layout;
        this.cuenta = cuenta;
    }

    @Override
    public int getCount() {
        return cuenta.getErrores().size();
    }

    @Override
    public ErrorSincronizacion getItem(int position) {
        return cuenta.getErrores().get(position);
    }

    @Override
    public void remove(ErrorSincronizacion error) {
        // Removes the error from the account's list, which is what getCount reads, then redraws;
        // nothing here deletes it from the database.
        cuenta.getErrores().remove(error);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View fila, ViewGroup parent) {
        if (fila == null)
            fila = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ErrorSincronizacion error = getItem(position);
        String fecha = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(error.getActividad().getFechaInicio().getTime());
        ((TextView) fila.findViewById(R.id.actividad)).setText(fecha + " · " + IUUtils.getNombreDeporte(getContext(), error.getActividad().getDeporte()));
        // The target account may no longer exist; then the destination text is left empty instead
        // of failing.
        Tracker destino = BDSingleton.getInstance().obtenerCuentaPorId(error.getIdCuenta());
        ((TextView) fila.findViewById(R.id.destino)).setText(destino == null ? "" : IUUtils.getNombreCuenta(getContext(), destino));
        ((TextView) fila.findViewById(R.id.intentos)).setText(getContext().getString(R.string.intentos_fallidos, error.getIntentosFallidos()));
        marcarSeleccion(fila, position);
        return fila;
    }
}
