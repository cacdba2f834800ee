/*
 * Treats a device folder, resolved from the account's tree URI on every call, as a store of TCX
 * and GPX activity files. Listing reads each file for its start, sport and figures, converting a
 * GPX to a cached TCX first, and keys each activity by its file name. Downloading joins that name
 * back to the folder and copies or converts the file to the requested type. Uploading writes a new
 * file named by the start time, so a second upload with the same start is refused as a duplicate.
 * Weight is neither read nor stored.
 */
package com.valtaria.trackers;

import android.net.Uri;

import com.valtaria.trackers.commons.Actividad;
import com.valtaria.trackers.commons.ErrorTracker;
import com.valtaria.trackers.commons.Peso;
import com.valtaria.trackers.commons.Tracker;
import com.valtaria.trackers.conversores.GpxToTcx;
import com.valtaria.trackers.conversores.TcxAGpx;
import com.valtaria.trackers.conversores.TcxAOtroGenerico;
import com.valtaria.utils.ActividadUtils;
import com.valtaria.utils.ArchivosUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A folder whose TCX and GPX files are the account's activities; its user is the folder's tree URI
 * from the system's folder picker. It keeps no weight.
 */
public class Directorio extends Tracker {

    /**
     * Captures the value of the first Sport attribute in TCX text; used both to read a file's
     * sport and to overwrite it on upload.
     */
    private static final Pattern DEPORTE_TCX = Pattern.compile("Sport=\"([^\"]*)\"");

    private File getCarpeta() {
        return new File(ArchivosUtils.getFullPathFromTreeUri(contexto, Uri.parse(usuario)));
    }

    @Override
    public void iniciarSesion() throws Exception {
        File carpeta = getCarpeta();
        // The folder must be both readable and writable, because listing reads it and uploading
        // writes to it. A failure sets the error and returns instead of throwing, so
        // iniciarSesionSync keeps this error rather than ERROR_CONEXION.
        if (!carpeta.isDirectory() || !carpeta.canRead() || !carpeta.canWrite()) {
            error = ErrorTracker.ERROR_DIRECTORIO;
            return;
        }
        if (escenario == 1)
            actividades = obtenerActividades(Integer.MAX_VALUE, "tcx");
    }

    @Override
    public void cerrarSesion() {
    }

    /**
     * Newest first; a file that can't be read is left out.
     */
    @Override
    public ArrayList<Actividad> obtenerActividades(int numero, String tipoArchivo) throws Exception {
        ArrayList<Actividad> lista = new ArrayList<>();
        File[] archivos = getCarpeta().listFiles();
        // listFiles gives null when the folder can't be listed; throwing makes
        // obtenerActividadesSync report ERROR_OBTENER_ACTIVIDADES.
        if (archivos == null)
            throw new IllegalStateException("No se puede leer " + getCarpeta());
        for (File archivo : archivos) {
            // Lower-cased only to match extensions, so "RUN.GPX" counts; the activity keeps the
            // name in its original case.
            String nombre = archivo.getName().toLowerCase(Locale.ENGLISH);
            if (!archivo.isFile() || !(nombre.endsWith(".tcx") || nombre.endsWith(".gpx")))
                continue;
            try {
                File tcx = archivo;
                if (nombre.endsWith(".gpx")) {
                    // Every GPX is converted into this same cache file, and the next GPX
                    // overwrites it, so it holds valid data only for the current loop pass.
                    tcx = new File(contexto.getCacheDir(), "directorio.tcx");
                    new GpxToTcx().generateTcx(archivo, tcx, 0);
                }
                Lector lector = new Lector();
                lector.leer(tcx);
                // The file name is the activity's id in this account; bajarActividad joins it to
                // the folder to find the file again.
                Actividad actividad = new Actividad(-1, this, archivo.getName(), getDeporte(leerDeporte(tcx)), lector.getInicio(),
                        null, false, false, tipoArchivo, null, null);
                ActividadUtils.leerPropiedadesDesdeArchivo(tcx, actividad);
                lista.add(actividad);
            } catch (Exception e) {
                // A file that fails to convert, has no start or can't be read is logged and
                // skipped, and the rest of the list is still built.
                escribirExcepciones(e);
            }
        }
        // Actividad sorts by start ascending, so reversing gives newest first.
        Collections.sort(lista);
        Collections.reverse(lista);
        return lista;
    }

    /**
     * Copies the file to the activity's file, converting it when the type differs.
     */
    @Override
    public void bajarActividad(Actividad actividad) throws Exception {
        File origen = new File(getCarpeta(), actividad.getIdTracker());
        File destino = actividad.getArchivoActividad();
        boolean origenGpx = origen.getName().toLowerCase(Locale.ENGLISH).endsWith(".gpx");
        // Copies the file when both sides are GPX or neither is; any requested type other than
        // "gpx" counts as TCX. A .gpx source requested as "tcx" goes through GpxToTcx, and a .tcx
        // source requested as "gpx" goes through TcxAGpx.
        if (origenGpx == "gpx".equals(actividad.getTipoArchivo()))
            Files.copy(origen.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        else if (origenGpx)
            new GpxToTcx().generateTcx(origen, destino, actividad.getCalorias());
        else
            new TcxAGpx().generateGpx(origen, destino);
    }

    /**
     * Writes the activity's file into the folder, named by its start; a TCX takes the activity's
     * sport. A file of that name already there is the same activity.
     */
    @Override
    public Actividad subirActividad(Actividad actividad) throws Exception {
        File origen = actividad.getArchivoActividad();
        // Takes the text after the last dot; a name without a dot gives the whole name, since
        // lastIndexOf returns -1 and -1 + 1 is 0.
        String extension = origen.getName().substring(origen.getName().lastIndexOf('.') + 1);
        // SimpleDateFormat formats the start in the default time zone, to the second.
        String nombre = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(actividad.getFechaInicio().getTime()) + "." + extension;
        File destino = new File(getCarpeta(), nombre);
        if (destino.exists()) {
            // subirActividadSync keeps this error, because it sets ERROR_SUBIDA_ACTIVIDAD only
            // when no error is set.
            error = ErrorTracker.ERROR_ACTIVIDAD_DUPLICADA;
            return null;
        }
        if (extension.equalsIgnoreCase("tcx")) {
            String tcx = new String(Files.readAllBytes(origen.toPath()), StandardCharsets.UTF_8);
            // Only the first Sport attribute is replaced, and a file without one is written
            // unchanged. The replacement names hold no '$' or '\', so replaceFirst takes them
            // literally.
            tcx = DEPORTE_TCX.matcher(tcx).replaceFirst("Sport=\"" + getDeporteInverso(actividad.getDeporte()) + "\"");
            Files.write(destino.toPath(), tcx.getBytes(StandardCharsets.UTF_8));
        } else {
            // The name was checked as free above, so no REPLACE_EXISTING is needed.
            Files.copy(origen.toPath(), destino.toPath());
        }
        // The copy is keyed by the new file name and marked as synchronized; its type is the
        // extension as it stood, case included.
        Actividad subida = new Actividad(-1, this, nombre, actividad.getDeporte(), actividad.getFechaInicio(), actividad.getTimeZone(),
                true, actividad.isSinMapa(), extension, actividad.getTitulo(), actividad.getDescripcion());
        subida.setCalorias(actividad.getCalorias());
        subida.setDuracion(actividad.getDuracion());
        subida.setDistancia(actividad.getDistancia());
        subida.setMediaCorazon(actividad.getMediaCorazon());
        subida.setMaximaCorazon(actividad.getMaximaCorazon());
        subida.setPrivada(actividad.isPrivada());
        return subida;
    }

    @Override
    public Peso obtenerPeso() {
        return null;
    }

    @Override
    public void guardarPeso(Peso peso) {
    }

    /**
     * The sport of a TCX file's Activity.
     */
    @Override
    public int getDeporte(String deporte) {
        // A null sport, which leerDeporte returns when it finds none, fails both tests and gives
        // 22.
        if ("Running".equals(deporte))
            return 0;
        return "Biking".equals(deporte) ? 2 : 22;
    }

    @Override
    public String getDeporteInverso(int deporte) {
        // Inverse of getDeporte for the names it reads. Codes 0 and 52 both write Running and read
        // back as 0; codes 1, 2, 3, 21 and 73 write Biking and read back as 2.
        switch (deporte) {
            case 0:
            case 52:
                return "Running";
            case 1:
            case 2:
            case 3:
            case 21:
            case 73:
                return "Biking";
            default:
                return "Other";
        }
    }

    private static String leerDeporte(File tcx) throws Exception {
        // Reads the whole file as UTF-8; gives null when the file has no Sport attribute.
        Matcher matcher = DEPORTE_TCX.matcher(new String(Files.readAllBytes(tcx.toPath()), StandardCharsets.UTF_8));
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Subclassed to reach the reader's generarArrays and its start date. leer throws when a file
     * yields no start, and obtenerActividades catches that to skip the file.
     */
    private static class Lector extends TcxAOtroGenerico {
        void leer(File tcx) throws Exception {
            generarArrays(tcx);
            if (fechaInicio == null)
                throw new IllegalStateException("Sin fecha: " + tcx);
        }

        Calendar getInicio() {
            return fechaInicio;
        }
    }
}
