package com.valtaria.iu;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtaria.R;
import com.valtaria.preferences.Preferencias;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sql.MensajeLog;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.permisos.PermisosGooglefit;
import com.valtaria.trackers.permisos.PermisosSamsung;
import com.valtaria.utils.ArchivosUtils;
import com.valtaria.utils.CifradoUtils;

/**
 * Adds an account: the user picks the service and gives what it asks (its identifier and password,
 * a folder, or the phone's permission); SincronizarNuevaCuentaTask then logs in and lists its
 * activities, and on success the account is stored with them and with both sync directions to
 * every other account.
 */
public class NuevaCuentaActivity extends BaseActivity implements PermisosGooglefit.InterfazActualizable, PermisosSamsung.InterfazActualizable {

    static final int RC_CARPETA = 71;

    private Spinner servicio;
    private EditText usuario;
    private EditText password;
    private Button carpeta;
    private Button anadir;
    private TextView mensajes;
    private Uri uriCarpeta;
    private Tracker nuevaCuenta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_cuenta);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.nueva_cuenta);
        servicio = findViewById(R.id.servicio);
        usuario = findViewById(R.id.usuario);
        password = findViewById(R.id.password);
        carpeta = findViewById(R.id.carpeta);
        anadir = findViewById(R.id.anadir);
        mensajes = findViewById(R.id.mensajes);

        servicio.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, PropiedadesTracker.getListaNombresTracker()));
        servicio.setOnItemSelectedListener(new AjustesActivity.Seleccion(position -> mostrarCampos()));
        carpeta.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), RC_CARPETA));
        anadir.setOnClickListener(v -> anadirCuenta());
    }

    private PropiedadesTracker getPropiedades() {
        return PropiedadesTracker.values()[servicio.getSelectedItemPosition()];
    }

    /**
     * A folder account asks for its folder, one of the phone for nothing, the rest for the
     * identifier of their kind and the password.
     */
    private void mostrarCampos() {
        PropiedadesTracker propiedades = getPropiedades();
        boolean directorio = propiedades.getTipoAutenticacion() == PropiedadesTracker.TIPO_AUTENTICACION_DIRECTORIO;
        boolean conPassword = propiedades.getTipoAutenticacion() == PropiedadesTracker.TIPO_AUTENTICACION_PASSWORD;
        carpeta.setVisibility(directorio ? View.VISIBLE : View.GONE);
        usuario.setVisibility(conPassword ? View.VISIBLE : View.GONE);
        password.setVisibility(conPassword ? View.VISIBLE : View.GONE);
        switch (propiedades.getTipoIdentificador()) {
            case PropiedadesTracker.TIPO_IDENTIFICADOR_NOMBRE_USUARIO:
            case PropiedadesTracker.TIPO_IDENTIFICADOR_USUARIO:
                usuario.setHint(R.string.nombre_usuario);
                break;
            case PropiedadesTracker.TIPO_IDENTIFICADOR_EMAIL_Y_USUARIO:
                usuario.setHint(R.string.email_o_usuario);
                break;
            default:
                usuario.setHint(R.string.email);
        }
    }

    private void anadirCuenta() {
        PropiedadesTracker propiedades = getPropiedades();
        switch (propiedades.getTipoAutenticacion()) {
            case PropiedadesTracker.TIPO_AUTENTICACION_DIRECTORIO:
                if (uriCarpeta == null) {
                    mostrarError(getString(R.string.elija_carpeta));
                    return;
                }
                sincronizar(crearCuenta(uriCarpeta.toString(), null));
                break;
            case PropiedadesTracker.TIPO_AUTENTICACION_SDK:
                // The permission helpers answer through escribirUsuario*, now or once it is given
                if (propiedades == PropiedadesTracker.SAMSUNG_HEALTH)
                    new PermisosSamsung(this).pedirPermisosSamsung();
                else
                    new PermisosGooglefit(this).pedirPermisosGooglefit(true);
                break;
            default:
                String identificador = usuario.getText().toString().trim();
                if (identificador.isEmpty()) {
                    mostrarError(getString(R.string.falta_identificador, usuario.getHint()));
                    return;
                }
                if (password.getText().length() == 0) {
                    mostrarError(getString(R.string.falta_password));
                    return;
                }
                sincronizar(crearCuenta(identificador, password.getText().toString()));
        }
    }

    /**
     * @return the account, or null when this version has no class for the service
     */
    private Tracker crearCuenta(String identificador, String passwordCuenta) {
        PropiedadesTracker propiedades = getPropiedades();
        Tracker cuenta = Tracker.build(propiedades.getNombreClase(), getApplicationContext(), -1, 1);
        if (cuenta == null) {
            mostrarError(getString(R.string.servicio_no_disponible, propiedades.getNombreTracker()));
            return null;
        }
        cuenta.setUsuario(identificador);
        cuenta.setPasswordCifrado(CifradoUtils.cifrar(passwordCuenta));
        cuenta.setSoloTipoActividad(propiedades.getTipoActividadesPorDefecto());
        return cuenta;
    }

    private void sincronizar(Tracker cuenta) {
        if (cuenta == null)
            return;
        nuevaCuenta = cuenta;
        anadir.setEnabled(false);
        new SincronizarNuevaCuentaTask(this, cuenta).execute();
    }

    void mostrarSincronizacion(MensajeLog mensaje) {
        if (mensaje.getTipoMensaje() == 1)
            mostrarError(mensaje.getMensaje());
        else if (mensaje.getTipoMensaje() != 2)
            mensajes.append(mensaje.getMensaje() + "\n");
    }

    private void mostrarError(String texto) {
        SpannableString linea = new SpannableString(texto + "\n");
        linea.setSpan(new ForegroundColorSpan(Color.rgb(198, 40, 40)), 0, linea.length(), 0);
        mensajes.append(linea);
    }

    /**
     * On success the account is stored and the screen closes; on failure it stays, with the error.
     * The first account fixes the date the sync starts from.
     */
    void terminarSincronizacion(boolean correcta) {
        if (!correcta) {
            anadir.setEnabled(true);
            return;
        }
        BDSingleton bdSingleton = BDSingleton.getInstance();
        if (bdSingleton.obtenerCuentas().isEmpty()) {
            Preferencias preferencias = new Preferencias(this);
            preferencias.setFechaComienzoSincronizacion(preferencias.getFechaComienzoSincronizacion());
        }
        bdSingleton.insertarCuenta(nuevaCuenta);
        for (Tracker otra : bdSingleton.obtenerCuentas()) {
            if (otra.equals(nuevaCuenta))
                continue;
            bdSingleton.insertarDireccionSincronizacion(nuevaCuenta, otra, true);
            bdSingleton.insertarDireccionSincronizacion(otra, nuevaCuenta, true);
        }
        finish();
    }

    @Override
    public void escribirUsuarioSamsung(String usuarioSamsung) {
        sincronizar(crearCuenta(usuarioSamsung, null));
    }

    @Override
    public void escribirUsuarioGooglefit(String email) {
        sincronizar(crearCuenta(email, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_CARPETA && resultCode == RESULT_OK && data != null) {
            uriCarpeta = data.getData();
            carpeta.setText(ArchivosUtils.getFullPathFromTreeUri(this, uriCarpeta));
        }
    }
}
