/*
 * Binds each sync option on the screen to its value in Preferencias and writes it as soon as it
 * changes. Changes to the automatic sync switch, its interval or the mobile-network option also
 * call SincronizacionScheduler so the schedule uses the new values; the notification, date and
 * weight options are only stored. For weight the user picks one of the accounts from BDSingleton,
 * stored by its id.
 */
package com.valtaria.iu;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.valtaria.R;
import com.valtaria.preferences.Preferencias;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sync.SincronizacionScheduler;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.utils.IUUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The sync options kept in Preferencias. A change to the automatic sync schedules it again.
 */
public class AjustesActivity extends BaseActivity {

    /**
     * Interval choices in hours, in spinner order; the spinner position is the index into this
     * array and the value stored is the hours themselves.
     */
    private static final int[] INTERVALOS = {1, 2, 4, 8, 12, 24};

    private Preferencias preferencias;
    private Button fecha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.opciones_sincronizacion);
        preferencias = new Preferencias(this);

        CheckBox automatica = findViewById(R.id.sincronizacionAutomatica);
        automatica.setChecked(preferencias.getSincronizacionAutomatica());
        automatica.setOnCheckedChangeListener((v, activada) -> {
            preferencias.setSincronizacionAutomatica(activada);
            reprogramar();
        });

        Spinner intervalo = findViewById(R.id.intervalo);
        List<String> horas = new ArrayList<>();
        // Falls back to the first choice, 1 hour, when the stored interval is none of these
        // values.
        int seleccion = 0;
        for (int i = 0; i < INTERVALOS.length; i++) {
            horas.add(getResources().getQuantityString(R.plurals.horas, INTERVALOS[i], INTERVALOS[i]));
            if (INTERVALOS[i] == preferencias.getSincronizacionAutomaticaIntervalo())
                seleccion = i;
        }
        intervalo.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, horas));
        intervalo.setSelection(seleccion, false);
        intervalo.setOnItemSelectedListener(new Seleccion(position -> {
            // Skips the write and the rescheduling when the chosen value is already stored, as for
            // a selection callback that reports the current item.
            if (INTERVALOS[position] != preferencias.getSincronizacionAutomaticaIntervalo()) {
                preferencias.setSincronizacionAutomaticaIntervalo(INTERVALOS[position]);
                reprogramar();
            }
        }));

        CheckBox redMovil = findViewById(R.id.redMovil);
        redMovil.setChecked(preferencias.getSincronizacionAutomaticaRedMovil());
        redMovil.setOnCheckedChangeListener((v, activada) -> {
            preferencias.setSincronizacionAutomaticaRedMovil(activada);
            reprogramar();
        });

        CheckBox notificaciones = findViewById(R.id.notificaciones);
        notificaciones.setChecked(preferencias.getNotificacionesActivadas());
        notificaciones.setOnCheckedChangeListener((v, activadas) -> preferencias.setNotificacionesActivadas(activadas));

        CheckBox porFecha = findViewById(R.id.porFecha);
        fecha = findViewById(R.id.fecha);
        porFecha.setChecked(preferencias.getSincronizacionPorFecha());
        // The date button is only usable while sync by date is on; the stored date is kept either
        // way.
        fecha.setEnabled(porFecha.isChecked());
        porFecha.setOnCheckedChangeListener((v, activada) -> {
            preferencias.setSincronizacionPorFecha(activada);
            fecha.setEnabled(activada);
        });
        mostrarFecha();
        fecha.setOnClickListener(v -> {
            Calendar actual = preferencias.getFechaComienzoSincronizacion();
            new DatePickerDialog(this, (picker, anio, mes, dia) -> {
                Calendar nueva = Calendar.getInstance();
                // clear() drops the time fields, so the stored start is midnight of the picked
                // day; the picker's month is zero-based, as Calendar expects.
                nueva.clear();
                nueva.set(anio, mes, dia);
                preferencias.setFechaComienzoSincronizacion(nueva);
                mostrarFecha();
            }, actual.get(Calendar.YEAR), actual.get(Calendar.MONTH), actual.get(Calendar.DAY_OF_MONTH)).show();
        });

        CheckBox peso = findViewById(R.id.peso);
        Spinner cuentaPeso = findViewById(R.id.cuentaPeso);
        List<Tracker> cuentas = BDSingleton.getInstance().obtenerCuentas();
        List<String> nombres = new ArrayList<>();
        // The account list is read once, and its indexes match the spinner positions the listeners
        // below use to look up ids; if the stored id matches no account, the first one is shown.
        int cuentaSeleccionada = 0;
        for (int i = 0; i < cuentas.size(); i++) {
            nombres.add(IUUtils.getNombreCuenta(this, cuentas.get(i)));
            if (cuentas.get(i).getId() == preferencias.getSincronizacionPesoIdCuenta())
                cuentaSeleccionada = i;
        }
        cuentaPeso.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, nombres));
        cuentaPeso.setSelection(cuentaSeleccionada, false);
        // With no accounts the weight option is shown off and disabled, whatever is stored, so the
        // listeners below never index an empty list.
        peso.setChecked(preferencias.getSincronizacionPeso() && !cuentas.isEmpty());
        peso.setEnabled(!cuentas.isEmpty());
        cuentaPeso.setEnabled(peso.isChecked());
        peso.setOnCheckedChangeListener((v, activada) -> {
            preferencias.setSincronizacionPeso(activada);
            // Turning weight sync on also stores the account now shown, since the spinner's
            // listener only writes when a selection is made.
            if (activada)
                preferencias.setSincronizacionPesoIdCuenta(cuentas.get(cuentaPeso.getSelectedItemPosition()).getId());
            cuentaPeso.setEnabled(activada);
        });
        cuentaPeso.setOnItemSelectedListener(new Seleccion(position -> preferencias.setSincronizacionPesoIdCuenta(cuentas.get(position).getId())));
    }

    /**
     * Shows the stored start date in the default locale's date format.
     */
    private void mostrarFecha() {
        fecha.setText(DateFormat.getDateInstance().format(preferencias.getFechaComienzoSincronizacion().getTime()));
    }

    private void reprogramar() {
        SincronizacionScheduler.programarSincronizacion(this, true);
    }


    /**
     * A spinner listener that only takes the chosen position.
     */
    static class Seleccion implements AdapterView.OnItemSelectedListener {
        /**
         * Lets callers pass a lambda that takes only the position; nothing happens when the
         * selection is cleared.
         */
        interface Accion {
            void elegido(int position);
        }

        private final Accion accion;

        Seleccion(Accion accion) {
            this.accion = accion;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            accion.elegido(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
