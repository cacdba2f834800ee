/*
 * Shows one notification per kind of task, sync or export/import, under a fixed ID, so a later
 * "finished" call replaces the earlier "started" one in place. mostrarNotificacion is the entry
 * point. It checks the user preference, picks the channel and ID, makes sure the channels exist
 * through crearNotificationManager, and builds the tap and dismiss PendingIntents. While a task
 * runs, the notification is ongoing and carries a dismiss action whose broadcast reaches
 * CancelNotification, which cancels by the ID stored in the intent extra. ocultarNotificaciones
 * clears every notification the app has posted.
 */
package com.valtaria.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valtaria.R;
import com.valtaria.preferences.Preferencias;
import com.valtaria.utils.TiendaUtils;

public class Notificaciones {

    /**
     * Channel IDs used from Android O on; crearNotificationManager registers the sync channel only
     * in the paid version.
     */
    private static final String SYNC_CHANNEL_ID = "sync";
    private static final String EXPORT_CHANNEL_ID = "export";

    /**
     * Separate IDs let a sync and an export notification show at the same time, and reposting with
     * the same ID updates the one already shown. They also serve as PendingIntent request codes.
     */
    private static final int ID_NOTIFICATION_SYNC = 1;
    private static final int ID_NOTIFICATION_EXPORT = 2;

    /**
     * Runs on every post; creating a channel that already exists is accepted by the platform.
     * Channels only exist from Android O, hence the version check.
     */
    private static NotificationManager crearNotificationManager(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //si es Oreo o superior crear los canales de notificaciones
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //si es de pago crear el canal para las sincronizaciones
            if (TiendaUtils.isPaidVersion()) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel(SYNC_CHANNEL_ID, context.getString(R.string.sincronizar_cuentas), NotificationManager.IMPORTANCE_DEFAULT));
            }

            //crear el canal para el resto de notificaciones
            notificationManager.createNotificationChannel(
                    new NotificationChannel(EXPORT_CHANNEL_ID, context.getString(R.string.exportar_importar), NotificationManager.IMPORTANCE_DEFAULT));
        }

        return notificationManager;
    }

    private static PendingIntent crearPendingIntent(Context context, int idNotification) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch activity there is no tap target, and null is passed on to
        // setContentIntent as is.
        if (launchIntent == null)
            return null;

        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code
            // before making the new one. FLAG_IMMUTABLE exists only from API 23, hence the version
            // split.
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        // The notification ID is the request code, so the sync and export tap intents never
        // replace each other.
        return PendingIntent.getActivity(context, idNotification, launchIntent, flags);
    }

    private static String getTitulo(Context context, boolean sincronizacion) {
        return sincronizacion ? context.getString(R.string.sincronizar_cuentas) : context.getString(R.string.exportar_importar);
    }

    private static String getMensaje(Context context, boolean sincronizacion, boolean inicio) {
        if (sincronizacion)
            return inicio ? context.getString(R.string.mensaje_notificacion_sync) : context.getString(R.string.mensaje_notificacion_sync_terminada);
        else
            return inicio ? context.getString(R.string.mensaje_notificacion_export) : context.getString(R.string.mensaje_notificacion_export_terminada);
    }

    /**
     * Example: sincronizacion=true, inicio=true posts ID 1 on the "sync" channel, ongoing, with
     * the sync icon and a dismiss button. The later call with inicio=false reuses ID 1 and
     * replaces it with a non-ongoing notification that clears itself when tapped.
     */
    public static void mostrarNotificacion(Context context, boolean sincronizacion, boolean inicio) {
        Preferencias prefs = new Preferencias(context);
        // Posts nothing when the user has turned notifications off.
        if (!prefs.getNotificacionesActivadas())
            return;

        String notificationChannel;
        int idNotification;
        if (sincronizacion) {
            idNotification = ID_NOTIFICATION_SYNC;
            notificationChannel = SYNC_CHANNEL_ID;
        } else {
            idNotification = ID_NOTIFICATION_EXPORT;
            notificationChannel = EXPORT_CHANNEL_ID;
        }
        String titulo = getTitulo(context, sincronizacion);
        String mensaje = getMensaje(context, sincronizacion, inicio);
        PendingIntent pendingIntent = crearPendingIntent(context, idNotification);
        PendingIntent pendingCancelIntent = CancelNotification.getDismissIntent(context, idNotification);
        NotificationManager notificationManager = crearNotificationManager(context);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, notificationChannel)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(inicio ? R.drawable.ic_notification_sync : R.drawable.ic_notification)
                .setContentTitle(titulo)
                .setContentText(mensaje)
                .setOngoing(inicio)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
                .setContentIntent(pendingIntent)
                .setAutoCancel(!inicio);
        //crear un botón para descartar la notificación mientras la tarea está en curso
        if (inicio)
            notification.addAction(0, context.getString(R.string.descartar), pendingCancelIntent);

        // Same ID as the previous call for this kind of task, so this updates that notification
        // instead of adding a new one.
        notificationManager.notify(idNotification, notification.build());
    }

    /**
     * cancelAll removes the finished notifications too, not just the ongoing ones.
     */
    public static void ocultarNotificaciones(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public static class CancelNotification extends BroadcastReceiver {
        public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

        /**
         * The notification ID is both the request code and an extra. Sync and export dismiss
         * intents stay distinct, and onReceive knows which one to cancel.
         */
        public static PendingIntent getDismissIntent(Context context, int notificationId) {
            Intent dismissIntent = new Intent(context, CancelNotification.class);
            dismissIntent.putExtra(NOTIFICATION_ID, notificationId);
            PendingIntent pendingCancelIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingCancelIntent = PendingIntent.getBroadcast(context, notificationId, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingCancelIntent = PendingIntent.getBroadcast(context, notificationId, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            return pendingCancelIntent;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to the sync ID when the extra is missing.
            int notificationId = intent.getIntExtra(NOTIFICATION_ID, ID_NOTIFICATION_SYNC);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        }
    }
}
