/*
 * Each test starts from a fresh environment with two folder accounts added through the new-account
 * screen. It then drives the accounts list, an account's screen or its errors screen through
 * Robolectric and checks both the adapter and the database. Account a's folder holds two TCX runs,
 * so the tests expect a to hold two activities; b's folder starts empty. After a screen has saved
 * something, the tests call actualizarDatos on the database singleton before reading it back.
 */
package com.valtaria.iu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import com.valtaria.Acciones;
import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.R;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sync.SincronizacionBean;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The accounts screen, an account's screen and its errors screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CuentasTest {

    private Context contexto;
    /**
     * These are the accounts at positions 0 and 1 of the stored list, in the order setUp adds
     * them.
     */
    private Tracker a;
    private Tracker b;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
        // Two runs of 12 points, 30 and 20 hours back, are written into a's folder before its
        // account is added.
        Datos.tcx("a", "a1.tcx", Datos.haceHoras(30), 12);
        Datos.tcx("a", "a2.tcx", Datos.haceHoras(20), 12);
        Acciones.anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta("a"));
        Acciones.anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta("b"));
        a = Acciones.cuenta(0);
        b = Acciones.cuenta(1);
    }

    private ListView listaCuentas(PrincipalActivity activity) {
        return activity.findViewById(R.id.listaCuentas);
    }

    @Test
    public void laListaMuestraLasCuentasYUnToqueAbreLaCuenta() {
        PrincipalActivity activity = Acciones.abrirApp();
        ListView lista = listaCuentas(activity);
        // Lays out the list's rows so that getChildAt returns them.
        shadowOf(lista).populateItems();
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("Carpeta de archivos", ((TextView) lista.getChildAt(0).findViewById(R.id.nombre)).getText().toString());
        // For a folder account the user column shows the folder's path, which ends in the folder
        // name.
        assertTrue(((TextView) lista.getChildAt(1).findViewById(R.id.usuario)).getText().toString().endsWith("/b"));

        shadowOf(lista).performItemClick(1);
        Intent abierta = shadowOf(activity).getNextStartedActivity();
        assertEquals(CuentaActivity.class.getName(), abierta.getComponent().getClassName());
        // The opened account screen gets the tapped account's id in the "cuenta" extra.
        assertEquals(b.getId(), abierta.getIntExtra("cuenta", -1));
    }

    @Test
    public void borrarUnaCuentaLaQuitaDeLaListaYDeLaBaseYLoAnota() {
        PrincipalActivity activity = Acciones.abrirApp();
        ListView lista = listaCuentas(activity);
        // Long-pressing row 0 selects account a; the listener is called directly, with no row
        // view.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        assertTrue(clicContextual(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Entorno.ejecutarPendientes();
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals(1, BDSingleton.getInstance().obtenerCuentas().size());
        BDSingleton.getInstance().actualizarDatos();
        assertEquals(b.getId(), Acciones.cuenta(0).getId());
        // The log names an account as its name followed by its user in parentheses, and a folder
        // account's user is its path. The message about a therefore has "/a)" right before
        // "eliminada".
        assertTrue(Acciones.registroContiene("/a) eliminada"));
    }

    @Test
    public void mientrasSeSincronizaNoSeBorra() throws Exception {
        PrincipalActivity activity = Acciones.abrirApp();
        ListView lista = listaCuentas(activity);
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        // The sync flag is a static field set by reflection. Entorno.iniciar does not reset it, so
        // the finally block clears it for the tests that follow.
        Entorno.poner(SincronizacionBean.class, "sincronizando", true);
        try {
            clicContextual(activity);
        } finally {
            Entorno.poner(SincronizacionBean.class, "sincronizando", false);
        }
        // The delete is refused with a toast, and both accounts stay stored.
        assertEquals(contexto.getString(R.string.espere_sincronizacion), ShadowToast.getTextOfLatestToast());
        assertEquals(2, BDSingleton.getInstance().obtenerCuentas().size());
    }

    private boolean clicContextual(PrincipalActivity activity) {
        return activity.findViewById(R.id.menu_borrar_cuenta).performClick();
    }

    @Test
    public void laPantallaDeLaCuentaGuardaSusCambiosYBorraActividades() {
        CuentaActivity activity = Robolectric.buildActivity(CuentaActivity.class,
                new Intent(contexto, CuentaActivity.class).putExtra("cuenta", a.getId())).setup().get();
        ((CheckBox) activity.findViewById(R.id.privadas)).setChecked(false);
        LinearLayout direcciones = activity.findViewById(R.id.direcciones);
        // "Send to b", then "receive from b"
        ((CheckBox) direcciones.getChildAt(0)).setChecked(false);
        BDSingleton.getInstance().actualizarDatos();
        assertFalse(BDSingleton.getInstance().obtenerCuentaPorId(a.getId()).isSincronizarPrivadas());
        assertEquals(Boolean.FALSE, BDSingleton.getInstance().obtenerDireccionSincronizacionEnviar(a).get(b.getId()));
        // Only sending to b was turned off; receiving from b keeps its true value.
        assertEquals(Boolean.TRUE, BDSingleton.getInstance().obtenerDireccionSincronizacionRecibir(a).get(b.getId()));

        ListView lista = activity.findViewById(R.id.listaActividades);
        // The activity at list position 1 is the one long-pressed and deleted, and the saved
        // account keeps only the other.
        Actividad primera = (Actividad) lista.getItemAtPosition(1);
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Entorno.ejecutarPendientes();
        BDSingleton.getInstance().actualizarDatos();
        Tracker guardada = BDSingleton.getInstance().obtenerCuentaPorId(a.getId());
        assertEquals(1, guardada.getActividades().size());
        assertFalse(guardada.getActividades().contains(primera));

        activity.findViewById(R.id.errores).performClick();
        // The errors button opens ErroresActivity for the same account id.
        Intent errores = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErroresActivity.class.getName(), errores.getComponent().getClassName());
        assertEquals(a.getId(), errores.getIntExtra("cuenta", -1));
    }

    @Test
    public void losErroresSeListanYLosElegidosSeBorran() {
        // Records one error per activity of a with b as destination, two in all, then calls
        // actualizarListaErrores before the screen opens.
        for (Actividad actividad : a.getActividades())
            BDSingleton.getInstance().insertarError(actividad, b);
        BDSingleton.getInstance().actualizarListaErrores();
        ErroresActivity activity = Robolectric.buildActivity(ErroresActivity.class,
                new Intent(contexto, ErroresActivity.class).putExtra("cuenta", a.getId())).setup().get();
        ListView lista = activity.findViewById(R.id.listaErrores);
        shadowOf(lista).populateItems();
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("2 errores de sincronización", activity.getSupportActionBar().getSubtitle().toString());
        // The destination is shown as its name with the folder path in parentheses.
        assertTrue(((TextView) lista.getChildAt(0).findViewById(R.id.destino)).getText().toString().startsWith("Carpeta de archivos ("));

        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        // The errors screen reuses the menu_borrar_cuenta id for deleting the chosen errors, and
        // only the long-pressed one goes.
        activity.findViewById(R.id.menu_borrar_cuenta).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Entorno.ejecutarPendientes();
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals(1, BDSingleton.getInstance().obtenerErrores().size());
    }
}
