/*
 * Starts PrincipalActivity with an empty database and checks the first screen: the accounts title,
 * the visible new-account item and the empty-list message. It then checks the activities that two
 * toolbar items start. Each getNextStartedActivity call removes the intent it returns, so the
 * second check sees only the intent from the second action.
 */
package com.valtaria.iu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valtaria.Entorno;
import com.valtaria.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrincipalActivityTest {

    @Before
    public void setUp() throws Exception {
        Entorno.iniciar();
    }

    @Test
    public void arrancaEnLaPantallaDeCuentas() {
        // setup() takes the activity through create, start and resume before the views are read.
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        Entorno.ejecutarPendientes();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Cuentas", toolbar.getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_nueva_cuenta).isVisible());
        TextView vacia = activity.findViewById(R.id.listaCuentasVacia);
        // With no accounts stored, the empty-list message is the view that shows.
        assertEquals(View.VISIBLE, vacia.getVisibility());
        assertTrue(vacia.getText().toString().startsWith("No hay cuentas"));

        toolbar.getMenu().performIdentifierAction(R.id.menu_nueva_cuenta, 0);
        assertEquals(NuevaCuentaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().performIdentifierAction(R.id.menu_opciones_sincronizacion, 0);
        assertEquals(AjustesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
