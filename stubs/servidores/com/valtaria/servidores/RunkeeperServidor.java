package com.valtaria.servidores;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Replacement for Runkeeper (runkeeper.com, fitnesskeeperapi.com): the home page with a login state,
 * the login page whose form redirects with an authorisation code, the sign-in that trades the code
 * for a token against the PKCE verifier, and the device API: settings, activity ids, activities with
 * their path, the push of new ones, and the weights.
 */
public class RunkeeperServidor implements ServidorHttps.Servicio {

    private static final String API = "/RunKeeper/deviceApi/";

    public final Sesiones sesiones = new Sesiones();
    private final Set<String> estados = new HashSet<>();
    /**
     * Authorisation code to its user and the PKCE challenge it was asked with.
     */
    private final Map<String, Object[]> codigos = new HashMap<>();
    private final Map<String, Usuario> porEmail = new HashMap<>();
    private long ultimoId = 1000000;

    @Override
    public List<String> hosts() {
        return List.of("runkeeper.com", "fitnesskeeperapi.com");
    }

    public Usuario anadir(Usuario usuario) {
        porEmail.put(usuario.email, usuario);
        return sesiones.anadir(usuario);
    }

    @Override
    public synchronized ServidorHttps.Respuesta atender(ServidorHttps.Peticion p) throws Exception {
        if (p.host.equals("runkeeper.com"))
            return web(p);
        if (p.ruta.equals(API + "signin")) {
            Object[] codigo = codigos.remove(p.query.get("code"));
            String verificador = p.query.get("code_verifier");
            if (codigo == null || verificador == null || !codigo[1].equals(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verificador.getBytes(StandardCharsets.US_ASCII)))))
                return ServidorHttps.Respuesta.json("{\"error\":\"invalid_grant\"}");
            return ServidorHttps.Respuesta.json("{\"accessToken\":\"" + sesiones.entrar((Usuario) codigo[0]) + "\"}");
        }
        Usuario usuario = sesiones.usuario(p.bearer());
        if (p.ruta.equals(API + "getUserSettings")) {
            if (usuario == null)
                return ServidorHttps.Respuesta.json("{\"resultCode\":1}");
            return ServidorHttps.Respuesta.json("{\"resultCode\":0,\"userSettings\":{\"username\":\"" + usuario.id
                    + "\",\"autoShare\":\"1\",\"autoShareMap\":\"1\"}}");
        }
        if (usuario == null)
            return ServidorHttps.Respuesta.json(401, "{\"resultCode\":1}");
        if (p.ruta.equals(API + "getActivityUUIDs")) {
            JsonArray ids = new JsonArray();
            for (Entreno entreno : usuario.entrenos)
                ids.add(JsonParser.parseString("{\"uuid\":\"" + entreno.uuid + "\"}"));
            JsonObject cardio = new JsonObject();
            cardio.add("addedOrModifiedActivityIds", ids);
            JsonObject respuesta = new JsonObject();
            respuesta.add("cardioActivities", cardio);
            return ServidorHttps.Respuesta.json(respuesta);
        }
        if (p.ruta.equals(API + "activities")) {
            Map<String, String> form = p.formulario();
            boolean puntos = "true".equals(form.get("includePoints"));
            JsonArray actividades = new JsonArray();
            for (JsonElement uuid : JsonParser.parseString(form.get("cardioActivities")).getAsJsonArray())
                for (Entreno entreno : usuario.entrenos)
                    if (entreno.uuid.equals(uuid.getAsString()))
                        actividades.add(actividad(entreno, puntos));
            JsonObject respuesta = new JsonObject();
            respuesta.add("cardioActivities", actividades);
            return ServidorHttps.Respuesta.json(respuesta);
        }
        if (p.ruta.equals(API + "pushActivitiesList")) {
            byte[] lista = new GZIPInputStream(new ByteArrayInputStream(p.partes().get("addedOrModifiedActivities"))).readAllBytes();
            JsonArray actualizadas = new JsonArray();
            for (JsonElement elemento : JsonParser.parseString(new String(lista, StandardCharsets.UTF_8)).getAsJsonArray()) {
                Entreno entreno = leerActividad(elemento.getAsJsonObject());
                usuario.entrenos.add(entreno);
                actualizadas.add(JsonParser.parseString("{\"tripId\":\"" + entreno.id + "\",\"tripUuid\":\"" + entreno.uuid + "\"}"));
            }
            JsonObject respuesta = new JsonObject();
            respuesta.add("serverUpdatedActivities", actualizadas);
            return ServidorHttps.Respuesta.json(respuesta);
        }
        if (p.ruta.equals(API + "getWeights")) {
            JsonArray pesos = new JsonArray();
            for (int i = usuario.pesos.size() - 1; i >= 0; i--)
                pesos.add(JsonParser.parseString("{\"date\":" + usuario.pesos.get(i).fecha + ",\"weight\":" + usuario.pesos.get(i).kilos + "}"));
            JsonObject respuesta = new JsonObject();
            respuesta.add("newWeights", pesos);
            return ServidorHttps.Respuesta.json(respuesta);
        }
        if (p.ruta.equals(API + "setWeight")) {
            Map<String, String> form = p.formulario();
            usuario.pesos.add(new Usuario.Peso(Long.parseLong(form.get("dateStr")), Double.parseDouble(form.get("weight"))));
            return ServidorHttps.Respuesta.json("{\"resultCode\":0}");
        }
        return ServidorHttps.Respuesta.json(404, "{\"resultCode\":1}");
    }

    private ServidorHttps.Respuesta web(ServidorHttps.Peticion p) {
        if (p.ruta.equals("/")) {
            String estado = UUID.randomUUID().toString().replace("-", "");
            estados.add(estado);
            return ServidorHttps.Respuesta.html("<html><body><a href=\"/login?state=" + estado + "&amp;lang=es\">Log in</a></body></html>");
        }
        if (p.ruta.equals("/login") && p.metodo.equals("POST")) {
            Map<String, String> form = p.formulario();
            Usuario usuario = porEmail.get(form.get("email"));
            if (!estados.contains(form.get("state")) || usuario == null || !usuario.password.equals(form.get("password")))
                return ServidorHttps.Respuesta.redireccion("https://runkeeper.com/login?error=credenciales&state=" + form.get("state"));
            String codigo = UUID.randomUUID().toString();
            codigos.put(codigo, new Object[]{usuario, form.get("code_challenge")});
            return ServidorHttps.Respuesta.redireccion("https://runkeeper.com/oauth/callback?code=" + codigo + "&state=" + form.get("state"));
        }
        if (p.ruta.equals("/login"))
            return ServidorHttps.Respuesta.html("<html><body><form method=\"post\" action=\"/login\">"
                    + "<input type=\"hidden\" name=\"state\" value=\"" + p.query.get("state") + "\">"
                    + "<input type=\"hidden\" name=\"code_challenge\" value=\"" + p.query.get("code_challenge") + "\">"
                    + "<input id=\"email\" name=\"email\"><input id=\"password\" name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Log in</button></form></body></html>");
        return ServidorHttps.Respuesta.html("<html><body></body></html>");
    }

    /**
     * Path points: [ms from the start, point type, latitude, longitude, altitude, 0, metres from the
     * previous point].
     */
    private static JsonObject actividad(Entreno entreno, boolean puntos) {
        JsonObject actividad = new JsonObject();
        actividad.addProperty("tripId", entreno.id);
        actividad.addProperty("tripUuid", entreno.uuid);
        actividad.addProperty("activityType", entreno.deporte);
        actividad.addProperty("startTime", entreno.inicio);
        actividad.addProperty("share", entreno.privado ? "0" : "1");
        actividad.addProperty("nickname", entreno.titulo);
        actividad.addProperty("notes", entreno.notas);
        JsonObject estadisticas = new JsonObject();
        estadisticas.addProperty("distance", entreno.distancia);
        estadisticas.addProperty("calories", entreno.calorias);
        estadisticas.addProperty("elapsedTimeMs", entreno.duracion * 1000);
        if (entreno.pulsoMedio > 0)
            estadisticas.addProperty("averageHeartrate", entreno.pulsoMedio);
        actividad.add("activityStats", estadisticas);
        if (puntos) {
            JsonArray camino = new JsonArray();
            JsonArray pulsos = new JsonArray();
            Entreno.Punto anterior = null;
            double distancia = 0;
            for (Entreno.Punto punto : entreno.puntos) {
                JsonArray p = new JsonArray();
                p.add(punto.t - entreno.inicio);
                p.add(anterior == null ? 0 : 1);
                p.add(punto.lat);
                p.add(punto.lon);
                p.add(punto.alt == null ? 0 : punto.alt);
                p.add(0);
                if (punto.dist == null)
                    p.add((Number) null);
                else
                    p.add(punto.dist - distancia);
                if (punto.dist != null)
                    distancia = punto.dist;
                camino.add(p);
                if (punto.hr != null)
                    pulsos.add(JsonParser.parseString("{\"hr\":" + punto.hr + ",\"t\":" + (punto.t - entreno.inicio) + "}"));
                anterior = punto;
            }
            actividad.add("path", camino);
            actividad.add("heartRate", pulsos);
        }
        return actividad;
    }

    private Entreno leerActividad(JsonObject actividad) {
        JsonObject estadisticas = actividad.getAsJsonObject("activityStats");
        long inicio = actividad.get("startTime").getAsLong();
        Entreno entreno = new Entreno(String.valueOf(++ultimoId), actividad.get("activityType").getAsString(), inicio,
                estadisticas.get("elapsedTimeMs").getAsLong() / 1000, estadisticas.get("distance").getAsDouble(),
                estadisticas.get("calories").getAsDouble());
        entreno.uuid = actividad.get("tripUuid").getAsString();
        entreno.privado = "0".equals(actividad.get("share").getAsString());
        entreno.titulo = actividad.has("nickname") ? actividad.get("nickname").getAsString() : null;
        entreno.notas = actividad.has("notes") ? actividad.get("notes").getAsString() : null;
        if (estadisticas.has("averageHeartrate"))
            entreno.pulsoMedio = estadisticas.get("averageHeartrate").getAsDouble();
        Map<Long, Double> pulsos = new HashMap<>();
        for (JsonElement hr : actividad.getAsJsonArray("heartRate"))
            pulsos.put(inicio + hr.getAsJsonObject().get("t").getAsLong(), hr.getAsJsonObject().get("hr").getAsDouble());
        double distancia = 0;
        List<Entreno.Punto> puntos = new ArrayList<>();
        for (JsonElement elemento : actividad.getAsJsonArray("path")) {
            JsonArray p = elemento.getAsJsonArray();
            long t = inicio + p.get(0).getAsLong();
            distancia += p.get(6).getAsDouble();
            puntos.add(new Entreno.Punto(t, p.get(2).getAsDouble(), p.get(3).getAsDouble(), p.get(4).getAsDouble(), distancia, pulsos.get(t)));
        }
        entreno.puntos = puntos;
        return entreno;
    }
}
