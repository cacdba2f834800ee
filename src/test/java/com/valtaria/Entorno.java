package com.valtaria;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.valtaria.sql.BDSingleton;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a fresh state for each test (the singletons hold the previous test's database) and
 * WorkManager on the calling thread, as work-testing's helper would (not on Maven Central).
 */
public final class Entorno {

    static final Executor SYNC = Runnable::run;

    private Entorno() {
    }

    public static Context iniciar() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        poner(BDSingleton.class, "INSTANCE", null);
        // AsyncTasks run where they are started, so a test sees their result at once
        ShadowPausedAsyncTask.overrideExecutor(SYNC);
        Configuration config = new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG)
                .setExecutor(SYNC).setTaskExecutor(SYNC).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(contexto, config, new WorkManagerTaskExecutor(SYNC), true));
        // A validated Wi-Fi network, so work that needs the network runs when it is enqueued
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capacidades = ShadowNetworkCapabilities.newInstance();
        shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(capacidades).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capacidades);
        return contexto;
    }

    /**
     * The copy installed from the store, as the package manager records it.
     */
    public static void instaladaDesdeTienda(Context contexto) {
        shadowOf(contexto.getPackageManager()).setInstallSourceInfo(contexto.getPackageName(), "com.android.vending", "com.android.vending");
    }

    public static void ejecutarPendientes() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void poner(Class<?> clase, String campo, Object valor) throws Exception {
        Field f = clase.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, valor);
    }
}
