/*
 * Runs the first sync of a newly added account away from the main thread. The constructor
 * initialises the account, then doInBackground logs in, fetches activities and logs out. Log
 * messages are published along the way, and each is shown on the activity and stored on the main
 * thread. onPostExecute disconnects the account and hands the boolean result to the activity.
 */
package com.valtaria.iu;

import android.os.AsyncTask;

import com.valtaria.R;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sql.MensajeLog;
import com.valtaria.trackers.commons.Tracker;

public class SincronizarNuevaCuentaTask extends AsyncTask<Void, MensajeLog, Boolean> {
    private Tracker nuevaCuenta;
    private NuevaCuentaActivity nuevaCuentaActivity;

    SincronizarNuevaCuentaTask(NuevaCuentaActivity nuevaCuentaActivity, Tracker nuevaCuenta) {
        this.nuevaCuentaActivity = nuevaCuentaActivity;
        this.nuevaCuenta = nuevaCuenta;
        // init runs on the creating thread, before execute, so the background steps start from an
        // initialised account.
        nuevaCuenta.init();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        publishProgress(MensajeLog.build(nuevaCuentaActivity, 2, R.string.vacio, nuevaCuenta));
        publishProgress(MensajeLog.build(nuevaCuentaActivity, 0, R.string.anadiendo_cuenta, nuevaCuenta));
        nuevaCuenta.iniciarSesionSync();
        if (nuevaCuenta.getError() != null) {
            publishProgress(MensajeLog.build(nuevaCuentaActivity, 1, nuevaCuenta.getError().getMensajeErrorSincronizacion(), nuevaCuenta));
            // A non-blocking login error is only logged, and the task still tries to fetch
            // activities.
            if (nuevaCuenta.getError().isBloqueanteEnSincronizacion())
                return false;
        }
        nuevaCuenta.obtenerActividadesSync();
        if (nuevaCuenta.getError() != null) {
            publishProgress(MensajeLog.build(nuevaCuentaActivity, 1, nuevaCuenta.getError().getMensajeErrorSincronizacion(), nuevaCuenta));
            // Any error while fetching activities returns false, so cerrarSesionSync is skipped in
            // that case.
            return false;
        }
        nuevaCuenta.cerrarSesionSync();
        publishProgress(MensajeLog.build(nuevaCuentaActivity, 0, R.string.cuenta_anadida, nuevaCuenta));
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean resultado) {
        // The account is disconnected whether the result is true or false.
        nuevaCuenta.desconectar();
        nuevaCuentaActivity.terminarSincronizacion(resultado);
    }

    @Override
    protected void onProgressUpdate(MensajeLog... progress) {
        // Only the first message is handled, which is enough because doInBackground publishes one
        // message per call.
        if (progress.length > 0) {
            nuevaCuentaActivity.mostrarSincronizacion(progress[0]);
            BDSingleton.getInstance().insertarMensaje(progress[0]);
        }
    }
}
