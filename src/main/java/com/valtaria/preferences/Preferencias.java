package com.valtaria.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtaria.utils.CifradoUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads and writes the user's sync options in the default SharedPreferences of the given context.
 * Each getter supplies its own default when a key was never written, and each setter writes one
 * key and commits it with apply(). The string values of these keys are what is persisted, so
 * changing one orphans values already saved under the old key.
 */
public class Preferencias {
		
	private static final String SINCRONIZACION_POR_FECHA = "sincronizacionPorFecha";
	private static final String FECHA_COMIENZO_SINCRONIZACION = "fechaComienzoSincronizacion";
	private static final String SINCRONIZACION_PESO = "sincronizacionPeso";
	private static final String SINCRONIZACION_PESO_ID_CUENTA = "sincronizacionPesoIdCuenta";
	private static final String SINCRONIZACION_AUTOMATICA = "sincronizacionAutomatica";
	private static final String SINCRONIZACION_AUTOMATICA_INTERVALO = "sincronizacionAutomaticaIntervalo";
	private static final String SINCRONIZACION_AUTOMATICA_RED_MOVIL = "sincronizacionAutomaticaRedMovil";
	private static final String NOTIFICACIONES_ACTIVADAS = "notificacionesActivadas";
	private static final String NIKE_EMAIL = "nikeEmail";
	/**
	 * The stored key is "nikeNiapa", not a name derived from the constant, so the constant can be
	 * renamed but the string must stay.
	 */
	private static final String NIKE_TOKEN = "nikeNiapa";
	private static final String RUNKEEPER_EMAIL = "runkeeperEmail";
	private static final String RUNKEEPER_TOKEN = "runkeeperNiapa";


	
	private final Context contexto;
	
	public Preferencias(final Context contexto) {
		this.contexto = contexto;
	}
	
	/**
	 * The store is looked up on every call; only the context is kept.
	 */
	private SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(contexto);
	}
	
	/**
	 * A new editor is created per call, so each setter commits only its own key.
	 */
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return PreferenceManager.getDefaultSharedPreferences(contexto).edit();
	}
	
	/**
	 * Devuelve el último valor para la opción "Sincronizar por fecha".
	 */
	public boolean getSincronizacionPorFecha() {
		SharedPreferences sharedPreferences = getSharedPreferences();
		return sharedPreferences.getBoolean(SINCRONIZACION_POR_FECHA, true);
	}
	
	/**
	 * Establece si la sincronización debe realizarse por fecha o no dependiendo del parámetro
	 * pasado en la función.
	 * 
	 * @param sincronizacionPorFecha true para activar la sincronización por fecha, false en otro caso
	 */
	public void setSincronizacionPorFecha(final boolean sincronizacionPorFecha) {
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(SINCRONIZACION_POR_FECHA, sincronizacionPorFecha);
    	// apply() updates the in-memory values at once and writes to disk in the background, so a
    	// following getter already sees the new value.
    	editor.apply();
	}
	
	/**
	 * Devuelve el último valor establecido por el usuario para la fecha de comienzo de la sincronización.
	 * @return El último valor establecido por el usuario para la fecha de comienzo de la sincronización o, si
	 * no se ha modificado nunca, el día actual a las 00:00:00.
	 */
	public Calendar getFechaComienzoSincronizacion() {
		
		SharedPreferences sharedPreferences = getSharedPreferences();
		// -1 marks "never set". Any stored value of -1 or less, which would be before 1970, also
		// falls back to the default below.
		long millis = sharedPreferences.getLong(FECHA_COMIENZO_SINCRONIZACION, -1);
		if (millis > -1) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(millis);
			return calendar;
		}
		else {
			// The default is recomputed on every call, so it moves forward each day until a date
			// is saved. Called at 15:30, it returns today at 00:00:00.000.
			Calendar calendar = Calendar.getInstance();
			TimeZone timeZone = TimeZone.getDefault();
			calendar.setTimeZone(timeZone);

			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			return calendar;
		}
	}
	
	/**
	 * Establece la fecha a la que se debe comenzar la sincronización cuando el usuario la proporciona. 
	 * Si la fecha es null, se elimina el valor guardado.
	 * 
	 * @param fecha la fecha de comienzo de sincronización
	 */
	public void setFechaComienzoSincronizacion(final Calendar fecha) {
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		if (fecha == null) {
			// Removing the key makes the getter fall back to today at midnight again.
			editor.remove(FECHA_COMIENZO_SINCRONIZACION);
		}
		else {
			// Only epoch milliseconds are stored. The time zone of the given Calendar is lost, and
			// the getter returns the instant in the device's default zone.
			editor.putLong(FECHA_COMIENZO_SINCRONIZACION, fecha.getTimeInMillis());
		}
    	editor.apply();
	}
	
	/**
	 * Devuelve el último valor para la opción "Sincronizar peso".
	 */
	public boolean getSincronizacionPeso() {
		SharedPreferences sharedPreferences = getSharedPreferences();
		return sharedPreferences.getBoolean(SINCRONIZACION_PESO, false);
	}
	
	/**
	 * Establece si la sincronización debe realizarse para el peso o no dependiendo del parámetro
	 * pasado en la función.
	 * 
	 * @param sincronizacionPeso true para activar la sincronización del peso, false en otro caso
	 */
	public void setSincronizacionPeso(final boolean sincronizacionPeso) {
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(SINCRONIZACION_PESO, sincronizacionPeso);
    	editor.apply();
	}
	
	/**
	 * Devuelve el último valor establecido por el usuario para la cuenta de origen de sincronización,
	 * o -1 si no se ha establecido ninguno.
	 */
	public int getSincronizacionPesoIdCuenta() {

		// -1 means no account has been chosen. The setter does not reject -1, so storing it reads
		// back as "none".
		int sincronizacionPesoIdCuenta = getSharedPreferences().getInt(SINCRONIZACION_PESO_ID_CUENTA, -1);

		return sincronizacionPesoIdCuenta;
	}
	
	/**
	 * Establece el identificador de cuenta seleccionado por el usuario.
	 * 
	 * @param idCuenta identificador de cuenta.
	 */
	public void setSincronizacionPesoIdCuenta(final int idCuenta) {
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putInt(SINCRONIZACION_PESO_ID_CUENTA, idCuenta);
    	editor.apply();
	}

	
	/**
	 * Devuelve el último valor para la opción "Sincronizar automáticamente".
	 * @return true si la sincronización automática está habilitada, false en otro caso
	 */
	public boolean getSincronizacionAutomatica() {
		SharedPreferences sharedPreferences = getSharedPreferences();
		return sharedPreferences.getBoolean(SINCRONIZACION_AUTOMATICA, true);
	}
	
	/**
	 * Establece si se sincronizará de forma automática con el valor indicado.
	 * 
	 * @param sincronizacionAutomatica true si la sincronización automática está habilitada, false en otro caso
	 */
	public void setSincronizacionAutomatica(final boolean sincronizacionAutomatica) {
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(SINCRONIZACION_AUTOMATICA, sincronizacionAutomatica);
    	editor.apply();
	}
	
	/**
	 * Devuelve el intervalo de sincronización automática.
	 * @return El intervalo de sincronización automática; por defecto 8.
	 */
	public int getSincronizacionAutomaticaIntervalo() {
		SharedPreferences sharedPreferences = getSharedPreferences();
		// The unit of the interval is decided by the callers. The setter stores any int without
		// range checks.
		return sharedPreferences.getInt(SINCRONIZACION_AUTOMATICA_INTERVALO, 8);
	}
	
	/**
	 * Establece el intervalo de sincronización automática.
	 * @param intervalo Intervalo para la sincronización.
	 */
	public void setSincronizacionAutomaticaIntervalo(final int intervalo) {
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putInt(SINCRONIZACION_AUTOMATICA_INTERVALO, intervalo);
    	editor.apply();
	}
	
	/**
	 * Devuelve el último valor para la opción "Sincronizar automáticamente por red móvil".
	 * @return true si se puede sincronizar por red móvil, false en otro caso
	 */
	public boolean getSincronizacionAutomaticaRedMovil() {
		SharedPreferences sharedPreferences = getSharedPreferences();
		// Defaults to false, so automatic sync over mobile data has to be enabled explicitly.
		return sharedPreferences.getBoolean(SINCRONIZACION_AUTOMATICA_RED_MOVIL, false);
	}
	
	/**
	 * Establece si se puede sincronizar automáticamente también por red móvil.
	 * 
	 * @param sincronizacionAutomaticaRedMovil true si se puede sincronizar por red móvil, false en otro caso
	 */
	public void setSincronizacionAutomaticaRedMovil(final boolean sincronizacionAutomaticaRedMovil) {
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(SINCRONIZACION_AUTOMATICA_RED_MOVIL, sincronizacionAutomaticaRedMovil);
    	editor.apply();
	}
	
	/**
	 * Devuelve el último valor para la opción "Mostrar notificaciones".
	 * @return true si se mostrarán mensajes de notificación al usuario, false en otro caso
	 */
	public boolean getNotificacionesActivadas() {
		final SharedPreferences sharedPreferences = getSharedPreferences();
		return sharedPreferences.getBoolean(NOTIFICACIONES_ACTIVADAS, true);
	}
	
	/**
	 * Establece si las notificaciones estarán activas o no.
	 * 
	 * @param notificacionesActivadas true si se mostrarán mensajes de notificación al usuario, false en otro caso
	 */
	public void setNotificacionesActivadas(final boolean notificacionesActivadas) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(NOTIFICACIONES_ACTIVADAS, notificacionesActivadas);
    	editor.apply();
	}



	public String getNikeEmail(){
		SharedPreferences sharedPreferences = getSharedPreferences();
		// A missing key yields null, and that null is passed on to descifrar.
		String nikeEmail = sharedPreferences.getString(NIKE_EMAIL, null);
		nikeEmail = CifradoUtils.descifrar(nikeEmail);
		return nikeEmail;
	}

	public void setNikeEmail(final String nikeEmail){
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		// The value is stored only in the form returned by CifradoUtils.cifrar. Writing it
		// directly with putString would break the matching getter, which always calls descifrar.
		editor.putString(NIKE_EMAIL, CifradoUtils.cifrar(nikeEmail));
		editor.apply();
	}

	public String getNikeToken(){
		SharedPreferences sharedPreferences = getSharedPreferences();
		// The same read path as the email: a null for a missing key goes to descifrar.
		String nikeToken = sharedPreferences.getString(NIKE_TOKEN, null);
		nikeToken = CifradoUtils.descifrar(nikeToken);
		return nikeToken;
	}

	public void setNikeToken(final String nikeToken){
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putString(NIKE_TOKEN, CifradoUtils.cifrar(nikeToken));
		editor.apply();
	}


	public String getRunkeeperEmail(){
		SharedPreferences sharedPreferences = getSharedPreferences();
		String runkeeperEmail = sharedPreferences.getString(RUNKEEPER_EMAIL, null);
		runkeeperEmail = CifradoUtils.descifrar(runkeeperEmail);
		return runkeeperEmail;
	}

	public void setRunkeeperEmail(final String runkeeperEmail){
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		// Follows the same encrypted-storage rule as the Nike values. Getter and setter must keep
		// the cifrar/descifrar pairing.
		editor.putString(RUNKEEPER_EMAIL, CifradoUtils.cifrar(runkeeperEmail));
		editor.apply();
	}

	public String getRunkeeperToken(){
		SharedPreferences sharedPreferences = getSharedPreferences();
		String runkeeperToken = sharedPreferences.getString(RUNKEEPER_TOKEN, null);
		runkeeperToken = CifradoUtils.descifrar(runkeeperToken);
		return runkeeperToken;
	}

	public void setRunkeeperToken(final String runkeeperToken){
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putString(RUNKEEPER_TOKEN, CifradoUtils.cifrar(runkeeperToken));
		editor.apply();
	}
}
