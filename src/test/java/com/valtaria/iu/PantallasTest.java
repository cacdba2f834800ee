/*
 * Each test starts a fresh environment and opens PrincipalActivity through Acciones.abrirApp.
 * abrir also clicks a side menu entry and lets pending work run. The log test stores 48 messages,
 * reloads the data and has the app reopen on the sync log, then pages through the list, checks a
 * row's colour and clears the log. The FAQ tests check the answers' links and bold spans, and
 * whether the last child of the FAQ layout is an ad. That depends on the paid product being in
 * BillingClient's static purchase set, which the paid test fills through reflection and empties in
 * its finally block.
 */
package com.valtaria.iu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.valtaria.Acciones;
import com.valtaria.Entorno;
import com.valtaria.R;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sql.MensajeLog;
import com.valtaria.utils.IUUtils;
import com.valtaria.utils.TiendaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Set;


/**
 * The screens of the launcher's side menu: the log and the FAQ.
 */
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    @Before
    public void setUp() throws Exception {
        Entorno.iniciar();
    }

    private static PrincipalActivity abrir(int pantalla) {
        PrincipalActivity activity = Acciones.abrirApp();
        ((ListView) activity.findViewById(R.id.menuLateral)).performItemClick(null, pantalla, 0);
        Entorno.ejecutarPendientes();
        return activity;
    }

    @Test
    public void elRegistroMuestraLoEscritoConLosErroresEnRojoYSeBorra() {
        BDSingleton bd = BDSingleton.getInstance();
        // The last argument is the message level; the level-1 line is the row that is later
        // checked for red text.
        bd.insertarMensaje(new MensajeLog(-1, "Realizando la sincronización", Calendar.getInstance(), 0));
        bd.insertarMensaje(new MensajeLog(-1, "No se pudo iniciar sesión", Calendar.getInstance(), 1));
        bd.insertarMensaje(new MensajeLog(-1, "java.lang.IllegalStateException", Calendar.getInstance(), 3));
        // 45 plain messages make 48 in all, more than fit on the first page.
        for (int i = 0; i < 45; i++)
            bd.insertarMensaje(new MensajeLog(-1, "Mensaje " + i, Calendar.getInstance(), 0));
        // As the app starts again
        bd.actualizarDatos();
        // Makes the app open on the sync log instead of the accounts screen, as the title check
        // confirms.
        IUUtils.setSyncUltimaPantalla(true);
        PrincipalActivity activity = Acciones.abrirApp();
        assertEquals("Registro de sincronización", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        ListView lista = activity.findViewById(R.id.listaMensajes);
        // The newest 40 first, and a button for the older ones
        assertEquals(41, lista.getAdapter().getCount());
        assertEquals("Mensaje 44", ((MensajeLog) lista.getItemAtPosition(0)).getMensaje());
        // Clicking the extra row loads the older messages, and the list grows to 48 rows.
        lista.getAdapter().getView(40, null, lista).performClick();
        assertEquals(48, lista.getAdapter().getCount());
        MensajeLog error = (MensajeLog) lista.getItemAtPosition(45);
        assertEquals("No se pudo iniciar sesión", error.getMensaje());
        TextView fila = lista.getAdapter().getView(45, null, lista).findViewById(R.id.mensaje);
        // Color.rgb(198, 40, 40) is the red that the adapter gives to this error row.
        assertEquals(Color.rgb(198, 40, 40), fila.getCurrentTextColor());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_borrar_registro, 0);
        // After the delete action the list keeps a single row and the database holds no messages.
        assertEquals(1, lista.getAdapter().getCount());
        assertTrue(bd.obtenerMensajesPorFecha(null).isEmpty());
        // Reading the log, by id and by date, leaves no cursor open
        for (Throwable abierto : ShadowCloseGuard.getErrors())
            assertFalse(abierto.getMessage(), abierto.getMessage().contains("Cursor"));
    }

    @Test
    public void lasPreguntasFrecuentesMuestranSusRespuestasYElAnuncioEnLaVersionGratuita() {
        PrincipalActivity activity = abrir(PrincipalActivity.PANTALLA_FAQ);
        TextView respuesta13 = activity.findViewById(R.id.respuesta13);
        // LinkMovementMethod makes the single URLSpan in this answer clickable.
        assertTrue(respuesta13.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) respuesta13.getText()).getSpans(0, respuesta13.length(), URLSpan.class).length);
        TextView respuesta14 = activity.findViewById(R.id.respuesta14);
        // Answer 14 carries two bold or italic spans and starts with its fixed text.
        assertEquals(2, ((Spanned) respuesta14.getText()).getSpans(0, respuesta14.length(), StyleSpan.class).length);
        assertTrue(respuesta14.getText().toString().startsWith("Actividades nuevas"));
        LinearLayout faq = (LinearLayout) respuesta14.getParent();
        // In the free version the last child of the FAQ layout is the AdView.
        View anuncio = faq.getChildAt(faq.getChildCount() - 1);
        assertTrue(anuncio instanceof AdView);
        assertEquals("Anuncio", ((AdView) anuncio).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void laVersionDePagoNoMuestraAnuncio() throws Exception {
        // compras is a static field, so get(null) reaches the shared set; adding PRODUCTO_PAGO
        // makes the app see the paid product.
        Field compras = BillingClient.class.getDeclaredField("compras");
        compras.setAccessible(true);
        ((Set<String>) compras.get(null)).add(TiendaUtils.PRODUCTO_PAGO);
        // The finally block empties the set, so later tests in the same run see the free version
        // again.
        try {
            PrincipalActivity activity = abrir(PrincipalActivity.PANTALLA_FAQ);
            LinearLayout faq = (LinearLayout) ((View) activity.findViewById(R.id.respuesta14)).getParent();
            assertTrue(faq.getChildAt(faq.getChildCount() - 1) instanceof TextView);
            // Searches the whole window for a view tagged with AdView.class, not just the FAQ
            // layout.
            assertNull(activity.findViewById(R.id.respuesta14).getRootView().findViewWithTag(AdView.class));
            for (int i = 0; i < faq.getChildCount(); i++)
                assertTrue(!(faq.getChildAt(i) instanceof AdView));
        } finally {
            ((Set<String>) compras.get(null)).clear();
        }
    }
}
