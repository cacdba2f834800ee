/*
 * Answers the Nike hosts for the Usuario that sesiones gives for a token. On unite.nike.com, a
 * POST to /login checks the form's email and password and redirects to /login/fin with
 * access_token or error=credenciales. Every other request needs a bearer or access_token query
 * token, or it gets 401. Account settings store a PUT weight, converting pounds to kilograms by
 * 0.453592, and always answer in kilograms. A listing gives at most 25 undeleted runs before the
 * time, newest first. Track metrics come only with metrics=ALL, with distance sent as km steps
 * that leerMetricas sums back to metres.
 */
package com.valtaria.servidores;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Replacement for Nike's services: the login page (unite.nike.com), whose form redirects with the
 * token or an error; the account settings with the weight (idn.nike.com); the runs, listed before a
 * time, one with its metrics, and the gzipped upload (api.nike.com). An upload can be answered as
 * deleted, as Nike sometimes does, for the app to send it again.
 */
public class NikeServidor implements ServidorHttps.Servicio {

    public final Sesiones sesiones = new Sesiones();
    /**
     * How many of the next uploads the service deletes.
     */
    public int subidasBorradas;
    private long ultimoId = 1000000;

    @Override
    public List<String> hosts() {
        return List.of("api.nike.com", "idn.nike.com", "unite.nike.com");
    }

    @Override
    public synchronized ServidorHttps.Respuesta atender(ServidorHttps.Peticion p) throws Exception {
        if (p.host.equals("unite.nike.com"))
            return unite(p);
        Usuario usuario = sesiones.usuario(p.bearer() != null ? p.bearer() : p.query.get("access_token"));
        if (usuario == null)
            return ServidorHttps.Respuesta.json(401, "{\"error_id\":\"unauthorized\"}");
        if (p.ruta.equals("/user/accountsettings")) {
            if (p.metodo.equals("PUT")) {
                JsonObject ajustes = p.json();
                double peso = ajustes.getAsJsonObject("measurements").get("weight").getAsDouble();
                if ("POUNDS".equals(ajustes.getAsJsonObject("preferences").get("weightUnit").getAsString()))
                    peso = peso * 0.453592;
                usuario.pesos.add(new Usuario.Peso(System.currentTimeMillis(), peso));
            }
            JsonObject ajustes = new JsonObject();
            ajustes.addProperty("upmId", usuario.id);
            JsonObject medidas = new JsonObject();
            if (usuario.ultimoPeso() != null)
                medidas.addProperty("weight", usuario.ultimoPeso().kilos);
            ajustes.add("measurements", medidas);
            JsonObject preferencias = new JsonObject();
            preferencias.addProperty("weightUnit", "KILOGRAMS");
            ajustes.add("preferences", preferencias);
            return ServidorHttps.Respuesta.json(ajustes);
        }
        if (p.ruta.startsWith("/sport/v3/me/activities/before_time/")) {
            long antes = Long.parseLong(p.ruta.substring("/sport/v3/me/activities/before_time/".length()));
            List<Entreno> entrenos = new ArrayList<>();
            for (Entreno entreno : usuario.entrenos)
                if (!entreno.borrado && entreno.inicio < antes)
                    entrenos.add(entreno);
            entrenos.sort(Comparator.comparingLong((Entreno e) -> e.inicio).reversed());
            JsonArray actividades = new JsonArray();
            for (int i = 0; i < Math.min(entrenos.size(), 25); i++)
                actividades.add(actividad(entrenos.get(i), false));
            JsonObject respuesta = new JsonObject();
            respuesta.add("activities", actividades);
            return ServidorHttps.Respuesta.json(respuesta);
        }
        if (p.ruta.startsWith("/sport/v3/me/activity/")) {
            Entreno entreno = usuario.entreno(p.ruta.substring("/sport/v3/me/activity/".length()));
            return entreno == null ? ServidorHttps.Respuesta.json(404, "{\"error_id\":\"not_found\"}")
                    : ServidorHttps.Respuesta.json(actividad(entreno, "ALL".equals(p.query.get("metrics"))));
        }
        if (p.ruta.equals("/sport/v3/me/activities") && p.metodo.equals("POST"))
            return subir(usuario, p.json());
        return ServidorHttps.Respuesta.json(404, "{\"error_id\":\"not_found\"}");
    }

    private ServidorHttps.Respuesta unite(ServidorHttps.Peticion p) {
        if (p.ruta.equals("/login") && p.metodo.equals("POST")) {
            Map<String, String> form = p.formulario();
            String token = sesiones.entrar(form.get("email"), form.get("password"));
            return ServidorHttps.Respuesta.redireccion("https://unite.nike.com/login/fin?"
                    + (token == null ? "error=credenciales" : "access_token=" + token));
        }
        if (p.ruta.equals("/login"))
            return ServidorHttps.Respuesta.html("<html><body><form method=\"post\" action=\"/login\">"
                    + "<input id=\"email\" name=\"email\"><input id=\"password\" name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Sign in</button></form></body></html>");
        // The app keeps its token between logins: deauth ends the web login, not the token
        if (p.ruta.equals("/deauth"))
            return ServidorHttps.Respuesta.json("{}");
        return ServidorHttps.Respuesta.html("<html><body></body></html>");
    }

    private static JsonObject actividad(Entreno entreno, boolean metricas) {
        JsonObject actividad = new JsonObject();
        actividad.addProperty("id", entreno.id);
        actividad.addProperty("type", "run");
        actividad.addProperty("start_epoch_ms", entreno.inicio);
        actividad.addProperty("active_duration_ms", entreno.duracion * 1000);
        actividad.addProperty("delete_indicator", entreno.borrado);
        JsonObject tags = new JsonObject();
        tags.addProperty("com.nike.name", entreno.titulo);
        tags.addProperty("notes", entreno.notas);
        actividad.add("tags", tags);
        JsonArray resumenes = new JsonArray();
        resumenes.add(resumen("distance", entreno.distancia / 1000));
        resumenes.add(resumen("calories", entreno.calorias));
        resumenes.add(resumen("heart_rate", entreno.pulsoMedio));
        resumenes.add(resumen("speed", entreno.duracion == 0 ? 0 : entreno.distancia / entreno.duracion * 3.6));
        actividad.add("summaries", resumenes);
        JsonArray lista = new JsonArray();
        if (metricas && !entreno.puntos.isEmpty()) {
            JsonArray latitud = new JsonArray(), longitud = new JsonArray(), elevacion = new JsonArray(), distancia = new JsonArray(), pulso = new JsonArray();
            double anterior = 0;
            for (Entreno.Punto punto : entreno.puntos) {
                latitud.add(valor(punto.t, punto.lat));
                longitud.add(valor(punto.t, punto.lon));
                if (punto.alt != null)
                    elevacion.add(valor(punto.t, punto.alt));
                if (punto.dist != null) {
                    distancia.add(valor(punto.t, (punto.dist - anterior) / 1000));
                    anterior = punto.dist;
                }
                if (punto.hr != null)
                    pulso.add(valor(punto.t, punto.hr));
            }
            lista.add(metrica("latitude", "DEG", latitud));
            lista.add(metrica("longitude", "DEG", longitud));
            lista.add(metrica("elevation", "M", elevacion));
            lista.add(metrica("distance", "KM", distancia));
            lista.add(metrica("heart_rate", "BPM", pulso));
        }
        actividad.add("metrics", lista);
        return actividad;
    }

    /**
     * The run that starts at the same time is the same one: its id is answered again.
     */
    private ServidorHttps.Respuesta subir(Usuario usuario, JsonObject subida) {
        long inicio = subida.get("start_epoch_ms").getAsLong();
        Entreno entreno = null;
        for (Entreno otro : usuario.entrenos)
            if (otro.inicio == inicio && !otro.borrado)
                entreno = otro;
        if (entreno == null) {
            entreno = new Entreno(String.valueOf(++ultimoId), "run", inicio, subida.get("active_duration_ms").getAsLong() / 1000, 0, 0);
            for (JsonElement resumen : subida.getAsJsonArray("summaries")) {
                String metrica = resumen.getAsJsonObject().get("metric").getAsString();
                double valor = resumen.getAsJsonObject().get("value").getAsDouble();
                if (metrica.equals("distance"))
                    entreno.distancia = valor * 1000;
                else if (metrica.equals("calories"))
                    entreno.calorias = valor;
                else if (metrica.equals("heart_rate"))
                    entreno.pulsoMedio = valor;
            }
            JsonObject tags = subida.getAsJsonObject("tags");
            entreno.titulo = texto(tags, "com.nike.name");
            entreno.notas = texto(tags, "notes");
            leerMetricas(entreno, subida.getAsJsonArray("metrics"));
            if (subidasBorradas > 0) {
                subidasBorradas--;
                entreno.borrado = true;
            }
            usuario.entrenos.add(entreno);
        }
        JsonObject ids = new JsonObject();
        ids.addProperty(subida.get("client_id").getAsString(), entreno.id);
        JsonObject respuesta = new JsonObject();
        respuesta.add("activity_ids", ids);
        return ServidorHttps.Respuesta.json(202, respuesta);
    }

    /**
     * The track from the latitude and longitude samples, with the elevation, the distance (summed
     * from its increments in km) and the heart rate at the same times.
     */
    private static void leerMetricas(Entreno entreno, JsonArray metricas) {
        Map<String, Map<Long, Double>> series = new java.util.HashMap<>();
        for (JsonElement metrica : metricas) {
            Map<Long, Double> serie = new java.util.TreeMap<>();
            double acumulado = 0;
            for (JsonElement valor : metrica.getAsJsonObject().getAsJsonArray("values")) {
                double v = valor.getAsJsonObject().get("value").getAsDouble();
                acumulado += v;
                serie.put(valor.getAsJsonObject().get("start_epoch_ms").getAsLong(),
                        metrica.getAsJsonObject().get("type").getAsString().equals("distance") ? acumulado * 1000 : v);
            }
            series.put(metrica.getAsJsonObject().get("type").getAsString(), serie);
        }
        Map<Long, Double> latitudes = series.getOrDefault("latitude", Map.of());
        for (Map.Entry<Long, Double> latitud : latitudes.entrySet()) {
            long t = latitud.getKey();
            entreno.puntos.add(new Entreno.Punto(t, latitud.getValue(), series.get("longitude").get(t),
                    series.getOrDefault("elevation", Map.of()).get(t), series.getOrDefault("distance", Map.of()).get(t),
                    series.getOrDefault("heart_rate", Map.of()).get(t)));
        }
    }

    private static String texto(JsonObject objeto, String clave) {
        return objeto.has(clave) && !objeto.get(clave).isJsonNull() ? objeto.get(clave).getAsString() : null;
    }

    private static JsonObject resumen(String metrica, double valor) {
        JsonObject resumen = new JsonObject();
        resumen.addProperty("metric", metrica);
        resumen.addProperty("summary", "total");
        resumen.addProperty("value", valor);
        return resumen;
    }

    private static JsonObject valor(long t, double valor) {
        JsonObject objeto = new JsonObject();
        objeto.addProperty("start_epoch_ms", t);
        objeto.addProperty("end_epoch_ms", t);
        objeto.addProperty("value", valor);
        return objeto;
    }

    private static JsonObject metrica(String tipo, String unidad, JsonArray valores) {
        JsonObject metrica = new JsonObject();
        metrica.addProperty("type", tipo);
        metrica.addProperty("unit", unidad);
        metrica.add("values", valores);
        return metrica;
    }
}
