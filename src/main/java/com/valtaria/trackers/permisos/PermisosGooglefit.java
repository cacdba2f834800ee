/*
 * Keeps one Google API client per process, with fitness history, sessions and Google sign-in, plus
 * static flags for the connection state, the signed-in email and a forced re-sign-in. The
 * constructors take a host activity or fragment, which must implement InterfazActualizable, or a
 * bare context, and each one builds the shared client if it is not yet built. When the client
 * connects with forzar set, it signs out on a worker thread, clears the state and asks again. The
 * host forwards sign-in results to onActivityResult, which records the email and tells the host.
 * The public request methods pedirPermisosGooglefit and forzarPermisosGooglefit show a dialog
 * saying Google Fit is unavailable and return, without sign-in or permission requests.
 */
package com.valtaria.trackers.permisos;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.valtaria.R;

import java.util.ArrayList;
import java.util.List;

public class PermisosGooglefit {

    /**
     * Static, so every instance sees the same email; it is set on a successful sign-in and cleared
     * after a forced sign-out.
     */
    private static String email;

    public interface InterfazActualizable{
        /**
         * The activity and fragment constructors cast their host to this type, so a host that does
         * not implement it throws ClassCastException.
         */
        void escribirUsuarioGooglefit(String email);
    }

    /**
     * Matched in onActivityResult to pick out the sign-in result; REQUEST_PERMISSIONS_REQUEST_CODE
     * tags the permission request so the host's callback can recognise the reply.
     */
    public static final int RC_SIGN_IN = 53;
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    private static GoogleSignInOptions gso;
    private static GoogleApiClient mClient;
    /**
     * showPermissionAlertDialog shows its dialog only while this is true.
     */
    private boolean mostrarError;
    private InterfazActualizable interfazActualizable;
    private static boolean conectado;
    /**
     * Static and read in onConnected: while true, each connection signs the account out, and the
     * flag is cleared only when that succeeds.
     */
    private static boolean forzar;
    private Context context;
    private FragmentActivity activity;

    public static boolean isConectado() {
        return conectado;
    }

    public PermisosGooglefit(FragmentActivity activity){
        interfazActualizable = (InterfazActualizable)activity;
        this.activity = activity;
        context = activity;
        inicializar();
    }

    /**
     * The activity and the context both come from the fragment's host, so the fragment must be
     * attached when this runs.
     */
    public PermisosGooglefit(Fragment fragment){
        interfazActualizable = (InterfazActualizable)fragment;
        activity = fragment.getActivity();
        context = fragment.getActivity();
        inicializar();
    }

    /**
     * No activity or host interface is set, so both dialog methods return early; this suits
     * callers that only need getmClient.
     */
    public PermisosGooglefit(Context context){
        this.context = context;
        inicializar();
    }

    /**
     * Builds the options and client only once per process, on the application context, so the
     * shared client holds on to no activity; later instances reuse it.
     */
    private void inicializar(){
        if (gso == null) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope(Scopes.EMAIL))
                    .requestEmail()
                    .build();
        }
        if (mClient == null) {
            mClient = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.SESSIONS_API)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(
                            new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    Log.i("GoogleApiClient", "Connected!!");
                                    // await() blocks until sign-out ends, which must not happen on
                                    // the main thread where this callback arrives, so it runs on
                                    // its own thread.
                                    if (forzar) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Status signOutStatus = Auth.GoogleSignInApi.signOut(mClient).await();
                                                // If sign-out fails, the state is left as it was and
                                                // forzar stays true, so the next connection tries
                                                // again.
                                                if (signOutStatus.isSuccess()) {
                                                    conectado = false;
                                                    email = null;
                                                    forzar = false;
                                                    PermisosGooglefit.this.pedirPermisosGooglefit(true);
                                                }
                                            }
                                        }).start();
                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int causa) {
                                    // Only the two known causes are logged, and any other cause is
                                    // ignored.
                                    if (causa == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                        Log.i("GoogleApiClient", "Connection lost.  Cause: Network Lost.");
                                    } else if (causa == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                        Log.i("GoogleApiClient", "Connection lost.  Reason: Service Disconnected");
                                    }
                                }
                            }
                    ).build();
        }
    }

    /**
     * Nothing in this class calls connect, so the caller must connect the shared client before
     * using it.
     */
    public GoogleApiClient getmClient() {
        return mClient;
    }

    /**
     * Muestra que Google Fit no está disponible
     */
    public boolean pedirPermisosGooglefit(boolean generarExcepcion) {
        // generarExcepcion is not read, and the result is always false, so callers see access as
        // not granted.
        mostrarGoogleFitNoDisponible();
        return false;
    }

    /**
     * True only if fine location, body sensors and, from Android 10 on, activity recognition are
     * all granted; below that version activity recognition counts as granted, since the permission
     * did not exist there.
     */
    private boolean checkPermissions() {
        int permisoUbicacion = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int permisoSensores = ActivityCompat.checkSelfPermission(context, Manifest.permission.BODY_SENSORS);
        int permisoActivity = PackageManager.PERMISSION_GRANTED;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q)
            permisoActivity = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION);
        return permisoUbicacion==PackageManager.PERMISSION_GRANTED && permisoSensores==PackageManager.PERMISSION_GRANTED
                && permisoActivity==PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A missing permission is asked for only when the system reports that no rationale is needed.
     * If nothing is left to ask for, a toast names each missing permission. The return value is
     * the grant state at entry, not the outcome of the request. Example: location denied with a
     * rationale pending and sensors granted gives an empty list, one location toast, and false.
     */
    private boolean requestPermissions() {
        int permisoUbicacion = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int permisoSensores = ActivityCompat.checkSelfPermission(context, Manifest.permission.BODY_SENSORS);
        int permisoActivity = PackageManager.PERMISSION_GRANTED;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q)
            permisoActivity = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION);
        List<String> permissionList = new ArrayList<>();
        if(permisoUbicacion!=PackageManager.PERMISSION_GRANTED) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                // On Android 10 and later, background location is requested together with fine
                // location.
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q){ // background location
                    permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
            }
        }
        if(permisoSensores!=PackageManager.PERMISSION_GRANTED) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BODY_SENSORS))
                permissionList.add(Manifest.permission.BODY_SENSORS);
        }
        if(permisoActivity!=PackageManager.PERMISSION_GRANTED) {
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q){
                if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACTIVITY_RECOGNITION))
                    permissionList.add(Manifest.permission.ACTIVITY_RECOGNITION);
            }
        }
        if(!permissionList.isEmpty()) {
            // The answer goes to the host's permission callback under request code 34, not back to
            // this method.
            ActivityCompat.requestPermissions(
                    activity,
                    permissionList.toArray(new String[]{}),
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
        else{
            // Any exception while building or showing the toasts is dropped, so the method still
            // returns the grant state.
            try{
                if(permisoUbicacion!=PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(context,
                            context.getString(R.string.permiso_ubicacion), Toast.LENGTH_LONG).show();
                if(permisoSensores!=PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(context, context.getString(R.string.permiso_sensores), Toast.LENGTH_LONG).show();
                if(permisoActivity!=PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(context, context.getString(R.string.permiso_activity_recognition), Toast.LENGTH_LONG).show();
            }catch (Exception e){

            }
        }
        return permisoUbicacion==PackageManager.PERMISSION_GRANTED && permisoSensores==PackageManager.PERMISSION_GRANTED
                && permisoActivity==PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Only shows the unavailable dialog; it does not set forzar.
     */
    public void forzarPermisosGooglefit() {
        mostrarGoogleFitNoDisponible();
    }

    /**
     * The host must forward its results here. Only RC_SIGN_IN is handled: on success this sets the
     * static state and passes the email to the host, and on a null or failed result it goes to the
     * alert dialog.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if (result != null && result.isSuccess()) {
                conectado = true;
                GoogleSignInAccount acct = result.getSignInAccount();
                email = acct.getEmail();
                interfazActualizable.escribirUsuarioGooglefit(email);
            }
            else{
                showPermissionAlertDialog();
            }
        }
    }

    /**
     * No dialog appears without an activity, while the activity is finishing, or while
     * mostrarError is false.
     */
    private void showPermissionAlertDialog(){
        if(activity==null)
            return;
        if (activity.isFinishing()) {
            return;
        }
        if (mostrarError) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.googlefit_permisos_no_activados));
            builder.setPositiveButton(context.getString(R.string.aceptar), null);
            builder.show();
        }
    }

    private void mostrarGoogleFitNoDisponible(){
        // The dialog is built from context, but the check is on activity, so a context-only
        // instance never shows it.
        if(activity == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.google_fit_no_disponible));
        builder.setPositiveButton(context.getString(R.string.aceptar), null);
        builder.show();
    }

}
