/*
 * Serves every request under one lock. The logout and the token route are checked before the
 * bearer token. Every other route needs a token that the sessions object recognises, or gets 401,
 * and unknown paths get 404.
 */
package com.valtaria.servidores;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Replacement for Fitbit's web API (api.fitbit.com, www.fitbit.com): the token by password grant,
 * the activity list by pages, an activity's TCX, logging an activity, the weight and body fat
 * logs, and the logout. Every call but the token carries the bearer token it handed out.
 */
public class FitbitServidor implements ServidorHttps.Servicio {

    public final Sesiones sesiones = new Sesiones();
    private long ultimoId = 1000000;

    @Override
    public List<String> hosts() {
        return List.of("api.fitbit.com", "www.fitbit.com");
    }

    @Override
    public synchronized ServidorHttps.Respuesta atender(ServidorHttps.Peticion p) throws Exception {
        if (p.host.equals("www.fitbit.com") && p.ruta.equals("/logout")) {
            sesiones.salir(p.bearer());
            return ServidorHttps.Respuesta.html("<html><body>Logged out</body></html>");
        }
        if (p.ruta.equals("/oauth2/token")) {
            Map<String, String> form = p.formulario();
            String token = "password".equals(form.get("grant_type")) ? sesiones.entrar(form.get("username"), form.get("password")) : null;
            if (token == null)
                return ServidorHttps.Respuesta.json(401, "{\"errors\":[{\"errorType\":\"invalid_grant\",\"message\":\"Invalid username/password: "
                        + form.get("username") + "\"}],\"success\":false}");
            JsonObject respuesta = new JsonObject();
            respuesta.addProperty("access_token", token);
            respuesta.addProperty("token_type", "Bearer");
            return ServidorHttps.Respuesta.json(respuesta);
        }
        Usuario usuario = sesiones.usuario(p.bearer());
        if (usuario == null)
            return ServidorHttps.Respuesta.json(401, "{\"errors\":[{\"errorType\":\"invalid_token\",\"message\":\"Access token invalid\"}],\"success\":false}");
        if (p.ruta.equals("/1.2/user/-/activities/list.json"))
            return lista(usuario, p.query);
        if (p.ruta.startsWith("/1.1/user/-/activities/") && p.ruta.endsWith(".tcx")) {
            Entreno entreno = usuario.entreno(p.ruta.substring("/1.1/user/-/activities/".length(), p.ruta.length() - 4));
            return entreno == null ? ServidorHttps.Respuesta.json(404, "{\"errors\":[]}")
                    : ServidorHttps.Respuesta.archivo("application/vnd.garmin.tcx+xml", entreno.aTcx("Running", 1));
        }
        if (p.ruta.equals("/1.1/user/-/activities.json"))
            return registrarActividad(usuario, p.formulario());
        if (p.ruta.equals("/1.1/user/-/body/log/weight/list.json"))
            return pesos(usuario, p.query);
        if (p.ruta.equals("/1/user/-/body/log/weight.json") || p.ruta.equals("/1/user/-/body/log/fat.json")) {
            Map<String, String> form = p.formulario();
            long fecha = LocalDateTime.parse(form.get("date") + "T" + form.get("time")).toInstant(ZoneOffset.UTC).toEpochMilli();
            Usuario.Peso peso = null;
            for (Usuario.Peso otro : usuario.pesos)
                if (otro.fecha == fecha)
                    peso = otro;
            if (form.containsKey("weight")) {
                peso = new Usuario.Peso(fecha, Double.parseDouble(form.get("weight")));
                usuario.pesos.add(peso);
            } else if (peso != null) {
                peso.grasa = Double.parseDouble(form.get("fat"));
            }
            return ServidorHttps.Respuesta.json(201, "{}");
        }
        return ServidorHttps.Respuesta.json(404, "{\"errors\":[]}");
    }

    private ServidorHttps.Respuesta lista(Usuario usuario, Map<String, String> query) {
        long antes = LocalDate.parse(query.get("beforeDate")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        List<Entreno> entrenos = new ArrayList<>();
        for (Entreno entreno : usuario.entrenos)
            if (entreno.inicio < antes)
                entrenos.add(entreno);
        entrenos.sort(Comparator.comparingLong((Entreno e) -> e.inicio).reversed());
        // Any offset is honoured and limit is not capped, where Fitbit's list supports only offset
        // 0 and at most 100 records.
        int desde = Integer.parseInt(query.get("offset"));
        int hasta = Math.min(entrenos.size(), desde + Integer.parseInt(query.get("limit")));
        JsonArray actividades = new JsonArray();
        for (int i = desde; i < hasta; i++)
            actividades.add(actividad(entrenos.get(i)));
        // The reply has no pagination object, unlike Fitbit's activity list.
        JsonObject respuesta = new JsonObject();
        respuesta.add("activities", actividades);
        return ServidorHttps.Respuesta.json(respuesta);
    }

    private static JsonObject actividad(Entreno entreno) {
        JsonObject actividad = new JsonObject();
        actividad.addProperty("logId", Long.parseLong(entreno.id));
        actividad.addProperty("activityName", entreno.titulo);
        actividad.addProperty("activityTypeId", Integer.parseInt(entreno.deporte));
        // Every start time carries a fixed +01:00 offset, where Fitbit uses the user's own time
        // zone.
        actividad.addProperty("startTime", OffsetDateTime.ofInstant(Instant.ofEpochMilli(entreno.inicio), ZoneOffset.ofHours(1)).toString());
        actividad.addProperty("duration", entreno.duracion * 1000);
        actividad.addProperty("activeDuration", entreno.duracion * 1000);
        actividad.addProperty("distance", entreno.distancia / 1000);
        actividad.addProperty("distanceUnit", "Kilometer");
        actividad.addProperty("hasGps", !entreno.puntos.isEmpty());
        actividad.addProperty("calories", Math.round(entreno.calorias));
        return actividad;
    }

    /**
     * A manual log: totals only. One of the same type and start already logged is answered again.
     */
    private ServidorHttps.Respuesta registrarActividad(Usuario usuario, Map<String, String> form) {
        long inicio = OffsetDateTime.parse(form.get("startTime")).toInstant().toEpochMilli();
        Entreno registrado = null;
        for (Entreno entreno : usuario.entrenos)
            if (entreno.inicio == inicio && entreno.deporte.equals(form.get("activityTypeId")))
                registrado = entreno;
        if (registrado == null) {
            registrado = new Entreno(String.valueOf(++ultimoId), form.get("activityTypeId"), inicio, Long.parseLong(form.get("duration")) / 1000,
                    form.containsKey("manualDistance") ? Double.parseDouble(form.get("manualDistance")) * 1000 : 0,
                    Double.parseDouble(form.get("manualCalories")));
            registrado.titulo = "90009".equals(registrado.deporte) ? "Run" : "Workout";
            usuario.entrenos.add(registrado);
        }
        JsonObject respuesta = new JsonObject();
        respuesta.add("activityLog", actividad(registrado));
        return ServidorHttps.Respuesta.json(201, respuesta);
    }

    private ServidorHttps.Respuesta pesos(Usuario usuario, Map<String, String> query) {
        long antes = LocalDate.parse(query.get("beforeDate")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        List<Usuario.Peso> pesos = new ArrayList<>();
        for (Usuario.Peso peso : usuario.pesos)
            if (peso.fecha < antes)
                pesos.add(peso);
        pesos.sort(Comparator.comparingLong((Usuario.Peso peso) -> peso.fecha).reversed());
        JsonArray lista = new JsonArray();
        for (int i = 0; i < Math.min(pesos.size(), Integer.parseInt(query.get("limit"))); i++) {
            JsonObject peso = new JsonObject();
            peso.addProperty("logId", pesos.get(i).fecha);
            peso.addProperty("weight", pesos.get(i).kilos);
            if (pesos.get(i).grasa != null)
                peso.addProperty("fat", pesos.get(i).grasa);
            lista.add(peso);
        }
        JsonObject respuesta = new JsonObject();
        respuesta.add("weight", lista);
        return ServidorHttps.Respuesta.json(respuesta);
    }
}
