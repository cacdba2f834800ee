package com.valtaria.iu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valtaria.R;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sql.MensajeLog;
import com.valtaria.sync.SincronizacionBean;
import com.valtaria.sync.SincronizacionScheduler;
import com.valtaria.trackers.Googlefit;
import com.valtaria.trackers.Samsung;
import com.valtaria.trackers.commons.AutorizacionTrackerCallback;
import com.valtaria.trackers.commons.MensajeEvento;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.permisos.PermisosGooglefit;
import com.valtaria.trackers.permisos.PermisosSamsung;
import com.valtaria.utils.IUUtils;
import com.valtaria.utils.TiendaUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pantalla principal de la aplicacion donde se muestran las cuentas sincronizadas
 * Contiene el menu de accion con el boton de sincronizar manualmente, añadir cuenta, y opciones de sincronizacion
 * Contiene tambien el evento al clickar en una cuenta o elegir el menu contextual al hacer click largo
 */
public class SincronizarCuentasFragment extends Fragment
        implements PermisosSamsung.InterfazActualizable, PermisosGooglefit.InterfazActualizable, AdapterView.OnItemClickListener, AutorizacionTrackerCallback {

    /**
     * Indica si hay una sincronizacion en curso
     */
    boolean sincronizando = false;

    /**
     * Lista que contiene las cuentas que tiene el usuario
     */
    private ArrayList<Tracker> listaCuentas;

    /**
     * Vista que muestra la lista de cuentas
     */
    private ListView listaViews;

    /**
     * Adaptador encargado de visualizar cada una de las cuentas
     */
    private AdaptadorCuentas adaptadorCuentas;

    /**
     * Menu contextual
     */
    private ActionMode mActionMode;

    /**
     * Clase encargada de pedir permisos para la cuenta de Samsung
     */
    private PermisosSamsung permisosSamsungSincronizacion;

    /**
     * Clase encargada de pedir permisos para la cuenta de Googlefit
     */
    private PermisosGooglefit permisosGooglefitSincronizacion;

    /**
     * Si se han solicitado o no los permisos de Samsung
     */
    private boolean permisosSamsungSolicitados = false;

    /**
     * Si se han solicitado o no los permisos de Googlefit
     */
    private boolean permisosGooglefitSolicitados = false;

    /**
     * Si se ha cargado la lista de actividades (principalmente para que el boton de sincronizar se desactive hasta que no se hayan obtenido)
     */
    private boolean actividadesCargadas;

    /**
     * Mostrado cuando la lista esta vacia
     */
    private TextView listaVacia;

    /**
     * Toolbar
     */
    private Toolbar toolbar;

    /**
     * Menu con las acciones (encima de la toolbar)
     */
    private Menu optionsMenu;

    /**
     * Si se esta mostrando el aviso de nueva funcionalidad o no
     */
    private boolean mostrandoAvisoNuevaFuncionalidad = false;

    /**
     * Se cargan los elementos iniciales:
     * <ul>
     *  <li>La toolbar, con el aspecto del boton de sincronizar</li>
     *  <li>Se indica que la lista de actividades no se han cargado aun</li>
     *  <li>Se cargan los eventos de la lista</li>
     *  <li>Se prepara el mensaje de la lista vacia</li>
     * </ul>
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        toolbar = requireActivity().findViewById(R.id.toolbar);
        // The toolbar belongs to the activity. Clearing it first stops menu items from piling up
        // each time this view is created.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.fragment_2);
        optionsMenu = toolbar.getMenu();
        sincronizando = SincronizacionBean.isSincronizando();
        setRefreshActionButtonState();
        // Clicks on the activity toolbar are routed here by hand, because this menu is inflated
        // straight into the toolbar rather than through the fragment menu callbacks.
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);

        View view = inflater.inflate(R.layout.fragment_sincronizar_cuentas, container, false);
        listaVacia = view.findViewById(R.id.listaCuentasVacia);
        Drawable drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_content_new_black);

        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
            String fullText = getString(R.string.descripcion_pantalla_vacia_sincronizacion);
            SpannableString spannableString = new SpannableString(fullText);
            // The string resource must contain the literal marker [icon]; indexOf would return -1
            // otherwise and setSpan would throw. Only the first occurrence is replaced by the
            // drawable.
            spannableString.setSpan(imageSpan, fullText.indexOf("[icon]"), fullText.indexOf("[icon]") + "[icon]".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            listaVacia.setLineSpacing(32, 1f);
            listaVacia.setText(spannableString);
        }
        listaViews = view.findViewById(R.id.listaCuentas);
        listaVacia.setVisibility(View.GONE);
        listaViews.setVisibility(View.VISIBLE);

        listaCuentas = new ArrayList<>();
        permisosSamsungSincronizacion = new PermisosSamsung(this);
        permisosGooglefitSincronizacion = new PermisosGooglefit(this);
        adaptadorCuentas = new AdaptadorCuentas(getActivity(), R.layout.elemento_lista_cuentas, listaCuentas);
        listaViews.setAdapter(adaptadorCuentas);
        listaViews.setOnItemClickListener(this);
        listaViews.setOnItemLongClickListener((parent, fila, i, l) -> {
            onListItemSelect(i);
            return true;
        });
        // Stays false until Actualizar finishes, so the sync button shows the progress indicator
        // until the accounts are known.
        actividadesCargadas = false;
        return view;
    }

    /**
     * Metodo encargado de obtener las cuentas y crear los elementos
     */
    private void actualizar() {
        new Actualizar().execute();
    }

    /**
     * The result is forwarded once for every Googlefit account in the list, and dropped when there
     * is none.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Tracker cuenta : listaCuentas) {
            if (cuenta instanceof Googlefit) {
                permisosGooglefitSincronizacion.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Gestiona las acciones del menu de la toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_nueva_cuenta:
                startActivity(new Intent(getActivity(), NuevaCuentaActivity.class));
                break;
            case R.id.menu_sincronizar_ahora:
                IUUtils.setSyncUltimaPantalla(true);
                // When this check returns true the click is consumed and no sync is started.
                if (TiendaUtils.comprobarVersionPirata(getActivity(), true, getArrayUsuarios(listaCuentas))) {
                    return true;
                }
                if (!IUUtils.comprobarInternet(requireContext())) {
                    Toast.makeText(requireContext(), getString(R.string.sin_internet), Toast.LENGTH_LONG).show();
                    return true;
                }
                // Returning false reports the click as not handled; the authorisation dialog or
                // permission request has already been shown.
                if (!isCuentasAutorizadas()) return false;
                // The flag is set locally at once so the spinner appears before the first event
                // arrives.
                SincronizacionScheduler.sincronizacionManual(getActivity());
                sincronizando = true;
                setRefreshActionButtonState();
                break;
            case R.id.menu_opciones_sincronizacion:
                startActivity(new Intent(getActivity(), AjustesActivity.class));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Muestra los botones del menu o el indicador de progreso segun el estado de la sincronizacion
     */
    private void setRefreshActionButtonState() {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.menu_sincronizar_ahora);
            final MenuItem nuevaCuentaItem = optionsMenu.findItem(R.id.menu_nueva_cuenta);
            final MenuItem opcionesSincronizacion = optionsMenu.findItem(R.id.menu_opciones_sincronizacion);
            if (refreshItem != null) {
                // New account and sync options are hidden, and the sync item becomes a spinner,
                // while a sync runs or until the accounts are loaded.
                if (!sincronizando && actividadesCargadas) {
                    nuevaCuentaItem.setVisible(true);
                    opcionesSincronizacion.setVisible(true);
                    refreshItem.setActionView(null);
                } else {
                    nuevaCuentaItem.setVisible(false);
                    opcionesSincronizacion.setVisible(false);
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    // The spinner layout is expected to be a FrameLayout whose first child is a
                    // ProgressBar; any failure while tinting it only leaves the default colour.
                    try {
                        ((ProgressBar) ((FrameLayout) refreshItem.getActionView()).getChildAt(0)).getIndeterminateDrawable().
                                setColorFilter(new LightingColorFilter(0xFF000000, 0x00FFFFFF));
                        // Si el setColorFilter falla, se ignora la excepcion
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Al hacer click en un elemento de la lista
     * Si no se esta borrando ninguna cuenta, se muestra la actividad con la cuenta seleccionada
     * En caso de que se estuviese borrando, se marcaria o se desmarcaria la cuenta
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the contextual menu is open, a tap toggles selection instead of opening the
        // account.
        if (mActionMode == null) {
            Intent i = new Intent(getActivity(), CuentaActivity.class);
            // The extra "cuenta" carries the account id, not the account object.
            i.putExtra("cuenta", adaptadorCuentas.getItem(position).getId());
            startActivity(i);
        } else {
            onListItemSelect(position);
        }
    }

    /**
     * Si se ha seleccionado al menos una cuenta, se muestra el menu contextual
     *
     * @param position posicion de la cuenta que se marca o desmarca
     */
    private void onListItemSelect(int position) {
        adaptadorCuentas.toggleSelection(position);
        boolean hasCheckedItems = adaptadorCuentas.getSelectedCount() > 0;

        // The contextual menu exists exactly while at least one account is selected. Finishing it
        // runs onDestroyActionMode, which clears the selection and resets mActionMode.
        if (hasCheckedItems && mActionMode == null)
            // Si hay algunos seleccionados pero no tenemos el menu contextual
            // mostramos el menu contextual
            mActionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(new ActionModeCallback());
        else if (!hasCheckedItems && mActionMode != null)
            // Si no hay niguno seleccionado y tenemos el menu contextual
            // escondemos el menu contextual
            mActionMode.finish();

        if (mActionMode != null) {
            if (adaptadorCuentas.getSelectedCount() == 1)
                mActionMode.setTitle(getString(R.string.seleccionado));
            else
                mActionMode.setTitle(String.format(getString(R.string.seleccionados), adaptadorCuentas.getSelectedCount()));
        }
    }

    @Override
    public void escribirUsuarioSamsung(String usuario) {
        for (Tracker cuenta : listaCuentas) {
            if (cuenta instanceof Samsung) {
                cuenta.setUsuario(usuario);
                BDSingleton.getInstance().modificarCuenta(cuenta);
                adaptadorCuentas.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void escribirUsuarioGooglefit(String usuario) {
        for (Tracker cuenta : listaCuentas) {
            if (cuenta instanceof Googlefit) {
                cuenta.setUsuario(usuario);
                BDSingleton.getInstance().modificarCuenta(cuenta);
                adaptadorCuentas.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sincronizando = SincronizacionBean.isSincronizando();
        setRefreshActionButtonState();
        actualizar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        permisosSamsungSincronizacion.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results are not read here: the Googlefit helper is asked again, once per Googlefit
        // account.
        for (Tracker cuenta : listaCuentas) {
            if (cuenta instanceof Googlefit) {
                permisosGooglefitSincronizacion.pedirPermisosGooglefit(true);
            }
        }
    }

    /**
     * Devuelve un array con los usuarios de las cuentas
     *
     * @param listaCuentas cuentas de las que se obtienen los usuarios
     * @return el array
     */
    private String[] getArrayUsuarios(List<Tracker> listaCuentas) {
        ArrayList<String> lista = new ArrayList<>();
        for (Tracker cuenta : listaCuentas) {
            lista.add(cuenta.getUsuario());
        }
        return lista.toArray(new String[0]);
    }

    /**
     * Tarea asincrona utilizada para cargar las cuentas.
     */
    private class Actualizar extends AsyncTask<Void, Void, ArrayList<Tracker>> {
        @Override
        protected ArrayList<Tracker> doInBackground(Void... params) {
            return BDSingleton.getInstance().obtenerCuentas();
        }

        @Override
        protected void onPostExecute(final ArrayList<Tracker> cuentas) {
            // The task can finish after the fragment is detached; the views are then left
            // untouched. The list is taken here, on the main thread that reads it.
            if (getActivity() != null) {
                listaCuentas = cuentas;
                adaptadorCuentas.clear();
                for (Tracker cuenta : listaCuentas) {
                    adaptadorCuentas.add(cuenta);
                }
                if (listaCuentas.isEmpty()) {
                    listaVacia.setVisibility(View.VISIBLE);
                    listaViews.setVisibility(View.GONE);
                } else {
                    listaVacia.setVisibility(View.GONE);
                    listaViews.setVisibility(View.VISIBLE);
                }
                adaptadorCuentas.notifyDataSetChanged();
                actividadesCargadas = true;
                setRefreshActionButtonState();
                // Runs only after the accounts are loaded, since the positive button of the notice
                // checks their authorisation.
                comprobarNuevasFuncionalidadesApp();
                // Each permission request is made at most once per fragment instance, even though
                // the list reloads on every resume and every event.
                for (Tracker cuenta : listaCuentas) {
                    if (cuenta instanceof Samsung) {
                        if (!permisosSamsungSolicitados) {
                            permisosSamsungSincronizacion.pedirPermisosSamsung();
                            permisosSamsungSolicitados = true;
                        }
                    }
                    if (cuenta instanceof Googlefit) {
                        if (!permisosGooglefitSolicitados) {
                            permisosGooglefitSincronizacion.pedirPermisosGooglefit(false);
                            permisosGooglefitSolicitados = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clase interna que crea el menu contextual
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_contextual, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_borrar_cuenta:
                    // Accounts cannot be deleted while a sync is running.
                    if (SincronizacionBean.isSincronizando()) {
                        Toast.makeText(getActivity(), getString(R.string.espere_sincronizacion), Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        if ((adaptadorCuentas.getSelectedCount() > 1)) {
                            builder.setTitle(getString(R.string.eliminar_cuentas));
                            builder.setMessage(getString(R.string.confirmacion_eliminar_cuentas));
                        } else {
                            builder.setTitle(getString(R.string.eliminar_cuenta));
                            builder.setMessage(getString(R.string.confirmacion_eliminar_cuenta));
                        }
                        builder.setPositiveButton(getString(R.string.si), (dialog, which) -> {
                            SparseBooleanArray seleccionados = adaptadorCuentas.getSelectedIds();
                            // Walks the selection from the highest position down, because
                            // SparseBooleanArray keys are sorted ascending and each remove shifts
                            // every later adapter position. Going upward would make the remaining
                            // keys point at the wrong accounts.
                            for (int i = seleccionados.size() - 1; i >= 0; i--) {
                                if (seleccionados.valueAt(i)) {
                                    Tracker cuenta = adaptadorCuentas.getItem(seleccionados.keyAt(i));
                                    adaptadorCuentas.remove(cuenta);
                                    BDSingleton.getInstance().eliminarCuenta(cuenta);
                                    BDSingleton.getInstance().insertarMensaje(MensajeLog.build(requireContext(), 2, R.string.vacio));
                                    BDSingleton.getInstance().insertarMensaje(MensajeLog.build(requireContext(), 0, R.string.cuenta_eliminada, cuenta));
                                }
                            }
                            if (listaCuentas.isEmpty()) {
                                listaVacia.setVisibility(View.VISIBLE);
                                listaViews.setVisibility(View.GONE);
                            } else {
                                listaVacia.setVisibility(View.GONE);
                                listaViews.setVisibility(View.VISIBLE);
                            }
                            // Finishing the mode also clears the selection through
                            // onDestroyActionMode.
                            mode.finish();
                        });
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                        });
                        builder.show();
                    }
                    return true;
                case R.id.menu_seleccionar_todo:
                    for (int i = 0; i < adaptadorCuentas.getCount(); i++)
                        adaptadorCuentas.selectView(i, true);

                    if (adaptadorCuentas.getSelectedCount() == 1)
                        mActionMode.setTitle(getString(R.string.seleccionado));
                    else
                        mActionMode.setTitle(String.format(getString(R.string.seleccionados), adaptadorCuentas.getSelectedCount()));
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adaptadorCuentas.removeSelection();
            mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after creation.
            return false;
        }
    }

    /**
     * Si es la primera vez que se abre la aplicacion tras actualizarla, se muestran las nuevas funcionalidades o cambios
     * Tambien pide autenticarse con las cuentas que lo requieran
     */
    private void comprobarNuevasFuncionalidadesApp() {
        // The flag keeps notices from stacking. Accepting or cancelling clears it and checks
        // again, so pending notices are shown one after another.
        if (!mostrandoAvisoNuevaFuncionalidad && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setNegativeButton(getString(R.string.aceptar), (dialog, which) -> {
                mostrandoAvisoNuevaFuncionalidad = false;
                comprobarNuevasFuncionalidadesApp();
            });
            builder.setOnCancelListener(dialog -> {
                mostrandoAvisoNuevaFuncionalidad = false;
                comprobarNuevasFuncionalidadesApp();
            });
            // The preference is cleared before the dialog is shown, so the notice appears once
            // even if the dialog is never answered.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("mapmyfitnessActualizado", false)) {
                mostrandoAvisoNuevaFuncionalidad = true;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putBoolean("mapmyfitnessActualizado", false);
                editor.apply();
                builder.setTitle(getString(R.string.cambios_sincronizacion_titulo));
                builder.setMessage(getString(R.string.cambios_sincronizacion, "MapMyFitness"));
                builder.setPositiveButton(getString(R.string.autenticarse), (dialog, which) -> {
                    isCuentasAutorizadas();
                    mostrandoAvisoNuevaFuncionalidad = false;
                });
                builder.show();
            }
        }
    }

    /**
     * Al terminar un envento, se actualizan los elementos de la lista
     *
     * @param evento evento indicando el estado
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MensajeEvento evento) {
        // The toolbar is redrawn only when the sync state changes. The list is reloaded on every
        // event.
        if (sincronizando != SincronizacionBean.isSincronizando()) {
            sincronizando = SincronizacionBean.isSincronizando();
            setRefreshActionButtonState();
        }
        actualizar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the subscriber is already registered; that case is ignored, as is
        // any failure to unregister.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Se comprueba que todas las cuentas esten autorizadas, si no no se permite sincronizar manualmente.
     * Del mismo modo se comprueban que los permisos de Samsung y Googlefit esten aceptados
     *
     * @return false si alguna cuenta no está autorizada
     */
    private boolean isCuentasAutorizadas() {
        for (Tracker cuenta : listaCuentas) {
            // The first account with API authentication and no encrypted access token stops the
            // check. A dialog offers to authorise it and false is returned, so later accounts are
            // not examined until this one is authorised.
            if (cuenta.getPropiedadesTracker().getTipoAutenticacion() == PropiedadesTracker.TIPO_AUTENTICACION_API && cuenta.getAccessTokenCifrado() == null) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.error_no_autorizado, cuenta.getNombreTracker()))
                        .setPositiveButton(getString(R.string.aceptar), (dialog, which) -> {
                            // autorizar is run with the hosting activity as the account context,
                            // and the account's own context is put back once the call returns.
                            // Accepting and cancelling the dialog take the same path.
                            Context contextoOriginal = cuenta.getContexto();
                            cuenta.setContexto(getActivity());
                            cuenta.autorizar(SincronizarCuentasFragment.this);
                            cuenta.setContexto(contextoOriginal);
                        })
                        .setOnCancelListener(dialog -> {
                            Context contextoOriginal = cuenta.getContexto();
                            cuenta.setContexto(getActivity());
                            // Inside this lambda this is the fragment, the same callback as
                            // SincronizarCuentasFragment.this above.
                            cuenta.autorizar(this);
                            cuenta.setContexto(contextoOriginal);
                        })
                        .show();
                return false;
            }
            // The permission helpers are asked again for each Samsung or Googlefit account. A
            // false result blocks the manual sync.
            if (cuenta instanceof Samsung) {
                if (!permisosSamsungSincronizacion.pedirPermisosSamsung())
                    return false;
            }
            if (cuenta instanceof Googlefit) {
                if (!permisosGooglefitSincronizacion.pedirPermisosGooglefit(true))
                    return false;
            }
        }
        return true;
    }

    @Override
    public void exitoAutorizacion(String nombreTracker) {
        if (getActivity() != null) {
            // Authorisation callbacks may arrive off the main thread. After a success the check
            // runs again so the next unauthorised account is offered.
            getActivity().runOnUiThread(() -> {
                actualizar();
                isCuentasAutorizadas();
            });
        }
    }

    @Override
    public void errorAutorizacion(String mensaje) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(mensaje);
                builder.setPositiveButton(getString(R.string.aceptar), null);
                builder.show();
            });
        }
    }
}
