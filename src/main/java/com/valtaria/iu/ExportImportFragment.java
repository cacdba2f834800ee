/*
 * Runs a one-off copy of activities between accounts typed into the screen. Two Formulario
 * instances turn the service spinner and the identifier, password or folder into Tracker objects;
 * the import list grows one account at a time. iniciar checks the forms, stores the chosen
 * accounts as the last ones in UsuariosSQL, calls Notificaciones and starts a
 * DescargarActividadesTask for the chosen range and format; ejecutarImportacion then starts
 * ImportarActividadesTask on a copy of the import list. Each run ends in ejecutarPostImportacion,
 * which deletes the downloaded files, restores the buttons and calls Notificaciones again.
 * taskEnEjecucion is the only link from the cancel button to the running task.
 */
package com.valtaria.iu;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.valtaria.R;
import com.valtaria.sql.UsuariosSQL;
import com.valtaria.sync.Notificaciones;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.utils.CifradoUtils;
import com.valtaria.utils.IUUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Copies activities from one account (the export account) to one or more others (the import
 * accounts): the last N, those between two dates or all, as TCX or GPX. DescargarActividadesTask
 * downloads them and ImportarActividadesTask uploads them; each step is a line of the screen. The
 * accounts chosen are remembered (UsuariosSQL).
 */
public class ExportImportFragment extends Fragment {

    /**
     * Request codes for the folder picker of each form; onActivityResult routes the chosen folder
     * to the form by this code.
     */
    private static final int RC_CARPETA_EXPORTACION = 72;
    private static final int RC_CARPETA_IMPORTACION = 73;

    private UsuariosSQL usuariosSQL;
    private Formulario formularioExportacion;
    private Formulario formularioImportacion;
    private CheckBox peso;
    /**
     * Backs adaptadorImportacion and is only changed on the UI thread; ejecutarImportacion hands
     * the task a copy, so editing the list during a run does not change the accounts uploaded to.
     */
    private final ArrayList<Tracker> cuentasImportacion = new ArrayList<>();
    private ArrayAdapter<Tracker> adaptadorImportacion;
    private RadioGroup actividades;
    private EditText numero;
    private Button desde;
    private Button hasta;
    private final Calendar fechaDesde = Calendar.getInstance();
    private final Calendar fechaHasta = Calendar.getInstance();
    private RadioGroup tipoArchivo;
    private Button iniciar;
    private Button cancelar;
    private TextView lineas;

    /**
     * Written by the task from its background thread and read by the cancel button on the UI
     * thread, hence volatile; null before a task registers itself and after a run ends.
     */
    private volatile AsyncTask<?, ?, ?> taskEnEjecucion;
    /**
     * The activities of the current run, whose files ejecutarPostImportacion deletes.
     */
    private ArrayList<Actividad> actividadesExportadas = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
        // The host's toolbar menu is emptied, as this screen puts no items in it.
        toolbar.getMenu().clear();
        // Opened with the application context, so the database helper is not tied to the
        // fragment's activity.
        usuariosSQL = new UsuariosSQL(requireContext().getApplicationContext());

        View view = inflater.inflate(R.layout.fragment_export_import, container, false);
        formularioExportacion = new Formulario(view.findViewById(R.id.exportacion), RC_CARPETA_EXPORTACION);
        formularioImportacion = new Formulario(view.findViewById(R.id.importacion), RC_CARPETA_IMPORTACION);
        peso = view.findViewById(R.id.peso);

        ListView listaImportacion = view.findViewById(R.id.cuentasImportacion);
        adaptadorImportacion = new ArrayAdapter<Tracker>(requireContext(), android.R.layout.simple_list_item_1, cuentasImportacion) {
            @Override
            public View getView(int position, View fila, ViewGroup parent) {
                TextView texto = (TextView) super.getView(position, fila, parent);
                texto.setText(IUUtils.getNombreCuenta(getContext(), getItem(position)));
                return texto;
            }
        };
        listaImportacion.setAdapter(adaptadorImportacion);
        listaImportacion.setOnItemLongClickListener((parent, fila, position, id) -> {
            // A long press only drops the account from this run's list; it stays in UsuariosSQL.
            cuentasImportacion.remove(position);
            adaptadorImportacion.notifyDataSetChanged();
            return true;
        });
        view.findViewById(R.id.anadirImportacion).setOnClickListener(v -> {
            Tracker cuenta = formularioImportacion.crearCuenta(false);
            if (cuenta != null) {
                // Stored at once as an import account (false); its id is what iniciar later writes
                // among the last accounts.
                usuariosSQL.insertarCuenta(cuenta, false);
                cuentasImportacion.add(cuenta);
                adaptadorImportacion.notifyDataSetChanged();
                // Only the text fields and the folder are cleared; the service stays selected for
                // the next account.
                formularioImportacion.limpiar();
            }
        });

        actividades = view.findViewById(R.id.actividades);
        numero = view.findViewById(R.id.numero);
        desde = view.findViewById(R.id.desde);
        hasta = view.findViewById(R.id.hasta);
        // The range defaults to one month back up to now.
        fechaDesde.add(Calendar.MONTH, -1);
        configurarFecha(desde, fechaDesde);
        configurarFecha(hasta, fechaHasta);
        tipoArchivo = view.findViewById(R.id.tipoArchivo);
        iniciar = view.findViewById(R.id.iniciar);
        cancelar = view.findViewById(R.id.cancelar);
        lineas = view.findViewById(R.id.lineas);
        iniciar.setOnClickListener(v -> iniciar());
        cancelar.setOnClickListener(v -> {
            // The task stops at its next step; the call under way ends as it would
            AsyncTask<?, ?, ?> task = taskEnEjecucion;
            if (task != null)
                task.cancel(false);
        });

        // The accounts chosen last time: the export account first
        ArrayList<Tracker> ultimas = usuariosSQL.obtenerUltimasCuentas();
        // Index 0 is the export account and the rest are import accounts; a null entry is skipped.
        // For example [A, null, C] fills the export form with A and lists only C.
        for (int i = 0; i < ultimas.size(); i++) {
            if (ultimas.get(i) == null)
                continue;
            if (i == 0) {
                formularioExportacion.mostrar(ultimas.get(i));
                // The weight box comes back from the export account, where iniciar stored it.
                peso.setChecked(ultimas.get(i).isSincronizarPeso());
            } else {
                cuentasImportacion.add(ultimas.get(i));
            }
        }
        adaptadorImportacion.notifyDataSetChanged();
        return view;
    }

    private void configurarFecha(Button boton, Calendar fecha) {
        boton.setText(DateFormat.getDateInstance().format(fecha.getTime()));
        boton.setOnClickListener(v -> new DatePickerDialog(requireContext(), (picker, anio, mes, dia) -> {
            // The picker writes into the fragment's own Calendar, so iniciar reads the chosen day;
            // the time of day already in it is kept.
            fecha.set(anio, mes, dia);
            boton.setText(DateFormat.getDateInstance().format(fecha.getTime()));
        }, fecha.get(Calendar.YEAR), fecha.get(Calendar.MONTH), fecha.get(Calendar.DAY_OF_MONTH)).show());
    }

    private void iniciar() {
        Tracker exportacion = formularioExportacion.crearCuenta(true);
        // A null account has already shown its reason, so nothing more is added.
        if (exportacion == null)
            return;
        if (cuentasImportacion.isEmpty()) {
            agregarLinea(getString(R.string.falta_importacion), true);
            return;
        }
        exportacion.setSincronizarPeso(peso.isChecked());
        // The export account is stored only after both forms are known to be valid, with the
        // weight choice on it.
        usuariosSQL.insertarCuenta(exportacion, true);
        // The id order matches what onCreateView reads back: export id 5 with imports 7 and 9 is
        // stored as [5, 7, 9].
        int[] ids = new int[cuentasImportacion.size() + 1];
        ids[0] = exportacion.getId();
        for (int i = 0; i < cuentasImportacion.size(); i++)
            ids[i + 1] = cuentasImportacion.get(i).getId();
        usuariosSQL.insertarUltimasCuentas(ids);

        String tipo = tipoArchivo.getCheckedRadioButtonId() == R.id.gpx ? PropiedadesTracker.TIPO_ARCHIVO_GPX : PropiedadesTracker.TIPO_ARCHIVO_TCX;
        DescargarActividadesTask task;
        if (actividades.getCheckedRadioButtonId() == R.id.ultimas) {
            int n;
            try {
                // An empty or non-numeric field stops the run with a message before the task is
                // made; the parsed value is passed on as it is.
                n = Integer.parseInt(numero.getText().toString());
            } catch (NumberFormatException e) {
                agregarLinea(getString(R.string.falta_numero), true);
                return;
            }
            task = new DescargarActividadesTask(this, exportacion, n, tipo);
        } else if (actividades.getCheckedRadioButtonId() == R.id.entreFechas) {
            // Working on clones keeps the picked dates intact; the start is moved to 00:00:00.000
            // of its day.
            Calendar inicio = (Calendar) fechaDesde.clone();
            inicio.set(Calendar.HOUR_OF_DAY, 0);
            inicio.set(Calendar.MINUTE, 0);
            inicio.set(Calendar.SECOND, 0);
            inicio.set(Calendar.MILLISECOND, 0);
            // Cloning inicio and then setting the instant of fechaHasta keeps the start's calendar
            // settings; the end becomes 23:59:59 of the last day, with the milliseconds left from
            // fechaHasta. A to-date held at 09:05 thus covers the whole of that day.
            Calendar fin = (Calendar) inicio.clone();
            fin.setTimeInMillis(fechaHasta.getTimeInMillis());
            fin.set(Calendar.HOUR_OF_DAY, 23);
            fin.set(Calendar.MINUTE, 59);
            fin.set(Calendar.SECOND, 59);
            task = new DescargarActividadesTask(this, exportacion, inicio, fin, tipo);
        } else {
            // Neither range chosen: every activity of the account.
            task = new DescargarActividadesTask(this, exportacion, tipo);
        }
        // The screen is reset and the buttons swapped before the task starts;
        // ejecutarPostImportacion swaps them back.
        lineas.setText("");
        iniciar.setEnabled(false);
        cancelar.setEnabled(true);
        Notificaciones.mostrarNotificacion(requireContext(), false, true);
        task.execute();
    }

    /**
     * Called by the running task from its background thread: it only keeps it, for the cancel.
     */
    void setTaskEnEjecucion(AsyncTask<?, ?, ?> task) {
        taskEnEjecucion = task;
    }

    void agregarLinea(String texto, boolean esError) {
        // The newline makes each call one line; an error line is red over its whole length.
        SpannableString linea = new SpannableString(texto + "\n");
        if (esError)
            linea.setSpan(new ForegroundColorSpan(Color.rgb(198, 40, 40)), 0, linea.length(), 0);
        lineas.append(linea);
    }

    /**
     * Uploads the downloaded activities, and the weight when the export account read it, to each
     * import account.
     */
    void ejecutarImportacion(ArrayList<Actividad> actividadesDescargadas, Peso pesoExportacion) {
        // Kept so that the end of the run, however it ends, can delete these activities' files.
        actividadesExportadas = actividadesDescargadas;
        new ImportarActividadesTask(new ArrayList<>(cuentasImportacion), actividadesDescargadas, pesoExportacion).execute();
    }

    /**
     * Ends the run, whether it finished, failed or was cancelled.
     */
    void ejecutarPostImportacion(boolean error) {
        // Cleared first, so a later cancel press no longer reaches a finished task.
        taskEnEjecucion = null;
        // Files are deleted before the context check, so they go even when the fragment is no
        // longer attached.
        for (Actividad actividad : actividadesExportadas)
            actividad.getCuenta().eliminarArchivoActividad(actividad);
        actividadesExportadas = new ArrayList<>();
        Context contexto = getContext();
        // A detached fragment has no views or context to update; the cleanup above has already
        // run.
        if (contexto == null)
            return;
        agregarLinea(getString(error ? R.string.exportacion_interrumpida : R.string.exportacion_terminada), error);
        iniciar.setEnabled(true);
        cancelar.setEnabled(false);
        Notificaciones.mostrarNotificacion(contexto, false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returned no data, leaves the form as it was.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        if (requestCode == RC_CARPETA_EXPORTACION)
            formularioExportacion.setCarpeta(data.getData());
        else if (requestCode == RC_CARPETA_IMPORTACION)
            formularioImportacion.setCarpeta(data.getData());
    }

    /**
     * One account form: the service, and the identifier and password, or the folder.
     */
    private class Formulario {
        private final Spinner servicio;
        private final EditText usuario;
        private final EditText password;
        private final Button carpeta;
        /**
         * Only read for folder-type services; limpiar resets it to null.
         */
        private Uri uriCarpeta;

        Formulario(View vista, int codigoCarpeta) {
            servicio = vista.findViewById(R.id.servicio);
            usuario = vista.findViewById(R.id.usuario);
            password = vista.findViewById(R.id.password);
            carpeta = vista.findViewById(R.id.carpeta);
            servicio.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, PropiedadesTracker.getListaNombresTracker()));
            servicio.setOnItemSelectedListener(new AjustesActivity.Seleccion(position -> {
                // Folder-type services show the folder button and hide the identifier and password
                // fields; the others show the reverse.
                boolean directorio = getPropiedades().getTipoAutenticacion() == PropiedadesTracker.TIPO_AUTENTICACION_DIRECTORIO;
                carpeta.setVisibility(directorio ? View.VISIBLE : View.GONE);
                usuario.setVisibility(directorio ? View.GONE : View.VISIBLE);
                password.setVisibility(directorio ? View.GONE : View.VISIBLE);
            }));
            carpeta.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), codigoCarpeta));
        }

        private PropiedadesTracker getPropiedades() {
            // The spinner position is an index into PropiedadesTracker.values(), as mostrar uses
            // ordinal(), so getListaNombresTracker must list names in the enum's order.
            return PropiedadesTracker.values()[servicio.getSelectedItemPosition()];
        }

        void setCarpeta(Uri uri) {
            uriCarpeta = uri;
            carpeta.setText(uri.toString());
        }

        void mostrar(Tracker cuenta) {
            servicio.setSelection(cuenta.getPropiedadesTracker().ordinal(), false);
            if (cuenta.getPropiedadesTracker().getTipoAutenticacion() == PropiedadesTracker.TIPO_AUTENTICACION_DIRECTORIO)
                setCarpeta(Uri.parse(cuenta.getUsuario()));
            // The identifier and password fields are filled even for folder services, where they
            // stay hidden; for those the stored user is also the folder's URI string, set as the
            // folder above.
            usuario.setText(cuenta.getUsuario());
            password.setText(cuenta.getPasswordDescifrado());
        }

        void limpiar() {
            usuario.setText("");
            password.setText("");
            uriCarpeta = null;
            carpeta.setText(R.string.elegir_carpeta);
        }

        /**
         * @return the account of the form (0 export, 1 import), or null with the reason shown
         */
        Tracker crearCuenta(boolean exportacion) {
            PropiedadesTracker propiedades = getPropiedades();
            boolean directorio = propiedades.getTipoAutenticacion() == PropiedadesTracker.TIPO_AUTENTICACION_DIRECTORIO;
            // For folders the identifier is the URI string, otherwise the trimmed text; an
            // unchosen folder and a blank field both give an empty identifier and stop here.
            String identificador = directorio ? (uriCarpeta == null ? "" : uriCarpeta.toString()) : usuario.getText().toString().trim();
            if (identificador.isEmpty()) {
                agregarLinea(getString(directorio ? R.string.elija_carpeta : R.string.falta_identificador, getString(R.string.email)), true);
                return null;
            }
            // A new, unsaved account gets -1 as id; Tracker.build can return null for the service,
            // which is reported below.
            Tracker cuenta = Tracker.build(propiedades.getNombreClase(), requireContext().getApplicationContext(), -1, exportacion ? 0 : 1);
            if (cuenta == null) {
                agregarLinea(getString(R.string.servicio_no_disponible, propiedades.getNombreTracker()), true);
                return null;
            }
            cuenta.setUsuario(identificador);
            // The password is kept encrypted through CifradoUtils; folder accounts have none.
            cuenta.setPasswordCifrado(directorio ? null : CifradoUtils.cifrar(password.getText().toString()));
            cuenta.setSoloTipoActividad(propiedades.getTipoActividadesPorDefecto());
            return cuenta;
        }
    }

    /**
     * Logs in to each import account, uploads each activity and the weight, and logs out; every
     * step is a line.
     */
    private class ImportarActividadesTask extends AsyncTask<Void, String, Boolean> {
        private final ArrayList<Tracker> cuentas;
        private final ArrayList<Actividad> actividadesImportar;
        private final Peso pesoImportar;

        ImportarActividadesTask(ArrayList<Tracker> cuentas, ArrayList<Actividad> actividadesImportar, Peso pesoImportar) {
            this.cuentas = cuentas;
            this.actividadesImportar = actividadesImportar;
            this.pesoImportar = pesoImportar;
            // init runs in the constructor, so on the thread that creates the task, before
            // doInBackground.
            for (Tracker cuenta : cuentas)
                cuenta.init();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Registers itself first so the cancel button can reach it.
            setTaskEnEjecucion(this);
            for (Tracker cuenta : cuentas) {
                // Cancellation is checked before each account and each activity; an upload under
                // way is not interrupted.
                if (isCancelled())
                    return false;
                publishProgress(IUUtils.getString(R.string.importando_actividades, cuenta));
                // Logged in as DescargarActividadesTask does, so the account keeps the list it loads
                // to tell duplicates
                cuenta.setError(null);
                try {
                    cuenta.iniciarSesion();
                } catch (Exception e) {
                    cuenta.escribirExcepciones(e);
                    cuenta.setError(ErrorTracker.ERROR_CONEXION);
                }
                // Only an error marked blocking skips the account; others let the uploads go on.
                if (cuenta.getError() != null && cuenta.getError().isBloqueanteEnSincronizacion()) {
                    // The second value only marks the line as an error; onProgressUpdate looks at
                    // the count of values, not at the text.
                    publishProgress(IUUtils.getString(cuenta.getError().getMensajeErrorExportImport(), cuenta), "error");
                    continue;
                }
                for (int i = 0; i < actividadesImportar.size(); i++) {
                    if (isCancelled())
                        return false;
                    Actividad actividad = actividadesImportar.get(i);
                    publishProgress(IUUtils.getString(R.string.importando_actividad, i + 1, actividad));
                    cuenta.subirActividadSync(actividad);
                    if (cuenta.getError() != null)
                        publishProgress(IUUtils.getString(cuenta.getError().getMensajeErrorExportImport(), cuenta), "error");
                    else
                        publishProgress(IUUtils.getString(R.string.actividad_importada, i + 1));
                }
                if (pesoImportar != null) {
                    publishProgress(IUUtils.getString(R.string.guardando_peso));
                    // The weight is saved after the activities and reported like them.
                    cuenta.guardarPesoSync(pesoImportar);
                    if (cuenta.getError() != null)
                        publishProgress(IUUtils.getString(R.string.error_guardando_peso), "error");
                    else
                        publishProgress(IUUtils.getString(R.string.peso_guardado));
                }
                cuenta.cerrarSesionSync();
            }
            // Reaching the end means the task was not cancelled, so onPostExecute reports success
            // even if single uploads failed.
            return true;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            agregarLinea(progress[0], progress.length > 1);
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            ejecutarPostImportacion(!resultado);
        }

        @Override
        protected void onCancelled() {
            // After a cancel onPostExecute is not called; each account is disconnected and the run
            // ends as interrupted.
            for (Tracker cuenta : cuentas)
                cuenta.desconectar();
            ejecutarPostImportacion(true);
        }
    }
}
