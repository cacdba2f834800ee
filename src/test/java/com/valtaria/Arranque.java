/*
 * Finds the launcher activity through the package manager and builds it with Robolectric while the
 * replacement servers are open. It then drains the main looper and walks the window's view tree
 * depth first, printing visible titles, menu items and texts. The servers have to stay open for
 * the whole launch, so arrancarLanzador runs inside their try-with-resources block, which closes
 * them whether it returns or throws.
 */
package com.valtaria;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valtaria.servidores.FitbitServidor;
import com.valtaria.servidores.NikeServidor;
import com.valtaria.servidores.RidewithgpsServidor;
import com.valtaria.servidores.RunkeeperServidor;
import com.valtaria.servidores.RuntasticServidor;
import com.valtaria.servidores.ServidorHttps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * The README's start example: with the replacement servers up, Robolectric, as the host, starts the
 * manifest's launcher activity, and what the screen shows is printed. Not a test; run it with the
 * README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    /**
     * Annotated only so the Robolectric runner supplies the Android environment. Nothing is
     * asserted, so it fails only when something throws.
     */
    @Test
    public void arrancar() throws Exception {
        // The services' replacement servers stand where the app looks for the internet
        try (ServidorHttps servidores = new ServidorHttps(new RuntasticServidor("YOUR_APP_SECRET"), new FitbitServidor(),
                new NikeServidor(), new RunkeeperServidor(), new RidewithgpsServidor())) {
            arrancarLanzador();
        }
    }

    private void arrancarLanzador() throws Exception {
        // Resets the database singleton and moves WorkManager and AsyncTasks onto the calling
        // thread before any activity exists.
        Entorno.iniciar();
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.valtaria");
        // The first matching activity is used, and get(0) throws if the package declares no
        // launcher.
        ResolveInfo actividad = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(lanzador, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(actividad.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(clase, lanzador).setup();
        // Runs what the activity posted to the main looper, so that its loaded state is what gets
        // printed.
        Entorno.ejecutarPendientes();
        System.out.println("== " + actividad.activityInfo.name);
        imprimir(controller.get().getWindow().getDecorView());
    }

    private static void imprimir(View vista) {
        // A view that is not visible is skipped along with all its children.
        if (vista.getVisibility() != View.VISIBLE)
            return;
        if (vista instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) vista;
            System.out.println("[barra] " + toolbar.getTitle());
            for (int i = 0; i < toolbar.getMenu().size(); i++)
                if (toolbar.getMenu().getItem(i).isVisible())
                    System.out.println("[menú] " + toolbar.getMenu().getItem(i).getTitle());
            // Returning here keeps the toolbar's inner views, its title among them, from being
            // printed a second time.
            return;
        }
        // Edit fields are TextViews too, so their contents print; empty texts are left out.
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0)
            System.out.println(((TextView) vista).getText());
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                imprimir(((ViewGroup) vista).getChildAt(i));
    }
}
