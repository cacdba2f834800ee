/*
 * Drives the export and import screen of PrincipalActivity under Robolectric. setUp writes three
 * TCX files into folder "a", starting five, three and one day ago, creates an empty folder "b",
 * opens the app and switches the side menu to that screen. Each test picks a source account in the
 * export form and a destination account in the import form, presses iniciar, lets pending work
 * run, and then checks the log text view and the files that reached "b". The cancel test runs the
 * export on a real thread and polls the log with esperarLinea while it blocks the server.
 */
package com.valtaria.iu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.R;
import com.valtaria.servidores.RuntasticServidor;
import com.valtaria.servidores.ServidorHttps;
import com.valtaria.servidores.Usuario;
import com.valtaria.trackers.commons.PropiedadesTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    private PrincipalActivity activity;

    @Before
    public void setUp() throws Exception {
        Entorno.iniciar();
        // The starts are spread five, three and one day back, so the filters below can take
        // exactly the newest two, or just the middle one.
        Datos.tcx("a", "a1.tcx", Datos.haceHoras(24 * 5), 12);
        Datos.tcx("a", "a2.tcx", Datos.haceHoras(24 * 3), 12);
        Datos.tcx("a", "a3.tcx", Datos.haceHoras(24), 12);
        Datos.carpeta("b");
        activity = com.valtaria.Acciones.abrirApp();
        ((ListView) activity.findViewById(R.id.menuLateral)).performItemClick(null, PrincipalActivity.PANTALLA_EXPORTAR_IMPORTAR, 0);
        // Lets the screen switch finish before the tests look up the form views.
        Entorno.ejecutarPendientes();
    }

    /**
     * Selects the folder service in the given form, clicks its folder button, which starts a
     * picker activity, and answers that activity with RESULT_OK and the Uri, as a system picker
     * would.
     */
    private void elegirCarpeta(int formulario, Uri carpeta) {
        View vista = activity.findViewById(formulario);
        ((Spinner) vista.findViewById(R.id.servicio)).setSelection(PropiedadesTracker.DIRECTORIO.ordinal());
        // Runs the spinner's pending work before the folder button is clicked.
        Entorno.ejecutarPendientes();
        vista.findViewById(R.id.carpeta).performClick();
        // getNextStartedActivity takes the intent that the click started, so the result goes back
        // to the request the form made.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(carpeta));
    }

    /**
     * The export form must be filled first; clicking anadirImportacion after the import folder is
     * chosen puts "b" in the import list, which the first test finds again when it reopens the
     * screen.
     */
    private void elegirCuentas(Uri exportacion) {
        elegirCarpeta(R.id.exportacion, exportacion);
        elegirCarpeta(R.id.importacion, Datos.carpeta("b"));
        activity.findViewById(R.id.anadirImportacion).performClick();
    }

    private String lineas() {
        return ((TextView) activity.findViewById(R.id.lineas)).getText().toString();
    }

    /**
     * Waits, at most 30 s, for the export running on its own thread to write the line.
     */
    private void esperarLinea(String texto) throws InterruptedException {
        long limite = System.currentTimeMillis() + 30_000;
        // Gives up quietly after 30 s; a missing line then shows up in the caller's assertions.
        while (!lineas().contains(texto) && System.currentTimeMillis() < limite) {
            // Runs main-thread posts, so the log lines that the worker thread hands to the UI
            // reach the TextView being read.
            Entorno.ejecutarPendientes();
            Thread.sleep(20);
        }
    }

    private static String[] importadas() {
        String[] nombres = Datos.archivo("b", "").list();
        // Names are start timestamps in yyyy-MM-dd_HH-mm-ss form, so the sorted order is also the
        // time order, oldest first.
        java.util.Arrays.sort(nombres);
        return nombres;
    }

    @Test
    public void lasUltimasDosActividadesPasanDeUnaCarpetaAOtra() {
        elegirCuentas(Datos.carpeta("a"));
        ((EditText) activity.findViewById(R.id.numero)).setText("2");
        // With numero set to 2, the activities from three days ago and one day ago are exported;
        // the one from five days ago is left out.
        activity.findViewById(R.id.iniciar).performClick();
        Entorno.ejecutarPendientes();
        assertEquals(2, importadas().length);
        assertTrue(lineas(), lineas().contains("2 actividades obtenidas\n"));
        assertTrue(lineas().contains("Actividad 2 importada\n"));
        assertTrue(lineas().endsWith("Exportación terminada\n"));
        // The newest two, named by their start
        java.text.SimpleDateFormat nombre = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss'.tcx'", java.util.Locale.ENGLISH);
        // Index 0 is the older of the two, from three days ago, because of the sort in importadas.
        assertEquals(nombre.format(Datos.haceHoras(24 * 3)), importadas()[0]);
        assertEquals(nombre.format(Datos.haceHoras(24)), importadas()[1]);

        // The accounts are remembered
        ((ListView) activity.findViewById(R.id.menuLateral)).performItemClick(null, PrincipalActivity.PANTALLA_EXPORTAR_IMPORTAR, 0);
        // Reopening the screen lists the single import account added by elegirCuentas.
        assertEquals(1, ((ListView) activity.findViewById(R.id.cuentasImportacion)).getAdapter().getCount());
    }

    @Test
    public void lasActividadesEntreDosFechas() {
        elegirCuentas(Datos.carpeta("a"));
        ((RadioButton) activity.findViewById(R.id.entreFechas)).setChecked(true);
        Calendar dia = Calendar.getInstance();
        // The same day goes into both desde and hasta, so only the activity from three days ago
        // falls in the range.
        dia.setTimeInMillis(Datos.haceHoras(24 * 3));
        for (int boton : new int[]{R.id.desde, R.id.hasta}) {
            activity.findViewById(boton).performClick();
            // Each button opens its own DatePickerDialog, and the latest dialog is the one that
            // button just opened.
            DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialogo.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
            dialogo.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            Entorno.ejecutarPendientes();
        }
        activity.findViewById(R.id.iniciar).performClick();
        Entorno.ejecutarPendientes();
        assertEquals(1, importadas().length);
        assertTrue(lineas().contains("1 actividades obtenidas\n"));
    }

    @Test
    public void unaCuentaQueNoPuedeEntrarTerminaConSuMensaje() {
        // The export account points to a folder that cannot be opened, so the run stops at the
        // login stage and nothing is written to "b".
        elegirCuentas(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Ano_existe"));
        activity.findViewById(R.id.iniciar).performClick();
        Entorno.ejecutarPendientes();
        assertTrue(lineas().contains("no_existe): la carpeta no existe o no se puede usar\n"));
        assertTrue(lineas().endsWith("Exportación interrumpida\n"));
        assertEquals(0, importadas().length);
    }

    @Test
    public void cancelarDetieneLaExportacion() throws Exception {
        // The test server holds one user with a single workout that started 30 hours ago;
        // try-with-resources closes the server before the final checks.
        RuntasticServidor runtastic = new RuntasticServidor("YOUR_APP_SECRET");
        runtastic.sesiones.anadir(new Usuario("7", "ana@correo.es", "secreta"))
                .entrenos.add(Datos.entreno("101", "1", Datos.haceHoras(30), 20));
        try (ServidorHttps servidor = new ServidorHttps(runtastic)) {
            View exportacion = activity.findViewById(R.id.exportacion);
            ((Spinner) exportacion.findViewById(R.id.servicio)).setSelection(PropiedadesTracker.ADIDAS_RUNNING.ordinal());
            ((EditText) exportacion.findViewById(R.id.usuario)).setText("ana@correo.es");
            ((EditText) exportacion.findViewById(R.id.password)).setText("secreta");
            elegirCarpeta(R.id.importacion, Datos.carpeta("b"));
            activity.findViewById(R.id.anadirImportacion).performClick();
            // The export then runs on its own thread, so the test thread can keep the server's
            // monitor and press cancel while the task is waiting.
            ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
            // The service answers nothing until the cancel is pressed
            synchronized (runtastic) {
                activity.findViewById(R.id.iniciar).performClick();
                esperarLinea("Estableciendo conexión");
                activity.findViewById(R.id.cancelar).performClick();
            }
            // Both end lines start with "Exportación", so this waits for either outcome; the
            // assertion below checks which one was written.
            esperarLinea("Exportación");
        }
        assertTrue(lineas().endsWith("Exportación interrumpida\n"));
        assertEquals(0, importadas().length);
    }
}
