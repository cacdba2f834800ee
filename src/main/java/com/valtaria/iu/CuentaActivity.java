/*
 * Loads one account from BDSingleton by id and builds a list header with its options, a pair of
 * direction checkboxes for each other account and a button to its errors, above a list of its
 * activities. Each header control writes to the account or the database as soon as it changes.
 * onResume and each deletion refresh the error count and the activity rows, both read from the
 * same Tracker instance.
 */
package com.valtaria.iu;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtaria.R;
import com.valtaria.sql.BDSingleton;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.utils.IUUtils;

import java.text.DateFormat;
import java.util.HashMap;

/**
 * One account: its options, the sync directions with every other account, its errors and its
 * activities, which a long press deletes. Opened with the int extra "cuenta", the account's id.
 */
public class CuentaActivity extends BaseActivity {

    private Tracker cuenta;
    private BDSingleton bdSingleton;
    private ArrayAdapter<Actividad> adaptador;
    private Button errores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuenta);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bdSingleton = BDSingleton.getInstance();
        // A missing extra gives -1; when no account comes back for the id, the screen closes at
        // once.
        cuenta = bdSingleton.obtenerCuentaPorId(getIntent().getIntExtra("cuenta", -1));
        if (cuenta == null) {
            finish();
            // The return skips every view set-up, so the other fields stay null; onResume checks
            // cuenta for this case.
            return;
        }
        getSupportActionBar().setTitle(cuenta.getNombreTracker());

        ListView lista = findViewById(R.id.listaActividades);
        View cabecera = getLayoutInflater().inflate(R.layout.cabecera_cuenta, lista, false);
        ((TextView) cabecera.findViewById(R.id.usuario)).setText(IUUtils.getUsuarioVisible(this, cuenta));

        CheckBox privadas = cabecera.findViewById(R.id.privadas);
        privadas.setChecked(cuenta.isSincronizarPrivadas());
        privadas.setOnCheckedChangeListener((v, activada) -> {
            cuenta.setSincronizarPrivadas(activada);
            bdSingleton.modificarCuenta(cuenta);
        });
        CheckBox soloGps = cabecera.findViewById(R.id.soloGps);
        soloGps.setChecked(cuenta.getSincronizarDatosGps() == PropiedadesTracker.SOLO_GPS);
        soloGps.setOnCheckedChangeListener((v, activada) -> {
            cuenta.setSincronizarDatosGps(activada ? 1 : 0);
            bdSingleton.modificarCuenta(cuenta);
        });
        Spinner tipoActividades = cabecera.findViewById(R.id.tipoActividades);
        tipoActividades.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.tipos_actividades)));
        // The spinner position is the stored value itself, so the entries of
        // R.array.tipos_actividades must stay in the order of those values.
        tipoActividades.setSelection(cuenta.getSoloTipoActividad(), false);
        tipoActividades.setOnItemSelectedListener(new AjustesActivity.Seleccion(position -> {
            cuenta.setSoloTipoActividad(position);
            bdSingleton.modificarCuenta(cuenta);
        }));

        LinearLayout direcciones = cabecera.findViewById(R.id.direcciones);
        // Both maps are keyed by the other account's id and are read once, when the screen is
        // built.
        HashMap<Integer, Boolean> enviar = bdSingleton.obtenerDireccionSincronizacionEnviar(cuenta);
        HashMap<Integer, Boolean> recibir = bdSingleton.obtenerDireccionSincronizacionRecibir(cuenta);
        for (Tracker otra : bdSingleton.obtenerCuentas()) {
            // No direction is offered from an account to itself.
            if (otra.equals(cuenta))
                continue;
            String nombre = IUUtils.getNombreCuenta(this, otra);
            // A direction that is not stored is allowed
            anadirDireccion(direcciones, getString(R.string.enviar_a, nombre), !Boolean.FALSE.equals(enviar.get(otra.getId())), cuenta, otra);
            // Receiving is stored as the other account sending to this one, so origin and target
            // are swapped from the line above.
            anadirDireccion(direcciones, getString(R.string.recibir_de, nombre), !Boolean.FALSE.equals(recibir.get(otra.getId())), otra, cuenta);
        }

        errores = cabecera.findViewById(R.id.errores);
        errores.setOnClickListener(v -> {
            Intent intent = new Intent(this, ErroresActivity.class);
            intent.putExtra("cuenta", cuenta.getId());
            startActivity(intent);
        });

        // Added as not selectable, so the header takes no clicks as a row; it still counts as
        // position 0 of the ListView.
        lista.addHeaderView(cabecera, null, false);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // The adapter wraps the account's own activity list, so actualizar only needs
        // notifyDataSetChanged as long as that list object is changed in place.
        adaptador = new ArrayAdapter<Actividad>(this, android.R.layout.simple_list_item_1, cuenta.getActividades()) {
            @Override
            public View getView(int position, View fila, ViewGroup parent) {
                TextView texto = (TextView) super.getView(position, fila, parent);
                Actividad actividad = getItem(position);
                // A row reads, for example, the start date and time, the sport's name and, if
                // there is one, the title, joined with " · ".
                texto.setText(df.format(actividad.getFechaInicio().getTime()) + " · " + IUUtils.getNombreDeporte(getContext(), actividad.getDeporte())
                        + (actividad.getTitulo() == null ? "" : " · " + actividad.getTitulo()));
                return texto;
            }
        };
        lista.setAdapter(adaptador);
        lista.setOnItemLongClickListener((parent, view, position, id) -> {
            // getItemAtPosition counts the header, so position is the ListView's own position and
            // needs no shift.
            Actividad actividad = (Actividad) parent.getItemAtPosition(position);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.eliminar_actividad)
                    .setMessage(R.string.confirmacion_eliminar_actividad)
                    .setPositiveButton(R.string.si, (dialog, which) -> {
                        // Refreshed at once rather than waiting for onResume, since the dialog
                        // does not leave the screen.
                        bdSingleton.eliminarActividadManual(cuenta, actividad);
                        actualizar();
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            return true;
        });
    }

    private void anadirDireccion(LinearLayout direcciones, String texto, boolean activada, Tracker origen, Tracker destino) {
        CheckBox direccion = new CheckBox(this);
        direccion.setText(texto);
        direccion.setChecked(activada);
        // Each checkbox writes its own direction at once; origin and target are captured per box.
        direccion.setOnCheckedChangeListener((v, activa) -> bdSingleton.modificarDireccionSincronizacion(origen, destino, activa));
        direcciones.addView(direccion);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded for the case where onCreate found no account.
        if (cuenta != null)
            actualizar();
    }

    private void actualizar() {
        errores.setText(getString(R.string.ver_errores, cuenta.getErrores().size()));
        adaptador.notifyDataSetChanged();
    }
}
