package com.valtaria.trackers.permisos;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.samsung.android.sdk.healthdata.HealthDataStore;

/**
 * Asks Samsung Health on the phone for the permission to read and write its data, and hands the
 * user's name back through InterfazActualizable once it is given.
 */
public class PermisosSamsung {

    public interface InterfazActualizable {
        void escribirUsuarioSamsung(String usuario);
    }

    private HealthDataStore store;
    private InterfazActualizable interfazActualizable;
    private FragmentActivity activity;

    /**
     * The activity must implement InterfazActualizable.
     */
    public PermisosSamsung(FragmentActivity activity) {
        this(activity, (InterfazActualizable) activity);
    }

    /**
     * The fragment must be attached and implement InterfazActualizable.
     */
    public PermisosSamsung(Fragment fragment) {
        this(fragment.getActivity(), (InterfazActualizable) fragment);
    }

    /**
     * Without an activity no permission can be asked for: only what was given counts.
     */
    public PermisosSamsung(Context context) {
        store = HealthDataStore.getInstance(context);
    }

    private PermisosSamsung(FragmentActivity activity, InterfazActualizable interfazActualizable) {
        this((Context) activity);
        this.activity = activity;
        this.interfazActualizable = interfazActualizable;
    }

    public HealthDataStore getStore() {
        return store;
    }

    /**
     * @return whether the data may be read now; if not, and there is an activity, the permission is
     * asked for and the answer comes later
     */
    public boolean pedirPermisosSamsung() {
        if (store.hasPermission()) {
            if (interfazActualizable != null)
                interfazActualizable.escribirUsuarioSamsung(store.getUserName());
            return true;
        }
        if (activity != null && !activity.isFinishing()) {
            store.requestPermission(activity, concedido -> {
                if (concedido && interfazActualizable != null)
                    interfazActualizable.escribirUsuarioSamsung(store.getUserName());
            });
        }
        return false;
    }

    public void onDestroy() {
        activity = null;
        interfazActualizable = null;
    }
}
