package com.valtaria.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.billingclient.api.BillingClient;
import com.valtaria.R;
import com.valtaria.iu.MyApplication;

/**
 * The store: whether the paid version was bought, and whether this copy came from the store.
 */
public final class TiendaUtils {

    public static final String PRODUCTO_PAGO = "version_pago";
    private static final String INSTALADOR_TIENDA = "com.android.vending";

    private TiendaUtils() {
    }

    public static boolean isPaidVersion() {
        return BillingClient.newBuilder(MyApplication.getInstance()).build().isPurchased(PRODUCTO_PAGO);
    }

    /**
     * A copy that the store did not install is pirated, as the package manager records its
     * installer. With interactivo the user is told so.
     *
     * @return true when the sync must not run
     */
    @SuppressWarnings("deprecation")
    public static boolean comprobarVersionPirata(Context contexto, boolean interactivo, String[] usuarios) {
        PackageManager pm = contexto.getPackageManager();
        String instalador;
        try {
            instalador = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? pm.getInstallSourceInfo(contexto.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(contexto.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            instalador = null;
        }
        boolean pirata = !INSTALADOR_TIENDA.equals(instalador);
        if (pirata && interactivo) {
            new AlertDialog.Builder(contexto)
                    .setMessage(contexto.getString(R.string.version_pirata))
                    .setPositiveButton(contexto.getString(R.string.aceptar), null)
                    .show();
        }
        return pirata;
    }
}
