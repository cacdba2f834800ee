/*
 * Keeps a set of selected positions beside the ArrayAdapter's items; subclasses call
 * marcarSeleccion while binding so the shading follows the set.
 */
package com.valtaria.iu;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A list adapter whose rows can be selected for the contextual menu; selected rows are shaded.
 */
public abstract class AdaptadorSeleccionable<T> extends ArrayAdapter<T> {

    /**
     * Keyed by list position, not by item, and only true entries are stored, so size() is the
     * number of selected rows.
     */
    private SparseBooleanArray seleccionados = new SparseBooleanArray();

    AdaptadorSeleccionable(Context contexto, int layout, List<T> lista) {
        super(contexto, layout, lista);
    }

    public void toggleSelection(int position) {
        // A position with no entry reads as false, so the first toggle selects it.
        selectView(position, !seleccionados.get(position));
    }

    public void selectView(int position, boolean seleccionado) {
        if (seleccionado)
            seleccionados.put(position, true);
        else
            seleccionados.delete(position);
        notifyDataSetChanged();
    }

    public void removeSelection() {
        // Replaces the set instead of clearing it, so an array handed out earlier by
        // getSelectedIds keeps its old content.
        seleccionados = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return seleccionados.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return seleccionados;
    }

    void marcarSeleccion(View fila, int position) {
        fila.setBackgroundColor(seleccionados.get(position) ? Color.rgb(187, 222, 251) : Color.TRANSPARENT);
    }
}
