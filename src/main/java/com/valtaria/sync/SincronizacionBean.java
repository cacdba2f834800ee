package com.valtaria.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.valtaria.R;
import com.valtaria.preferences.Preferencias;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sql.MensajeLog;
import com.valtaria.trackers.Directorio;
import com.valtaria.trackers.Googlefit;
import com.valtaria.trackers.Samsung;
import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.MensajeEvento;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.permisos.PermisosGooglefit;
import com.valtaria.trackers.permisos.PermisosSamsung;
import com.valtaria.utils.ActividadUtils;
import com.valtaria.utils.ArchivosUtils;
import com.valtaria.utils.IUUtils;
import com.valtaria.utils.TiendaUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class SincronizacionBean
{

    //Atributos de sincronizacion global
    private HashMap<Integer, HashMap<Integer, Boolean>> direcciones;
    /**
     * Static, so it guards against overlapping runs across every instance, not just this one. It
     * is also read through isSincronizando.
     */
    private static boolean sincronizando = false;
    private Calendar fechaComienzoSincronizacion;
    private PermisosGooglefit permisosGooglefitSincronizacion;
    private PermisosSamsung permisosSamsungSincronizacion;

    //Otros atributos
    private Context context;
    private BDSingleton bdSingleton;
    private Preferencias preferencias;

    public static boolean isSincronizando()
    {
        return sincronizando;
    }

    SincronizacionBean(Context context)
    {
        this.context = context;
        bdSingleton = BDSingleton.getInstance();
        preferencias = new Preferencias(context);
    }

    void sincronizar()
    {
        //******************************COMPROBACIÓN DE VERSION PIRATA******************************//
        if (TiendaUtils.comprobarVersionPirata(context, false, bdSingleton.getArrayUsuarios()))
        {
            // Early returns still post an event so listeners refresh. Nothing is logged and the
            // running flag is left untouched.
            EventBus.getDefault().post(new MensajeEvento());
            return;
        }

        //******************************COMPROBACIÓN DE SINCRONIZACION******************************//
        if (sincronizando)
        {
            EventBus.getDefault().post(new MensajeEvento());
            return;
        }

        //Sincronizar
        //Obtenemos las cuentas enlazadas (si no hay ninguna, no hay nada que sincronizar)
        final ArrayList<Tracker> cuentas = bdSingleton.obtenerCuentas();
        if (cuentas.isEmpty())
        {
            EventBus.getDefault().post(new MensajeEvento());
            return;
        }
        // Set only after every early return above, so those returns never leave it stuck. Both the
        // normal end and the catch block reset it.
        sincronizando = true;

        Notificaciones.mostrarNotificacion(context, true, true);
        IUUtils.setSyncUltimaPantalla(true);

        try
        {
            // Looper.prepare throws if the thread already has a Looper. That exception is
            // swallowed so a second run on the same thread can continue.
            Looper.prepare();
        }
        catch (Exception e) {}
        try
        {
            // If either constructor throws, the remaining field keeps its earlier value, null on a
            // first run, and that value is what gets passed to the accounts below.
            permisosGooglefitSincronizacion = new PermisosGooglefit(context);
            permisosSamsungSincronizacion = new PermisosSamsung(context);
        }
        catch (Exception e){}

        ArrayList<Tracker> cuentasEnError = new ArrayList<>();

        // The files directory holds only temporary activity files. It is emptied before the run
        // and again at both exits.
        ArchivosUtils.borrarArchivosDeDirectorio(context.getFilesDir());

        //Obtenemos todas las direcciones de sincronizacion
        direcciones = bdSingleton.obtenerDirecciones();

        // The default start date is the epoch, so no activity is filtered out by date. It is
        // replaced only when date filtering is enabled and a date is stored.
        fechaComienzoSincronizacion = Calendar.getInstance();
        fechaComienzoSincronizacion.setTimeInMillis(0);
        if ((preferencias.getSincronizacionPorFecha()) && preferencias.getFechaComienzoSincronizacion()!= null)
            fechaComienzoSincronizacion = preferencias.getFechaComienzoSincronizacion();

        mostrarSincronizacion(2, R.string.vacio);
        mostrarSincronizacion(0, R.string.realizando_sincronizacion);
        try
        {
            //*************************FASE 1: DESCARGAR LAS NUEVAS ACTIVIDADES*************************//
            //Descargar y guardar en BD las actividades nuevas de todas las cuentas
            for (Tracker cuenta : cuentas)
            {
                if (cuenta instanceof Samsung)
                    ((Samsung) cuenta).setPermisosSamsung(permisosSamsungSincronizacion);
                if (cuenta instanceof Googlefit)
                    ((Googlefit) cuenta).setPermisosGooglefit(permisosGooglefitSincronizacion);

                //Iniciamos la sesion de cada cuenta
                cuenta.iniciarSesionSync();
                if (cuenta.getError() != null)
                {
                    mostrarSincronizacion(1, cuenta.getError().getMensajeErrorSincronizacion(), cuenta);
                    if (cuenta.getError().isBloqueanteEnSincronizacion())
                        cuentasEnError.add(cuenta);
                }
                // Errors that are not blocking are reported and the account carries on. Only
                // blocking ones skip the account and keep it out of the later re-login.
                if (cuenta.getError() != null && cuenta.getError().isBloqueanteEnSincronizacion())
                    continue; //siguiente cuenta

                //En este punto la sesion está iniciada
                bdSingleton.modificarCuenta(cuenta);

                //Obtenemos las actividades de la cuenta
                cuenta.obtenerActividadesSync();
                // A failed fetch puts the account in cuentasEnError and closes its session.
                // gestionarErrores will then mark it as not logged in instead of logging in again.
                if (cuenta.getError() != null)
                {
                    cuentasEnError.add(cuenta);
                    mostrarSincronizacion(1, cuenta.getError().getMensajeErrorSincronizacion(), cuenta);
                    cuenta.cerrarSesionSync();
                    continue; //siguiente cuenta
                }

                final ArrayList<Actividad> actividadesNuevasSync = cuenta.getActividades(); //son todas las actividades
                final ArrayList<Actividad> actividadesEliminadas = cuenta.obtenerActividadesEliminadas();
                final ArrayList<Actividad> actividadesNuevas = cuenta.obtenerActividadesNuevas();
                // Uses the same three conditions as the phase 3 filter, so the reported count
                // matches what phase 3 will try to download.
                int actividadesSinSincronizar = 0;
                for (Actividad actividad : actividadesNuevasSync)
                    if (!actividad.isSincronizada() && !actividad.getFechaInicio().before(fechaComienzoSincronizacion)
                            && !bdSingleton.existeErrorDeActividadEnCuenta(actividad, cuenta))
                        actividadesSinSincronizar++;
                mostrarSincronizacion(0, R.string.num_actividades_sin_sincronizar, actividadesSinSincronizar, cuenta);
                //Marcamos las actividades modificadas en la base de datos
                for (Actividad actividad : actividadesNuevasSync)
                {
                    // Every fetched activity that is not new is written back, then deletions are
                    // applied, then new ones inserted. The contains test relies on
                    // Actividad.equals.
                    if (!actividadesNuevas.contains(actividad))
                        bdSingleton.modificarActividad(actividad);
                }

                //Comprueba si hay alguna actividad eliminada en el tracker
                for(Actividad actividad : actividadesEliminadas)
                    bdSingleton.eliminarActividad(actividad);

                //Comprueba si hay alguna actividad nueva. Si la hay, se inserta
                for (Actividad actividad : actividadesNuevas)
                {
                    bdSingleton.insertarActividad(actividad);
                }
            }

            //*************************FASE 2: DESCARGAR EL PESO*************************//
            //Comprobamos que la sincronizacion de peso esta activada y la cuenta seleccionada existe (sino, no guardamos peso en ninguna cuenta)
            if (preferencias.getSincronizacionPeso() && preferencias.getSincronizacionPesoIdCuenta() >= 0)
            {
                //Obtenemos la cuenta elegida y comprobamos si tiene la sesion iniciada
                Tracker cuentaPeso = null;
                for (Tracker cuenta : cuentas)
                {
                    if (cuenta.getId() == preferencias.getSincronizacionPesoIdCuenta())
                    {
                        cuentaPeso = cuenta;
                        break;
                    }
                }
                // If the chosen account is not in the list or is not logged in, the weight phase
                // is skipped without a message.
                if (cuentaPeso != null && cuentaPeso.isSesionIniciada())
                {
                    cuentaPeso.obtenerPesoSync();
                    if (cuentaPeso.getError() != null)
                        mostrarSincronizacion(1, cuentaPeso.getError().getMensajeErrorSincronizacion(), cuentaPeso);
                    else //Si no hay error, tenemos el peso, por lo que podemos enviarlo a todas las cuentas iniciadas
                    {
                        mostrarSincronizacion(0, R.string.peso_obtenido_sincronizacion, cuentaPeso);
                        for (Tracker cuenta : cuentas)
                        {
                            // Weight is never written back to its source, to accounts without a
                            // session, or to directory accounts.
                            if (!cuenta.equals(cuentaPeso) && cuenta.isSesionIniciada() && !(cuenta instanceof Directorio))
                            {
                                cuenta.guardarPesoSync(cuentaPeso.getPeso());
                                if (cuenta.getError() == null)
                                    mostrarSincronizacion(0, R.string.peso_guardado_sincronizacion, cuenta);
                                else
                                    mostrarSincronizacion(1, cuenta.getError().getMensajeErrorSincronizacion(), cuenta);
                            }
                        }
                    }
                }
            }

            //*************************FASE 3: DESCARGAR LAS ACTIVIDADES*************************//
            final ArrayList<Actividad> actividadesSincronizadas = bdSingleton.obtenerActividadesSincronizadas();
            // Both lists come from the same query but play different roles.
            // actividadesSincronizadas stays as it was before this run and drives phase 5. This
            // one grows with every activity downloaded below and is the pool searched for similar
            // activities, here and again in gestionarErrores.
            final ArrayList<Actividad> actividadesSincronizadasAcumuladas = bdSingleton.obtenerActividadesSincronizadas();
            final ArrayList<Actividad> actividadesDescargadas = new ArrayList<>();
            for (int i = 0; i < cuentas.size(); i++)
            {
                Tracker cuenta = cuentas.get(i);
                if (!cuenta.isSesionIniciada())
                    continue; //cuenta anterior

                //Recorremos todas las actividades de la cuenta
                final ArrayList<Actividad> actividadesSinSincronizar = cuenta.getActividades();
                for (int j = 0; j < actividadesSinSincronizar.size(); j++)
                {
                    Actividad actividad = actividadesSinSincronizar.get(j);
                    if(actividad.isSincronizada() || actividad.getFechaInicio().before(fechaComienzoSincronizacion))
                        continue; //actividad anterior
                    if(bdSingleton.existeErrorDeActividadEnCuenta(actividad, cuenta))
                        continue; //actividad anterior
                    else
                    {
                        cuenta.bajarActividadSync(actividad);
                        // Before the download result is checked, an error row is written for every
                        // account this activity may be sent to, as allowed by
                        // direccionSincronizada. The source account gets one only while the
                        // activity is still unsynchronised. The phases below remove each row as
                        // its target is satisfied, so whatever is left at the end is what
                        // gestionarErrores retries. No rows are written when the download reports
                        // an error but still marks the activity synchronised.
                        if (cuenta.getError() == null || !actividad.isSincronizada())
                        {
                            for (Tracker cuentaCompruebaSincronizar : cuentas)
                            {
                                if (direccionSincronizada(cuenta, cuentaCompruebaSincronizar))
                                {
                                    if (cuenta.equals(cuentaCompruebaSincronizar) && actividad.isSincronizada())
                                        continue;
                                    bdSingleton.insertarError(actividad, cuentaCompruebaSincronizar);
                                }
                            }
                        }
                        if (actividad.isSincronizada())
                        {
                            //Actualizamos la actividad en la base de datos
                            bdSingleton.modificarActividad(actividad);
                            //Comprobamos que no haya una actividad parecida a esta
                            Actividad actividadParecida = ActividadUtils.buscarActividadSemejanteSync(actividadesSincronizadasAcumuladas, actividad);
                            // A similar activity was already synchronised, possibly earlier in
                            // this same run. This copy's file and its sync and error rows are
                            // dropped, and it is linked to the existing one. Because of the
                            // continue it never reaches actividadesDescargadas, so phase 4 will
                            // not upload it.
                            if (actividadParecida != null)
                            {
                                //Eliminamos el archivo de la actividad
                                mostrarSincronizacion(0, R.string.encontrada_semejante, j + 1, actividad, actividad.getCuenta());

                                cuenta.eliminarArchivoActividad(actividad);
                                bdSingleton.eliminarSincronizacionYErrorSemejante(actividad);
                                bdSingleton.eliminarError(actividadParecida, cuenta);

                                //sincronizamos la informacion de los trackers
                                bdSingleton.sincronizarActividad(actividadParecida, actividad);

                                continue; //actividad anterior
                            }
                        }

                        if (cuenta.getError() != null)
                        {
                            mostrarSincronizacion(cuenta.getError().getTipoMensaje(), cuenta.getError().getMensajeErrorSincronizacion(), j + 1, actividad, cuenta);
                            //Eliminamos el archivo de la actividad
                            cuenta.eliminarArchivoActividad(actividad);
                        } else
                        {
                            //Sincronizamos la informacion de los trackers
                            bdSingleton.sincronizarActividad(actividad, actividad);
                            bdSingleton.eliminarError(actividad, cuenta);
                            // Added so that later downloads in this run are compared against it
                            // and are not uploaded twice.
                            actividadesSincronizadasAcumuladas.add(actividad);
                            mostrarSincronizacion(0, R.string.actividad_descargada, j + 1, actividad, cuenta);
                            actividadesDescargadas.add(actividad);
                        }
                    }
                }
            }

            //*************************FASE 4: SUBIR LAS ACTIVIDADES DESCARGADAS*************************//
            //Subir todas las nuevas actividades a todos los trackers
            for (int i = 0; i < actividadesDescargadas.size(); i++)
            {
                Actividad actividadASubir = actividadesDescargadas.get(i);
                for (Tracker cuenta : cuentas)
                {
                    // This test does not depend on the account, so break skips every remaining
                    // destination for this activity at once.
                    if (actividadASubir.getFechaInicio().before(fechaComienzoSincronizacion))
                        break; //siguiente actividad a subir

                    //Si no deben sincronizarse las actividades de un tracker, no lo sincronizamos con las demas cuentas
                    if (!direccionSincronizada(actividadASubir.getCuenta(), cuenta))
                        continue; //siguiente cuenta

                    //No subir la actividad a la misma cuenta de la que es
                    if (cuenta.equals(actividadASubir.getCuenta()))
                        continue; //siguiente cuenta

                    //Si la actividad ya existe en la cuenta, no tratamos de subirla
                    if (ActividadUtils.buscarActividadSemejanteSync(cuenta.getActividades(), actividadASubir) != null)
                    {
                        bdSingleton.eliminarError(actividadASubir, cuenta);
                        continue; //siguiente cuenta
                    }

                    //Si no hay sesion iniciada, saltamos al siguiente tracker
                    if (!cuenta.isSesionIniciada())
                        continue; //siguiente cuenta

                    if (ActividadUtils.buscarActividadSemejanteNoSincronizadaSync(cuenta, actividadASubir))
                    {
                        bdSingleton.eliminarError(actividadASubir, cuenta);
                        continue; //siguiente cuenta

                    }

                    //Intentar subir la actividad
                    final Actividad actividadCuentaSincronizada = cuenta.subirActividadSync(actividadASubir);
                    if (cuenta.getError() != null)
                    {
                        mostrarSincronizacion(cuenta.getError().getTipoMensaje(), cuenta.getError().getMensajeErrorSincronizacion(), i + 1, actividadASubir, actividadASubir.getCuenta(), cuenta);

                        //Si la actividad ya existe en el tracker, o es inadecuada, la eliminamos
                        if (cuenta.getError() == ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA || cuenta.getError() == ErrorTracker.ERROR_ACTIVIDAD_INADECUADA)
                            bdSingleton.eliminarError(actividadASubir, cuenta);
                    } else
                    {
                        mostrarSincronizacion(0, R.string.actividad_sincronizada, i + 1, actividadASubir, actividadASubir.getCuenta(), cuenta);

                        //Insertamos la actividad en la base de datos
                        bdSingleton.insertarActividad(actividadCuentaSincronizada);
                        //Sincronizamos los trackers
                        bdSingleton.sincronizarActividad(actividadASubir, actividadCuentaSincronizada);
                        //Eliminamos el error de que haya fallado la sincronizacion
                        bdSingleton.eliminarError(actividadASubir, cuenta);
                    }
                }
                //Eliminamos el archivo de la actividad de la que parte el proceso
                actividadASubir.getCuenta().eliminarArchivoActividad(actividadASubir);
            }

            //*************************FASE 5: COMPROBAR LA EXISTENCIA DE ACTIVIDADES EN LAS NUEVAS CUENTAS*************************//
            //Comprobar si las actividades de las demas cuentas ya estan sincronizadas
            for (Tracker cuenta : cuentas)
            {
                //Solo se deben comprobar las cuentas recien creadas y con sesion iniciada
                if (cuenta.isRecienAnadida() && cuenta.isSesionIniciada())
                {
                    int numActividadesDemasCuentas = 0;
                    for (Actividad actividad : actividadesSincronizadas)
                        if(!actividad.getCuenta().equals(cuenta) && direccionSincronizada(actividad.getCuenta(), cuenta) &&
                                !actividad.getFechaInicio().before(fechaComienzoSincronizacion) && !bdSingleton.existeErrorDeActividadEnCuenta(actividad, cuenta))
                            numActividadesDemasCuentas++;

                    if(numActividadesDemasCuentas > 0)
                    {
                        mostrarSincronizacion(0, R.string.actividades_demas_cuentas, numActividadesDemasCuentas, cuenta);
                        int actividadActual = 0;

                        //Realizar la operacion con todas las actividades sincronizadas
                        for(int j = 0; j < actividadesSincronizadas.size(); j++)
                        {
                            final Actividad actividadSincronizada = actividadesSincronizadas.get(j);
                            Tracker cuentaActividadSincronizada = actividadSincronizada.getCuenta();
                            //Si la actividad es de la misma cuenta o la seleccionada, no la tratamos
                            if (cuentaActividadSincronizada.equals(cuenta) || actividadSincronizada.getCuenta().equals(cuenta))
                                continue; //actividad anterior

                            //Si la actividad no debe sincronizarse con esta cuenta, no la tratamos
                            if (!direccionSincronizada(cuentaActividadSincronizada, cuenta))
                                continue; //actividad anterior

                            if(actividadSincronizada.getFechaInicio().before(fechaComienzoSincronizacion) || bdSingleton.existeErrorDeActividadEnCuenta(actividadSincronizada, cuenta))
                                continue; //actividad anterior

                            // Counts only activities that pass the same filters as
                            // numActividadesDemasCuentas, so progress messages run from 1 to that
                            // total.
                            actividadActual++;

                            //Comprobar si la actividad ya existe
                            Actividad actividadParecida = ActividadUtils.buscarActividadSemejanteSync(cuenta.getActividades(), actividadSincronizada);
                            if (actividadParecida != null)
                            {
                                mostrarSincronizacion(0, R.string.encontrada_semejante, actividadActual, actividadSincronizada, cuentaActividadSincronizada);

                                //Eliminamos el archivo de la actividad
                                cuentaActividadSincronizada.eliminarArchivoActividad(actividadSincronizada);

                                bdSingleton.eliminarError(actividadSincronizada, cuenta);
                                //Sincronizamos la informacion de los trackers
                                bdSingleton.sincronizarActividad(actividadSincronizada, actividadParecida);
                            } else
                            {
                                if (ActividadUtils.buscarActividadSemejanteNoSincronizadaSync(cuenta, actividadSincronizada))
                                {
                                    bdSingleton.eliminarError(actividadSincronizada, cuenta);
                                    continue; //actividad anterior

                                }
                                // The error row is written before the download result is known.
                                // For private or no-GPS activities the row stays; for any other
                                // download error it is removed.
                                cuentaActividadSincronizada.bajarActividadSync(actividadSincronizada);
                                //Insertamos el error
                                bdSingleton.insertarError(actividadSincronizada, cuenta);
                                if (cuentaActividadSincronizada.getError() != null)
                                {
                                    mostrarSincronizacion(cuentaActividadSincronizada.getError().getTipoMensaje(), cuentaActividadSincronizada.getError().getMensajeErrorSincronizacion(), actividadActual, actividadSincronizada, cuentaActividadSincronizada);

                                    //Eliminamos el archivo de la actividad
                                    cuentaActividadSincronizada.eliminarArchivoActividad(actividadSincronizada);

                                    if (cuentaActividadSincronizada.getError() == ErrorTracker.ERROR_ACTIVIDAD_PRIVADA ||
                                            cuentaActividadSincronizada.getError() == ErrorTracker.ERROR_ACTIVIDAD_SIN_GPS)
                                        continue; //actividad anterior
                                    bdSingleton.eliminarError(actividadSincronizada, cuenta);
                                } else
                                {
                                    //Modificamos la actividad en la base de datos
                                    bdSingleton.modificarActividad(actividadSincronizada);

                                    //Intentamos subir la actividad a la cuenta
                                    Actividad actividadNuevaIdCuentaSeleccionada = cuenta.subirActividadSync(actividadSincronizada);
                                    if (cuenta.getError() != null)
                                    {
                                        mostrarSincronizacion(cuenta.getError().getTipoMensaje(), cuenta.getError().getMensajeErrorSincronizacion(), actividadActual, actividadSincronizada, actividadSincronizada.getCuenta(), cuenta);

                                        //Si la actividad ya existe en el tracker, o es inadecuada, la eliminamos
                                        if (cuenta.getError() == ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA || cuenta.getError() == ErrorTracker.ERROR_ACTIVIDAD_INADECUADA)
                                            bdSingleton.eliminarError(actividadSincronizada, cuenta);
                                    } else
                                    {
                                        mostrarSincronizacion(0, R.string.actividad_sincronizada, actividadActual, actividadSincronizada, actividadSincronizada.getCuenta(), cuenta);

                                        //Insertamos la actividad en la base de datos
                                        bdSingleton.insertarActividad(actividadNuevaIdCuentaSeleccionada);
                                        //Sincronizamos la informacion de los trackers
                                        bdSingleton.sincronizarActividad(actividadSincronizada, actividadNuevaIdCuentaSeleccionada);
                                        bdSingleton.eliminarError(actividadSincronizada, cuenta);
                                    }
                                }
                            }
                        }
                    }
                }
                //Quitamos el flag de recien creada para no volver a comprobarlo en futuras sincronizaciones
                if (cuenta.isSesionIniciada())
                {
                    cuenta.setRecienAnadida(false);
                    bdSingleton.modificarCuenta(cuenta);
                }
            }

            //*************************FASE 6: CERRAR LAS SESIONES*************************//
            for (Tracker cuenta : cuentas)
            {
                // All sessions are closed here. gestionarErrores logs them in again only if error
                // rows remain.
                if (cuenta.isSesionIniciada())
                {
                    cuenta.cerrarSesionSync();
                    if (cuenta.getError() != null)
                        mostrarSincronizacion(cuenta.getError().getTipoMensaje(), cuenta.getError().getMensajeErrorSincronizacion());
                }
            }

            // Any exception thrown while retrying errors is handled by the same catch below.
            gestionarErrores(cuentas, cuentasEnError, actividadesSincronizadasAcumuladas);

            bdSingleton.actualizarListaErrores();
            ArchivosUtils.borrarArchivosDeDirectorio(context.getFilesDir());


            sincronizando = false;
            mostrarSincronizacion(0, R.string.sincronizacion_realizada);
            Notificaciones.mostrarNotificacion(context, true, false);
        } catch (Exception e)
        {
            escribirExcepcionesSync(e);
            bdSingleton.actualizarListaErrores();
            ArchivosUtils.borrarArchivosDeDirectorio(context.getFilesDir());
            sincronizando = false;
            mostrarSincronizacion(1, R.string.error_en_sincronizacion);
            Notificaciones.mostrarNotificacion(context, true, false);
        }
    }

    private void gestionarErrores(final ArrayList<Tracker> cuentas, ArrayList<Tracker> cuentasEnError, ArrayList<Actividad> actividadesSincronizadas)
    {
        //*************************FASE 7: GESTIONAR EL SEGUIMIENTO DE ERRORES*************************//
        //Actualizamos el array list con los primeros errores (que se han producido ahora)
        SparseArray<ArrayList<Pair<Integer, Integer>>> listaErrores = bdSingleton.obtenerErrores();
        //Posicion que se muestra en los mensajes de la correccion de errores
        int posicionActividad = 0;
        boolean corrigiendoErrores = false;

        // Runs only when rows exist. Accounts that failed in phase 1 are marked as not logged in
        // rather than logged in again, so the loops below skip them.
        if (listaErrores.size() > 0)
        {
            //Volvemos a iniciar la sesion de todos los trackers
            for (Tracker cuenta : cuentas)
            {
                //Si la cuenta esta incluida en la lista de cuentas con error de sincronizacion, no nos interesa iniciarla
                if (cuentasEnError.contains(cuenta))
                {
                    cuenta.setSesionIniciada(false);
                    continue; //siguiente cuenta
                }
                cuenta.iniciarSesionSync();
            }
        }
        // Pass 0 handles only activities that are not yet synchronised and pass 1 only
        // synchronised ones. An activity downloaded during pass 0 can therefore have its remaining
        // rows retried in pass 1, after the list is reloaded at the end of pass 0.
        for (int primeraVuelta = 0; primeraVuelta < 2; primeraVuelta++) //primera y segunda vuelta para solventar los errores
        {
            if (listaErrores.size() > 0)
            {

                //Recorremos las cuentas
                for (Tracker cuenta : cuentas)
                {
                    if (!cuenta.isSesionIniciada() || cuenta.getActividades() == null)
                        continue; //cuenta anterior
                    //Recorremos las actividades
                    for (Actividad actividad : cuenta.getActividades())
                    {
                        //Si la actividad no tiene errores, pasamos a la siguiente
                        ArrayList<Pair<Integer, Integer>> errores = listaErrores.get(actividad.getId());
                        // The map is keyed by activity id. Each pair's first value is the id of
                        // the account the activity still has to reach.
                        if (errores == null ||
                                (actividad.isSincronizada() && primeraVuelta == 0) || (!actividad.isSincronizada() && primeraVuelta == 1))
                            continue; //actividad anterior

                        // Activities older than the start date lose all their error rows instead
                        // of being retried.
                        if(actividad.getFechaInicio().before(fechaComienzoSincronizacion))
                        {
                            bdSingleton.eliminarTodosErroresDeActividad(actividad);
                            continue; //actividad anterior
                        }
                        if (!corrigiendoErrores)
                        {
                            mostrarSincronizacion(0, R.string.corrigiendo_errores);
                            corrigiendoErrores = true;
                        }
                        posicionActividad++;
                        // Records whether the activity was already synchronised before this
                        // download. The similarity check and the self link then run at most once
                        // per activity; after a success the flag turns true, and later error pairs
                        // of the same activity go straight to the upload.
                        boolean descargada = actividad.isSincronizada();
                        cuenta.bajarActividadSync(actividad);
                        //Bucle de errores guardados
                        bucleErrores:
                        for (Pair<Integer, Integer> error : errores)
                        {
                            //Bucle de cuentas
                            for (Tracker cuentaCorregirError : cuentas)
                            {
                                //Error de cada cuenta
                                if (error.first.equals(cuentaCorregirError.getId()))
                                {
                                    // A failed download blocks every pending target of this
                                    // activity. One failed attempt is counted against the first
                                    // matching account and the whole activity is abandoned.
                                    if (cuenta.getError() == ErrorTracker.ERROR_DESCARGA_ACTIVIDAD)
                                    {
                                        mostrarSincronizacion(1, R.string.no_correccion_error, actividad, actividad.getCuenta(), cuentaCorregirError);
                                        bdSingleton.incrementarIntentosFallidos(actividad, cuentaCorregirError);
                                        break bucleErrores; //error para la siguiente actividad
                                    }

                                    if (actividad.isSincronizada())
                                        bdSingleton.modificarActividad(actividad);
                                    if (!descargada)
                                    {
                                        //Comprobamos que no haya una actividad parecida a esta
                                        final Actividad actividadParecida = ActividadUtils.buscarActividadSemejanteSync(actividadesSincronizadas, actividad);
                                        if (actividadParecida != null)
                                        {
                                            //Eliminamos el archivo de la actividad
                                            mostrarSincronizacion(0, R.string.encontrada_semejante, posicionActividad, actividad, actividad.getCuenta());

                                            cuenta.eliminarArchivoActividad(actividad);
                                            bdSingleton.eliminarSincronizacionYErrorSemejante(actividad);
                                            bdSingleton.eliminarError(actividadParecida, cuenta);

                                            //sincronizamos la informacion de los trackers
                                            bdSingleton.sincronizarActividad(actividadParecida, actividad);
                                            //Eliminamos el error de haber guardado esta actividad
                                            listaErrores.put(actividad.getId(), null);
                                            break bucleErrores; //error para la siguiente actividad
                                        } else
                                        {
                                            //Si hay algun error con esta actividad, no tiene sentido sincronizarla
                                            if (cuenta.getError() == ErrorTracker.ERROR_ACTIVIDAD_PRIVADA ||
                                                    cuenta.getError() == ErrorTracker.ERROR_ACTIVIDAD_SIN_GPS)
                                            {
                                                mostrarSincronizacion(cuenta.getError().getTipoMensaje(), cuenta.getError().getMensajeErrorSincronizacion(), posicionActividad, actividad, cuenta);

                                                //Eliminamos el archivo de la actividad
                                                cuenta.eliminarArchivoActividad(actividad);

                                                bdSingleton.eliminarSincronizacionYErrorSemejante(actividad);
                                                //Eliminamos el error de haber guardado esta actividad
                                                listaErrores.put(actividad.getId(), null);
                                                break bucleErrores; //error para la siguiente actividad
                                            } else
                                            {
                                                bdSingleton.sincronizarActividad(actividad, actividad);
                                                bdSingleton.eliminarError(actividad, cuenta);
                                                //Eliminamos el error de que falla la sincronizacion de esta actividad
                                                actividadesSincronizadas.add(actividad);
                                                descargada = true;
                                            }
                                        }
                                    }

                                    //Si la actividad es nueva para el tracker, comprobamos si se encuentra errores de difusion
                                    if (cuenta.getError() == ErrorTracker.ERROR_ACTIVIDAD_PRIVADA ||
                                            cuenta.getError() == ErrorTracker.ERROR_ACTIVIDAD_SIN_GPS)
                                    {
                                        //Si hay algun error con esta actividad, no tiene sentido sincronizarla
                                        mostrarSincronizacion(cuenta.getError().getTipoMensaje(), cuenta.getError().getMensajeErrorSincronizacion(), posicionActividad, actividad, cuenta);

                                        //Eliminamos el archivo de la actividad
                                        cuenta.eliminarArchivoActividad(actividad);

                                        bdSingleton.eliminarError(actividad, cuentaCorregirError);

                                        //Eliminamos el error de haber guardado esta actividad
                                        listaErrores.put(actividad.getId(), null);
                                        break bucleErrores; //error para la siguiente actividad
                                    }
                                    // A direction that is no longer allowed drops the row instead
                                    // of retrying it.
                                    if (!direccionSincronizada(cuenta, cuentaCorregirError))
                                    {
                                        bdSingleton.eliminarError(actividad, cuentaCorregirError);
                                        continue; //siguiente cuenta
                                    }
                                    //Si la cuenta es diferente a la que tiene el error, subimos...
                                    if (!cuentaCorregirError.equals(cuenta))
                                    {
                                        // Without a session the row is kept and one failed attempt
                                        // is counted.
                                        if (!cuentaCorregirError.isSesionIniciada())
                                        {
                                            mostrarSincronizacion(1, R.string.no_correccion_error, actividad, actividad.getCuenta(), cuentaCorregirError);
                                            bdSingleton.incrementarIntentosFallidos(actividad, cuentaCorregirError);
                                            continue; //siguiente cuenta
                                        }

                                        if (ActividadUtils.buscarActividadSemejanteNoSincronizadaSync(cuentaCorregirError, actividad))
                                        {
                                            bdSingleton.eliminarError(actividad, cuentaCorregirError);
                                            continue; //siguiente cuenta
                                        }

                                        //Intentamos subir la actividad a la cuenta
                                        final Actividad actividadCuentaSincronizada = cuentaCorregirError.subirActividadSync(actividad);
                                        if (cuentaCorregirError.getError() != null)
                                        {
                                            //Si la actividad ya existe en el tracker, o es inadecuada, la eliminamos
                                            if (cuentaCorregirError.getError() == ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA || cuentaCorregirError.getError() == ErrorTracker.ERROR_ACTIVIDAD_INADECUADA)
                                            {
                                                mostrarSincronizacion(cuentaCorregirError.getError().getTipoMensaje(), cuentaCorregirError.getError().getMensajeErrorSincronizacion(), posicionActividad, actividad, actividad.getCuenta(), cuentaCorregirError);
                                                bdSingleton.eliminarError(actividad, cuentaCorregirError);
                                                // This break leaves only the account loop, so the
                                                // next error pair of the same activity is still
                                                // processed.
                                                break; //siguiente error
                                            } else if (cuentaCorregirError.getError() == ErrorTracker.ERROR_SUBIDA_ACTIVIDAD)
                                            {
                                                mostrarSincronizacion(1, R.string.no_correccion_error, actividad, actividad.getCuenta(), cuentaCorregirError);
                                                bdSingleton.incrementarIntentosFallidos(actividad, cuentaCorregirError);
                                            } else
                                                mostrarSincronizacion(cuentaCorregirError.getError().getTipoMensaje(), cuentaCorregirError.getError().getMensajeErrorSincronizacion(), posicionActividad, actividad, actividad.getCuenta(), cuentaCorregirError);
                                        } else
                                        {
                                            mostrarSincronizacion(0, R.string.error_corregido, actividad, actividad.getCuenta(), cuentaCorregirError);

                                            //Insertamos la actividad en la base de datos
                                            bdSingleton.insertarActividad(actividadCuentaSincronizada);
                                            //Sincronizamos los trackers
                                            bdSingleton.sincronizarActividad(actividad, actividadCuentaSincronizada);
                                            //Eliminamos el error de haber guardado esta actividad
                                            bdSingleton.eliminarError(actividad, cuentaCorregirError);
                                        }
                                    }
                                }
                            }
                        }
                        //Eliminamos el archivo de la actividad
                        cuenta.eliminarArchivoActividad(actividad);
                    }
                }

                //Actualizamos el array list de nuevo por si ha habido nuevos errores
                listaErrores = bdSingleton.obtenerErrores();
            }
        }

        if (corrigiendoErrores)
            mostrarSincronizacion(0, R.string.correccion_terminada);

        //*************************FASE 9: CERRAR LAS SESIONES*************************//
        for (Tracker cuenta : cuentas)
        {
            if (cuenta.isSesionIniciada())
            {
                cuenta.cerrarSesionSync();
                if (cuenta.getError() != null)
                    mostrarSincronizacion(cuenta.getError().getTipoMensaje(), cuenta.getError().getMensajeErrorSincronizacion());
            }
        }
    }

    /**
     * Replaces each Actividad argument with its start date in parentheses and each Tracker
     * argument with its name and user. This rewrites the caller's argument array in place. The
     * rewritten arguments are fed to a format string resource, so their count and order must match
     * that resource.
     */
    private void mostrarSincronizacion(int tipoMensaje, int idString, Object ... args)
    {
        DateFormat df = DateFormat.getDateTimeInstance (DateFormat.MEDIUM, DateFormat.SHORT);
        for (int i = 0; i < args.length; i++)
        {
            Object arg = args[i];

            if (arg instanceof Actividad)
            {
                Actividad actividad = (Actividad) arg;
                String fecha = "";
                if (actividad != null)
                    fecha = "(" + df.format(actividad.getFechaInicio().getTime()) + ")";
                args[i] = fecha;
            } else if (arg instanceof Tracker)
            {
                Tracker cuenta = (Tracker) arg;
                String trackerConCuenta = "";
                // For directory accounts the user field holds a tree URI string, which is shown as
                // a full path.
                if(cuenta instanceof Directorio)
                {
                    Uri uriUsuario = Uri.parse(cuenta.getUsuario());
                    String path = ArchivosUtils.getFullPathFromTreeUri(context, uriUsuario);
                    trackerConCuenta = cuenta.getNombreTracker() + " (" + path + ")";
                }
                else if (cuenta != null)
                    trackerConCuenta = cuenta.getNombreTracker() + " (" + cuenta.getUsuario() + ")";
                args[i] = trackerConCuenta;
            }
        }

        // Every message is logged, stored in the database and announced to listeners.
        final String mensaje = context.getString(idString, args);
        Log.i("Sincronizacion", mensaje);
        final MensajeLog mensajeLog = new MensajeLog(-1, mensaje, Calendar.getInstance(), tipoMensaje);
        bdSingleton.insertarMensaje(mensajeLog);

        EventBus.getDefault().post(new MensajeEvento());
    }

    /**
     * Stores the full stack trace as a log message of type 3.
     */
    private void escribirExcepcionesSync(Exception e)
    {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        MensajeLog mensajeLog = new MensajeLog(-1,  sw.toString(), Calendar.getInstance(), 3);
        BDSingleton.getInstance().insertarMensaje(mensajeLog);
    }

    /**
     * Only the Samsung permissions are released. Any exception is swallowed, including when no run
     * has created them yet.
     */
    void onDestroy()
    {
        try
        {
            permisosSamsungSincronizacion.onDestroy();
        }
        catch (Exception e) {}
    }

    //Si devuelve true se puede sincronizar entre los trackers indicados
    private boolean direccionSincronizada(Tracker orig, Tracker dest)
    {
        //La actividad siempre debe poder sincronizarse con la misma cuenta en la que ha sido descargada
        if(orig.getId() == dest.getId())
            return true;

        //La direccion de sincronizacion no existe, por lo que se puede sincronizar de orig a dest por defecto
        if(direcciones.get(dest.getId()) == null)
            return true;

        //La direccion de sincronizacion no existe, por lo que se puede sincronizar de orig a dest por defecto
        if(direcciones.get(dest.getId()).get(orig.getId()) == null)
            return true;

        // The map is keyed first by destination id, then by origin id, and any missing entry means
        // allowed. For example, {5: {3: false}} blocks sending activities from account 3 to
        // account 5, while 3 to 4 and 5 to 3 both stay allowed. Two accounts with the same id are
        // always allowed.
        return direcciones.get(dest.getId()).get(orig.getId());
    }

}
