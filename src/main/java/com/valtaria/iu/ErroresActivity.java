/*
 * Shows one account's synchronization errors and lets the user delete them. The account id comes
 * from the "cuenta" intent extra, and the activity closes if no account is found. A long press
 * toggles an item's selection and starts a contextual action mode. While that mode is open, short
 * clicks toggle items too. The mode offers select-all and delete, and deletion removes errors from
 * both the adapter and the database. The subtitle and list refresh on resume and on every
 * MensajeEvento. EventBus delivers those events between onStart and onStop, and the menu shows a
 * spinner while a sync is running.
 */
package com.valtaria.iu;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.valtaria.R;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sync.SincronizacionBean;
import com.valtaria.trackers.commons.ErrorSincronizacion;
import com.valtaria.trackers.commons.MensajeEvento;
import com.valtaria.trackers.commons.Tracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ErroresActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private Tracker cuenta;
    private ListView listaViews;
    private Menu optionsMenu;
    /**
     * Non-null only while the contextual mode is open. onItemClick uses it to decide whether a
     * click selects an item.
     */
    private ActionMode mActionMode;
    private AdaptadorErrores adaptadorErrores;
    private BDSingleton bdSingleton;

    /**
     * Metodo inicial cuando se crea la actividad. Aqui se carga la cuenta y se
     * prepara la lista de errores.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_errores);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bdSingleton = BDSingleton.getInstance();
        // -1 when the extra is missing. The null check below covers any id that yields no account.
        int id = getIntent().getIntExtra("cuenta", -1);
        cuenta = bdSingleton.obtenerCuentaPorId(id);
        if (cuenta == null) {
            finish();
            // Returning here stops the list and title setup from running with a null account.
            return;
        }
        cuenta.setContexto(this);

        listaViews = findViewById(R.id.listaErrores);
        adaptadorErrores = new AdaptadorErrores(this, R.layout.elemento_lista_errores, cuenta);
        listaViews.setAdapter(adaptadorErrores);
        listaViews.setOnItemClickListener(this);

        // Returning true consumes the long press, so the item's click handler does not also run.
        listaViews.setOnItemLongClickListener((parent, view, position, idFila) -> {
            onListItemSelect(position);
            return true;
        });

        setTitle(cuenta.getNombreTracker());
        getSupportActionBar().setTitle(cuenta.getNombreTracker());

    }

    public void actualizar() {
        // Picks the singular string only for exactly one error. For example, 0 or 3 errors use
        // errores_sincronizacion.
        String texto = getString(cuenta.getErrores().size() == 1 ? R.string.error_sincronizacion : R.string.errores_sincronizacion,
                cuenta.getErrores().size());
        getSupportActionBar().setSubtitle(texto);
        adaptadorErrores.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.errores, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Runs each time the menu is prepared, so the spinner matches the current sync state.
        setRefreshActionButtonState(SincronizacionBean.isSincronizando());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
        // Short clicks only select an item once a long press has opened the action mode.
        if (mActionMode != null) {
            onListItemSelect(position);
        }
    }

    private void onListItemSelect(int position) {
        // Toggles the item first, then opens the mode when something is selected or closes it when
        // nothing is. The title uses the singular form for one item and the formatted count
        // otherwise.
        adaptadorErrores.toggleSelection(position);
        boolean hasCheckedItems = adaptadorErrores.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = this.startSupportActionMode(new ErroresActivity.ActionModeCallback());
        else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();

        if (mActionMode != null)
            if (adaptadorErrores.getSelectedCount() == 1)
                mActionMode.setTitle(getString(R.string.seleccionado));
            else
                mActionMode.setTitle(String.format(getString(R.string.seleccionados), adaptadorErrores.getSelectedCount()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every return to the screen, so errors changed elsewhere are shown.
        actualizar();
    }

    public void setRefreshActionButtonState(boolean refreshing) {
        // Does nothing before onCreateOptionsMenu has stored the menu.
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.menu_sincronizando);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setVisible(true);
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    try {
                        ((ProgressBar) ((FrameLayout) refreshItem.getActionView()).getChildAt(0)).getIndeterminateDrawable()
                                .setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFF));
                    } catch (Exception e) {
                        // Si no se puede no pasa nada
                    }
                } else {
                    refreshItem.setVisible(false);
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so views can be touched here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MensajeEvento event) {
        setRefreshActionButtonState(SincronizacionBean.isSincronizando());
        actualizar();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Paired with unregister in onStop, so events arrive only while the activity is
            // started.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            // Se ignora si no se puede registrar
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            // Se ignora si no se puede desregistrar
        }
    }

    /**
     * Clase llamada al activarse el modo de accion (al pulsar y mantener un
     * elemento de la lista)
     *
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_contextual, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because nothing in the menu needs updating after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, android.view.MenuItem item) {
            switch (item.getItemId()) {

                case R.id.menu_borrar_cuenta:
                    // Deletion is refused while a synchronization is running.
                    if (SincronizacionBean.isSincronizando()) {
                        Toast.makeText(ErroresActivity.this, getString(R.string.espere_sincronizacion), Toast.LENGTH_LONG).show();
                        return true;
                    }

                    AlertDialog.Builder dialog = new AlertDialog.Builder(ErroresActivity.this);
                    if (adaptadorErrores.getSelectedCount() > 1) {
                        dialog.setTitle(getString(R.string.eliminar_errores));
                        dialog.setMessage(getString(R.string.confirmacion_eliminar_errores));
                    } else {
                        dialog.setTitle(getString(R.string.eliminar_error));
                        dialog.setMessage(getString(R.string.confirmacion_eliminar_error));
                    }

                    dialog.setPositiveButton(getString(R.string.si), (dialogInterface, which) -> {
                        // Eliminamos los errores seleccionados
                        SparseBooleanArray selected = adaptadorErrores.getSelectedIds();
                        // Walks selected positions from highest to lowest so each removal leaves
                        // lower positions valid. With positions 1 and 3 selected, 3 is removed
                        // first. Going upward, removing 1 would shift the old item 4 into position
                        // 3.
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                ErrorSincronizacion error = adaptadorErrores.getItem(selected.keyAt(i));
                                // Borramos el error
                                adaptadorErrores.remove(error);

                                // Persists the deletion for this account alongside the adapter
                                // removal.
                                bdSingleton.eliminarErrorManual(cuenta, error);
                            }
                        }

                        actualizar();
                        // Close action mode
                        mode.finish();

                    });

                    dialog.setNegativeButton(getString(R.string.no), (dialogInterface, which) -> {
                        // Nada
                    });

                    dialog.show();
                    return true;

                case R.id.menu_seleccionar_todo:
                    // Marks every row, then updates the title with the new count.
                    for (int i = 0; i < adaptadorErrores.getCount(); i++) {
                        // Seleccionamos el error
                        adaptadorErrores.selectView(i, true);
                    }

                    if (adaptadorErrores.getSelectedCount() == 1)
                        mActionMode.setTitle(getString(R.string.seleccionado));
                    else
                        mActionMode.setTitle(String.format(getString(R.string.seleccionados), adaptadorErrores.getSelectedCount()));
                    return true;

                default:
                    return false;
            }

        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection and resets the mode, so the next long press starts a fresh
            // mode.
            adaptadorErrores.removeSelection();
            mActionMode = null;
        }
    }

}
