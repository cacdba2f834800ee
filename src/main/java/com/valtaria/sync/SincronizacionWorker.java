/*
 * Runs one sync pass on WorkManager's background thread by delegating to a SincronizacionBean
 * created for each worker instance. When WorkManager stops the work early, onStopped forwards to
 * the bean's onDestroy.
 */
package com.valtaria.sync;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SincronizacionWorker extends Worker {

    /**
     * Instancia que contiene el código necesario para tener funcionando la sincronizacion
     */
    private SincronizacionBean sincronizacionBean;

    public SincronizacionWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        sincronizacionBean = new SincronizacionBean(context);
    }

    @Override
    public Result doWork() {
        Log.d(SincronizacionWorker.class.getName(), "Empieza sincronización por Worker");

        sincronizacionBean.sincronizar();

        // Reports success once sincronizar returns, whatever it did.
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        sincronizacionBean.onDestroy();
    }
}
