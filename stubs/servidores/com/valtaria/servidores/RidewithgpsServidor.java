/*
 * Answers ridewithgps.com. login.json opens a session in sesiones, sends it as the _rwgps_session
 * cookie and makes a random auth_token for it; any later request without a known cookie gets 401.
 * Reads such as the user, trips, log page, gear page, TCX or GPX, and task status need only the
 * cookie. A trip upload needs the token in both X-CSRF-Token and its authenticity_token part, and
 * every other request needs it in the form, or it gets 422. An upload waits under the negated task
 * id until the first status poll moves it. A later poll adds a trip that has a track to its owner.
 */
package com.valtaria.servidores;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement for ridewithgps.com: a cookie session from login.json, whose auth_token the forms
 * and uploads must carry; the trips with their gear (the gear's recreation type, on its edit page,
 * gives the sport), their TCX and GPX; uploads queued and then done; the manual trip form of /log;
 * trip changes and the user's weight.
 */
public class RidewithgpsServidor implements ServidorHttps.Servicio {

    private static final String COOKIE = "_rwgps_session";

    public final Sesiones sesiones = new Sesiones();
    /**
     * Gear id to its recreation type.
     */
    public final Map<Integer, String> gears = new HashMap<>();
    private final Map<String, String> authTokens = new HashMap<>();
    /**
     * Queued upload to the trip it made (null while processing; a trip without track fails).
     */
    private final Map<Integer, Entreno> tareas = new HashMap<>();
    private final Map<Integer, Usuario> duenos = new HashMap<>();
    private int ultimaTarea = 40;
    private int ultimoId = 1000000;

    @Override
    public List<String> hosts() {
        return List.of("ridewithgps.com");
    }

    @Override
    public synchronized ServidorHttps.Respuesta atender(ServidorHttps.Peticion p) throws Exception {
        if (p.ruta.equals("/login.json")) {
            JsonObject login = p.json();
            String sesion = sesiones.entrar(login.get("email").getAsString(), login.get("password").getAsString());
            if (sesion == null)
                return ServidorHttps.Respuesta.json(401, "{\"error\":\"Invalid email or password\",\"error_code\":\"auth_required\"}");
            authTokens.put(sesion, UUID.randomUUID().toString());
            return ServidorHttps.Respuesta.json(usuario(sesion)).cabecera("Set-Cookie", COOKIE + "=" + sesion + "; Path=/; HttpOnly");
        }
        String sesion = p.cookie(COOKIE);
        Usuario usuario = sesiones.usuario(sesion);
        if (usuario == null)
            return ServidorHttps.Respuesta.json(401, "{\"error\":\"Login required\",\"error_code\":\"auth_required\"}");
        String authToken = authTokens.get(sesion);
        if (p.ruta.equals("/users/current.json"))
            return ServidorHttps.Respuesta.json(usuario(sesion));
        if (p.ruta.equals("/logout")) {
            sesiones.salir(sesion);
            return ServidorHttps.Respuesta.html("<html><body>Bye</body></html>");
        }
        if (p.ruta.equals("/trips.json") && p.metodo.equals("GET")) {
            JsonArray trips = new JsonArray();
            for (Entreno entreno : usuario.entrenos)
                trips.add(trip(entreno));
            return ServidorHttps.Respuesta.json(trips);
        }
        if (p.ruta.equals("/log"))
            return ServidorHttps.Respuesta.html(log(authToken));
        if (p.ruta.startsWith("/gear/") && p.ruta.endsWith("/edit")) {
            String tipo = gears.get(Integer.parseInt(p.ruta.split("/")[2]));
            StringBuilder select = new StringBuilder("<select id=\"gear_recreation_type_ids\" name=\"gear[recreation_type_ids][]\">");
            for (String opcion : new String[]{"1", "2", "3", "4", "5"})
                select.append(opcion.equals(tipo) ? "<option selected=\"selected\" value=\"" : "<option value=\"").append(opcion).append("\">").append(opcion).append("</option>");
            return ServidorHttps.Respuesta.html("<html><body><form>" + select + "</select></form></body></html>");
        }
        if (p.ruta.startsWith("/trips/") && (p.ruta.endsWith(".tcx") || p.ruta.endsWith(".gpx")) && p.metodo.equals("GET")) {
            Entreno entreno = usuario.entreno(p.ruta.substring(7, p.ruta.length() - 4));
            if (entreno == null || entreno.puntos.isEmpty())
                return ServidorHttps.Respuesta.html("<!DOCTYPE html>\n<html><body>No track</body></html>");
            return p.ruta.endsWith(".tcx") ? ServidorHttps.Respuesta.archivo("application/vnd.garmin.tcx+xml", entreno.aTcx("Biking", 3.6))
                    : ServidorHttps.Respuesta.archivo("application/gpx+xml", entreno.aGpx());
        }
        if (p.ruta.equals("/queued_tasks/status"))
            return estado(Integer.parseInt(p.query.get("ids")));
        // Whatever changes data must carry the session's auth_token
        if (p.ruta.equals("/trips") && p.metodo.equals("POST")) {
            Map<String, byte[]> partes = p.partes();
            if (!authToken.equals(p.cabecera("X-CSRF-Token"))
                    || !authToken.equals(URLDecoder.decode(new String(partes.get("authenticity_token"), StandardCharsets.UTF_8), StandardCharsets.UTF_8)))
                return ServidorHttps.Respuesta.json(422, "{\"success\":0}");
            Entreno entreno = Entreno.desdeArchivo(String.valueOf(++ultimoId), "0", partes.get("data_file"));
            tareas.put(++ultimaTarea, null);
            duenos.put(ultimaTarea, usuario);
            tareas.put(-ultimaTarea, entreno);
            return ServidorHttps.Respuesta.json("{\"success\":1,\"task_id\":" + ultimaTarea + "}");
        }
        Map<String, String> form = p.formulario();
        if (!authToken.equals(form.get("authenticity_token")))
            return ServidorHttps.Respuesta.json(422, "{\"error\":\"Invalid authenticity token\"}");
        if (p.ruta.equals("/trips.json"))
            return ServidorHttps.Respuesta.json(trip(tripManual(usuario, form)));
        if (p.ruta.startsWith("/trips/") && p.ruta.endsWith(".json")) {
            Entreno entreno = usuario.entreno(p.ruta.substring(7, p.ruta.length() - 5));
            entreno.titulo = form.get("trip[name]");
            entreno.notas = form.get("trip[description]");
            entreno.deporte = form.get("trip[gear_id]").isEmpty() ? "0" : form.get("trip[gear_id]");
            entreno.privado = "1".equals(form.get("trip[visibility]"));
            return ServidorHttps.Respuesta.json(trip(entreno));
        }
        if (p.ruta.equals("/users/" + usuario.id)) {
            usuario.pesos.add(new Usuario.Peso(System.currentTimeMillis(), Double.parseDouble(form.get("user[weight]"))));
            return ServidorHttps.Respuesta.redireccion("https://ridewithgps.com/users/" + usuario.id + "/edit");
        }
        return ServidorHttps.Respuesta.json(404, "{\"error\":\"Not found\"}");
    }

    private JsonObject usuario(String sesion) {
        Usuario usuario = sesiones.usuario(sesion);
        JsonObject datos = new JsonObject();
        datos.addProperty("id", Long.parseLong(usuario.id));
        datos.addProperty("metric_units", true);
        datos.addProperty("auth_token", authTokens.get(sesion));
        if (usuario.ultimoPeso() != null)
            datos.addProperty("weight", usuario.ultimoPeso().kilos);
        JsonObject respuesta = new JsonObject();
        respuesta.add("user", datos);
        return respuesta;
    }

    /**
     * The first poll finds the upload processing; from the second it is done, a trip with a track,
     * or failed, one without.
     */
    private ServidorHttps.Respuesta estado(int tarea) {
        JsonObject cola = new JsonObject();
        cola.addProperty("id", tarea);
        JsonArray objetos = new JsonArray();
        if (!tareas.containsKey(tarea)) {
            cola.addProperty("status", -1);
        } else if (tareas.get(tarea) == null) {
            tareas.put(tarea, tareas.remove(-tarea));
            cola.addProperty("status", 0);
        } else if (tareas.get(tarea).puntos.isEmpty()) {
            cola.addProperty("status", -1);
        } else {
            Entreno entreno = tareas.get(tarea);
            if (!duenos.get(tarea).entrenos.contains(entreno))
                duenos.get(tarea).entrenos.add(entreno);
            cola.addProperty("status", 1);
            JsonObject objeto = new JsonObject();
            objeto.add("trip", trip(entreno));
            objetos.add(objeto);
        }
        cola.add("associated_objects", objetos);
        JsonArray tareasJson = new JsonArray();
        tareasJson.add(cola);
        JsonObject respuesta = new JsonObject();
        respuesta.add("queued_tasks", tareasJson);
        return ServidorHttps.Respuesta.json(respuesta);
    }

    private Entreno tripManual(Usuario usuario, Map<String, String> form) {
        long inicio = LocalDateTime.parse(form.get("trip[departed_at]").toUpperCase(Locale.ENGLISH), DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Entreno entreno = new Entreno(String.valueOf(++ultimoId), form.get("trip[gear_id]").isEmpty() ? "0" : form.get("trip[gear_id]"), inicio,
                segundos(form.get("trip[duration]")), Double.parseDouble(form.get("trip[distance]")) * 1000, 0);
        entreno.titulo = form.get("trip[name]");
        entreno.notas = form.get("trip[description]");
        entreno.privado = "1".equals(form.get("trip[visibility]"));
        usuario.entrenos.add(entreno);
        return entreno;
    }

    private static long segundos(String hms) {
        long segundos = 0;
        for (String parte : hms.split(":"))
            segundos = segundos * 60 + Long.parseLong(parte);
        return segundos;
    }

    private static JsonObject trip(Entreno entreno) {
        JsonObject trip = new JsonObject();
        trip.addProperty("id", Long.parseLong(entreno.id));
        trip.addProperty("departed_at", OffsetDateTime.ofInstant(Instant.ofEpochMilli(entreno.inicio), ZoneOffset.ofHours(-7)).toString());
        trip.addProperty("name", entreno.titulo);
        trip.addProperty("description", entreno.notas);
        trip.addProperty("distance", entreno.distancia);
        String duracion = entreno.duracion / 3600 + ":" + String.format("%02d:%02d", entreno.duracion / 60 % 60, entreno.duracion % 60);
        trip.addProperty("duration", duracion);
        trip.addProperty("moving_time", duracion);
        trip.addProperty("gear_id", Integer.parseInt(entreno.deporte));
        trip.addProperty("is_gps", !entreno.puntos.isEmpty());
        trip.addProperty("is_stationary", false);
        trip.addProperty("processed", true);
        trip.addProperty("visibility", entreno.privado ? 1 : 0);
        trip.addProperty("calories", Math.round(entreno.calorias));
        return trip;
    }

    /**
     * The log page: the user's gear in its page data, and the manual trip form.
     */
    private String log(String authToken) {
        StringBuilder gearsJson = new StringBuilder();
        StringBuilder opciones = new StringBuilder("<option value=\"\">No gear</option>");
        for (Integer id : gears.keySet()) {
            gearsJson.append(gearsJson.length() == 0 ? "" : ",").append("{\"id\":").append(id).append(",\"name\":\"Gear ").append(id).append("\"}");
            opciones.append("<option value=\"").append(id).append("\">Gear ").append(id).append("</option>");
        }
        return "<html><body><script>window.data = {\"gears\":[" + gearsJson + "]};</script>"
                + "<form id=\"trip_from_route_form\" method=\"post\" action=\"/trips.json\">"
                + "<input type=\"hidden\" name=\"authenticity_token\" value=\"" + authToken + "\">"
                + "<input name=\"trip[name]\" value=\"\"><input name=\"trip[departed_at]\" value=\"\">"
                + "<input name=\"trip[avg_hr]\" value=\"\"><input name=\"trip[max_hr]\" value=\"\">"
                + "<input name=\"trip[duration]\" value=\"\"><input name=\"trip[moving_time]\" value=\"\">"
                + "<input name=\"trip[distance]\" value=\"\">"
                + "<select name=\"trip[gear_id]\">" + opciones + "</select>"
                + "<select name=\"trip[visibility]\"><option value=\"0\" selected=\"selected\">Public</option><option value=\"1\">Private</option></select>"
                + "<input type=\"checkbox\" name=\"trip_riders_on_trip\" value=\"1\"></form></body></html>";
    }
}
