package com.valtaria.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.valtaria.Datos;
import com.valtaria.Entorno;
import com.valtaria.R;
import com.valtaria.iu.NuevaCuentaActivity;
import com.valtaria.preferences.Preferencias;
import com.valtaria.servidores.RuntasticServidor;
import com.valtaria.servidores.ServidorHttps;
import com.valtaria.servidores.Usuario;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sync.SincronizacionScheduler;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RuntasticTest {

    private Context contexto;
    private ServidorHttps servidor;
    private Usuario ana;

    @Before
    public void setUp() throws Exception {
        contexto = Entorno.iniciar();
        Entorno.instaladaDesdeTienda(contexto);
        RuntasticServidor runtastic = new RuntasticServidor("YOUR_APP_SECRET");
        servidor = new ServidorHttps(runtastic);
        ana = runtastic.sesiones.anadir(new Usuario("7", "ana@correo.es", "secreta"));
        ana.entrenos.add(Datos.entreno("101", "1", Datos.haceHoras(30), 20));
        ana.entrenos.add(Datos.entreno("102", "3", Datos.haceHoras(20), 20));
        Calendar desde = Calendar.getInstance();
        desde.add(Calendar.DATE, -3);
        new Preferencias(contexto).setFechaComienzoSincronizacion(desde);
    }

    @After
    public void tearDown() {
        servidor.close();
    }

    private void anadirCuenta(PropiedadesTracker servicio, String usuario, String password, Uri carpeta) {
        NuevaCuentaActivity activity = Robolectric.buildActivity(NuevaCuentaActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.servicio)).setSelection(servicio.ordinal());
        Entorno.ejecutarPendientes();
        if (carpeta != null) {
            activity.findViewById(R.id.carpeta).performClick();
            shadowOf(activity).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK, new Intent().setData(carpeta));
        }
        ((EditText) activity.findViewById(R.id.usuario)).setText(usuario);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.anadir).performClick();
        Entorno.ejecutarPendientes();
    }

    @Test
    public void cuentaRuntasticSeSincronizaConUnaCarpeta() throws Exception {
        anadirCuenta(PropiedadesTracker.ADIDAS_RUNNING, "ana@correo.es", "secreta", null);
        Tracker runtastic = BDSingleton.getInstance().obtenerCuentas().get(0);
        assertEquals(2, runtastic.getActividades().size());

        Datos.tcx("deporte", "carrera.tcx", Datos.haceHoras(10), 15);
        anadirCuenta(PropiedadesTracker.DIRECTORIO, null, null, Datos.carpeta("deporte"));
        assertEquals(2, BDSingleton.getInstance().obtenerCuentas().size());

        SincronizacionScheduler.sincronizacionManual(contexto);
        Entorno.ejecutarPendientes();
        assertEquals(3, ana.entrenos.size());
        assertTrue(Datos.archivo("deporte", "carrera.tcx").exists());
        assertEquals(3, Datos.archivo("deporte", "").listFiles().length);
    }
}
