/*
 * Schedules background syncs through WorkManager under two unique work names: a one-off manual
 * sync and a periodic automatic sync driven by user preferences. Both run SincronizacionWorker. A
 * manual sync or a full cancel re-enqueues the periodic work with force=true, which restarts its
 * timer from that moment. With force=false, an existing schedule is left as it is.
 */
package com.valtaria.sync;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.valtaria.preferences.Preferencias;

import java.util.concurrent.TimeUnit;

public class SincronizacionScheduler {
    private static final String AUTOMATIC_SYNC_WORK_NAME = "sync";
    private static final String MANUAL_SYNC_WORK_NAME = "manualSync";

    public static void sincronizacionManual(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest sincronizacionRequest = new OneTimeWorkRequest.Builder(SincronizacionWorker.class)
                .setConstraints(constraints)
                .build();
        // REPLACE cancels a pending or running manual sync and enqueues this one, so at most one
        // manual sync exists.
        WorkManager.getInstance(context).enqueueUniqueWork(MANUAL_SYNC_WORK_NAME, ExistingWorkPolicy.REPLACE, sincronizacionRequest);

        // Restarts the periodic timer so an automatic sync doesn't follow soon after this manual
        // one.
        programarSincronizacion(context, true);
    }

    public static void cancelarSincronizacionManual(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(MANUAL_SYNC_WORK_NAME);
    }

    public static void cancelarSincronizaciones(Context context) {
        // Cancels every WorkManager job of the app, not only syncs, then puts the periodic sync
        // back if it is enabled.
        WorkManager.getInstance(context).cancelAllWork();
        programarSincronizacion(context, true);
    }

    public static void programarSincronizacion(Context context, boolean force) {
        Preferencias prefs = new Preferencias(context);
        boolean sincronizacionAutomatica = prefs.getSincronizacionAutomatica();
        int sincronizacionAutomaticaIntervalo = prefs.getSincronizacionAutomaticaIntervalo();
        boolean redMovilIncluida = prefs.getSincronizacionAutomaticaRedMovil();

        if (sincronizacionAutomatica) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(redMovilIncluida ? NetworkType.CONNECTED : NetworkType.UNMETERED)
                    .setRequiresBatteryNotLow(true)
                    .build();

            // Interval in hours, with an equal initial delay, so the first run comes one interval
            // after scheduling. Example: interval 6 runs about 6h later, then every 6h. Retries
            // back off exponentially from 5 minutes.
            PeriodicWorkRequest sincronizacionRequest = new PeriodicWorkRequest.Builder(SincronizacionWorker.class, sincronizacionAutomaticaIntervalo, TimeUnit.HOURS)
                    .setInitialDelay(sincronizacionAutomaticaIntervalo, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                    .build();
            // KEEP leaves an existing schedule untouched, so changed preferences only take effect
            // when force is true.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(AUTOMATIC_SYNC_WORK_NAME, force ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, sincronizacionRequest);
        } else {
            // Turning automatic sync off removes only the periodic work; a queued manual sync
            // still runs.
            WorkManager.getInstance(context).cancelUniqueWork(AUTOMATIC_SYNC_WORK_NAME);
        }
    }
}
