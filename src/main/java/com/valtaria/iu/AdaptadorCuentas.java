/*
 * Renders each Tracker in the list as a row of service icon, service name and visible user, and
 * shades the row from the selection state kept by AdaptadorSeleccionable.
 */
package com.valtaria.iu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaria.R;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.utils.IUUtils;

import java.util.List;

/**
 * One row per account: the service's icon and name, and its user.
 */
public class AdaptadorCuentas extends AdaptadorSeleccionable<Tracker> {

    private final int layout;

    public AdaptadorCuentas(Context contexto, int layout, List<Tracker> cuentas) {
        super(contexto, layout, cuentas);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View fila, ViewGroup parent) {
        // A recycled row is reused as is; every field below is set again, so nothing from the
        // row's previous account is left.
        if (fila == null)
            fila = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        Tracker cuenta = getItem(position);
        ((ImageView) fila.findViewById(R.id.icono)).setImageResource(cuenta.getPropiedadesTracker().getIcono());
        ((TextView) fila.findViewById(R.id.nombre)).setText(cuenta.getNombreTracker());
        ((TextView) fila.findViewById(R.id.usuario)).setText(IUUtils.getUsuarioVisible(getContext(), cuenta));
        // Applied on every bind, so a reused row also loses the shading of the position it showed
        // before.
        marcarSeleccion(fila, position);
        return fila;
    }
}
