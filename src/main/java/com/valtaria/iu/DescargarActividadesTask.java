/*
 * Downloads a tracker account's activities, and its weight when that sync is enabled, on a
 * background thread, then hands them to the fragment for import. doInBackground runs fixed phases
 * in order: sign in, weight, fetch the activity list, download each activity, and sign out.
 * Sign-in, weight, list fetch and each per-activity download allow up to three attempts. Every
 * step reports a progress line to the fragment, and a second progress argument marks that line as
 * an error. On success onPostExecute passes the account's activities and weight to
 * ejecutarImportacion; on failure or cancellation it disconnects and calls
 * ejecutarPostImportacion(true).
 */
package com.valtaria.iu;

import android.os.AsyncTask;

import com.valtaria.R;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.PropiedadesTracker;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.utils.IUUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class DescargarActividadesTask extends AsyncTask<Void, String, Boolean> {
    
    
    /**
     * Item limit. Integer.MAX_VALUE means no limit. It is passed to obtenerActividades and, when
     * no dates are set, used to trim the list.
     */
    private int numActividades;
    private String tipoArchivo;
    private ExportImportFragment fragment;
    private Tracker cuenta;
    /**
     * Date range, set only by the date constructor. A non-null desde selects range filtering
     * instead of count trimming.
     */
    private Calendar desde;
    private Calendar hasta;
    
    /**
     * No limit and no dates: keeps every activity the tracker returns.
     */
    DescargarActividadesTask(ExportImportFragment fragment,
                                    Tracker cuenta, String tipoArchivo) {
        this(fragment, cuenta, Integer.MAX_VALUE, null, null, tipoArchivo);
    }
    
    DescargarActividadesTask(ExportImportFragment fragment, Tracker cuenta,
                                    int numActividades, String tipoArchivo) {
        this(fragment, cuenta, numActividades, null, null, tipoArchivo);
    }

    /**
     * Uses Integer.MAX_VALUE as the count so the list is filtered by the date range and not by
     * count.
     */
    DescargarActividadesTask(ExportImportFragment fragment,
                             Tracker cuenta, Calendar desde, Calendar hasta, String tipoArchivo) {
        this(fragment, cuenta, Integer.MAX_VALUE, desde, hasta, tipoArchivo);
    }

    private DescargarActividadesTask(ExportImportFragment fragment, Tracker cuenta,
                                     int numActividades, Calendar desde, Calendar hasta, String tipoArchivo) {
        this.fragment = fragment;
        this.cuenta = cuenta;
        this.numActividades = numActividades;
        this.desde = desde;
        this.hasta = hasta;
        this.tipoArchivo = tipoArchivo;
        // init runs here, on the thread that builds the task, before doInBackground starts.
        cuenta.init();
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        // Registers this task with the fragment at the start of the background work.
        fragment.setTaskEnEjecucion(this);
        // Attempt counter. The "intento" suffix is only added to messages from the second attempt
        // on.
        int intentos = 1;
        // Cleared so that getError after iniciarSesion reflects only this login.
        cuenta.setError(null);
        
        while (true) {
            if (this.isCancelled()) {
                return false;
            }
            
            // Primero nos conectamos con el tracker
            try {
                publishProgress(IUUtils.getString(R.string.estableciendo_conexion, cuenta.getNombreTracker()) + (intentos > 1 ? IUUtils.getString(R.string.intento, intentos) : ""));
                cuenta.iniciarSesion();
                // A login error reported through getError, not by an exception, aborts at once
                // without retrying.
                if (cuenta.getError() != null) {
                    publishProgress(IUUtils.getString(cuenta.getError().getMensajeErrorExportImport(), cuenta), "error");
                    return false;
                }
                publishProgress(IUUtils.getString(R.string.conexion_establecida));
                break;
                
            } catch (Exception e) {
                // Each exception logs and counts an attempt. After the third failure intentos
                // becomes 4 and the task stops.
                cuenta.escribirExcepciones(e);
                intentos++;
                if (intentos > 3) {
                    publishProgress(IUUtils.getString(R.string.error_conexion, cuenta.getNombreTracker()), "error");
                    return false;
                }
            }
        }
        
        // Obtenemos el peso si procede
        if (cuenta.isSincronizarPeso()) {
            // A weight failure never aborts the task. Every exit from this loop except
            // cancellation is a break, so the activity phase still runs.
            intentos = 1;
            cuenta.setError(null);
            
            while (true) {
                if (this.isCancelled()) {
                    return false;
                }
                
                try {
                    publishProgress(IUUtils.getString(R.string.obteniendo_peso) +
                            (intentos > 1 ? IUUtils.getString(R.string.intento, intentos) : ""));
                    Peso peso = cuenta.obtenerPeso();
                    // A null weight is reported as an error but not retried.
                    if (peso == null) {
                        publishProgress(IUUtils.getString(R.string.error_obteniendo_peso), "error");
                        break;
                    } else {
                        cuenta.setPeso(peso);
                        publishProgress(IUUtils.getString(R.string.peso_obtenido));
                        break;
                    }
                    
                } catch (Exception e) {
                    cuenta.escribirExcepciones(e);
                    intentos++;
                    if (intentos > 3) {
                        publishProgress(IUUtils.getString(R.string.error_obteniendo_peso), "error");
                        break;
                    }
                }
            }
        }
        
        // Y ahora con las actividades
        if (numActividades > 0) {
            // Starts empty so the per-activity loop has a list even though it is reassigned inside
            // the try.
            ArrayList<Actividad> actividades = new ArrayList<>();
            intentos = 1;
            cuenta.setError(null);
            
            while (true) {
                if (this.isCancelled()) {
                    return false;
                }
                
                try {
                    publishProgress(IUUtils.getString(R.string.obteniendo_actividades) +
                            (intentos > 1 ? IUUtils.getString(R.string.intento, intentos) : ""));
                    
                    actividades = cuenta.obtenerActividades(numActividades, tipoArchivo);
                    // Borramos las que no se necesitan
                    if (desde == null) {
                        // Sin fechas, nos quedamos solo con las primeras numActividades
                        while (numActividades < actividades.size()) {
                            // Removing at index numActividades repeatedly cuts the tail. For
                            // example, with a limit of 5 and 8 items, index 5 is removed three
                            // times, leaving items 0–4.
                            actividades.remove(numActividades);
                        }
                    } else {
                        // Con fechas, quitamos las que quedan fuera del rango desde/hasta
                        int i = 0;
                        // i only advances when an item is kept, because remove shifts the next
                        // item into position i.
                        while (i < actividades.size()) {
                            Actividad actividad = actividades.get(i);
                            // before and after are strict, so an activity starting exactly at
                            // desde or hasta is kept.
                            if (actividad.getFechaInicio().before(desde) || actividad.getFechaInicio().after(hasta)) {
                                actividades.remove(i);
                            } else {
                                i++;
                            }
                        }
                    }

                    // The filtered list is stored on the account, and onPostExecute reads it back
                    // through cuenta.getActividades().
                    cuenta.setActividades(actividades);

                    publishProgress(IUUtils.getString(R.string.actividades_obtenidas, actividades.size()));
                    break;
                    
                } catch (Exception e) {
                    cuenta.escribirExcepciones(e);
                    intentos++;
                    if (intentos > 3) {
                        publishProgress(IUUtils.getString(R.string.error_obteniendo_actividades), "error");
                        return false;
                    }
                }
            }
            
            // Por último, descargamos cada actividad individualmente
            // numActividad cuenta las actividades procesadas, incluidas las descartadas
            int numActividad = 1;
            // After a removal, i-- lets the loop's i++ revisit the same index, which now holds the
            // next activity. numActividad still advances, so messages keep numbering by original
            // position.
            for (int i = 0; i < actividades.size(); i++) {
                intentos = 1;
                cuenta.setError(null);
                
                while (true) {
                    if (this.isCancelled()) {
                        return false;
                    }
                    
                    try {
                        Actividad act = actividades.get(i);
                        publishProgress(IUUtils.getString(R.string.guardando_actividad, numActividad, act) +
                                        (intentos > 1 ? IUUtils.getString(R.string.intento,
                                        intentos) : ""));
                        
                        // Checked first from the list data so a discarded activity is never
                        // downloaded.
                        if (act.isPrivada() && !cuenta.isSincronizarPrivadas()) {
                            publishProgress(IUUtils.getString(R.string.actividad_privada, numActividad, act));
                            actividades.remove(i);
                            i--;
                            break;
                        }
                        // Only the SOLO_GPS mode of getSincronizarDatosGps drops activities without a map.
                        if (act.isSinMapa() && cuenta.getSincronizarDatosGps() == PropiedadesTracker.SOLO_GPS) {
                            publishProgress(IUUtils.getString(R.string.actividad_no_gps, numActividad, act));
                            actividades.remove(i);
                            i--;
                            break;
                        }

                        // Downloads the activity, then updates it before the filters are applied
                        // again.
                        cuenta.bajarActividad(act);
                        act.actualizarActividad(true);

                        // Same filters as above, repeated after bajarActividad and
                        // actualizarActividad so they also apply to the activity's downloaded
                        // state.
                        if (act.isPrivada() && !cuenta.isSincronizarPrivadas()) {
                            publishProgress(IUUtils.getString(R.string.actividad_privada, numActividad, act));
                            actividades.remove(i);
                            i--;
                            break;
                        }
                        if (act.isSinMapa() && cuenta.getSincronizarDatosGps() == PropiedadesTracker.SOLO_GPS) {
                            publishProgress(IUUtils.getString(R.string.actividad_no_gps, numActividad, act));
                            actividades.remove(i);
                            i--;
                            break;
                        }

                        publishProgress(IUUtils.getString(R.string.actividad_guardada, numActividad));
                        break;

                    } catch (Exception e) {
                        cuenta.escribirExcepciones(e);
                        intentos++;
                        if (intentos > 3) {
                            // After three failed attempts the activity is dropped and the loop
                            // moves on, so one bad download does not fail the whole task.
                            cuenta.getActividades().remove(i);
                            publishProgress(IUUtils.getString(R.string.error_descarga_actividad, numActividad), "error");
                            i--;
                            break;
                        }
                    }
                }
                numActividad++;
            }
        }
        
        
        // Cerramos la sesión en el tracker
        // Si no se puede, no pasa nada, al menos ya tenemos todas las actividades descargadas
        cuenta.setError(null);
        // Sign-out problems are only reported. Both paths publish sesion_cerrada, and the task
        // still returns true.
        try {
            publishProgress(IUUtils.getString(R.string.cerrando_sesion, cuenta.getNombreTracker()));
            cuenta.cerrarSesion();
            if (cuenta.getError() != null) {
                publishProgress(IUUtils.getString(cuenta.getError().getMensajeErrorExportImport(), cuenta), "error");
            }
            publishProgress(IUUtils.getString(R.string.sesion_cerrada));
        } catch (Exception e) {
            cuenta.escribirExcepciones(e);
            publishProgress(IUUtils.getString(R.string.sesion_cerrada));
        }
        
        return true;
    }



    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            // Success path: hands the downloaded activities and weight to the fragment for import.
            fragment.ejecutarImportacion(cuenta.getActividades(), cuenta.getPeso());
        } else {
            // Failure path: the same cleanup as cancellation.
            cuenta.desconectar();
            fragment.ejecutarPostImportacion(true);
        }
    }
    
    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled.
        cuenta.desconectar();
        fragment.ejecutarPostImportacion(true);
    }
    
    @Override
    protected void onProgressUpdate(String... progress) {
        // Only the presence of a second argument matters. Its content ("error") is not read.
        if (progress.length > 1) {
            fragment.agregarLinea(progress[0], true);
        } else {
            fragment.agregarLinea(progress[0], false);
        }
    }
    
}
