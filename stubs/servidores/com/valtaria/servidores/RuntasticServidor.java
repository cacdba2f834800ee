package com.valtaria.servidores;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for Runtastic's app web services (appws.runtastic.com): login and logout, the user's
 * profile with its weight, the sessions (listed by pages, with their GPS and heart rate traces in
 * Runtastic's binary form) and their upload. Every request must carry the app's signed headers.
 */
public class RuntasticServidor implements ServidorHttps.Servicio {

    private static final String SERVICIOS = "/webapps/services";

    public final Sesiones sesiones = new Sesiones();
    private final String secreto;
    private int ultimoId = 1000000;

    /**
     * @param secreto the app secret the requests are signed with
     */
    public RuntasticServidor(String secreto) {
        this.secreto = secreto;
    }

    @Override
    public List<String> hosts() {
        return List.of("appws.runtastic.com");
    }

    @Override
    public synchronized ServidorHttps.Respuesta atender(ServidorHttps.Peticion p) throws Exception {
        String fecha = p.cabecera("X-Date");
        if (fecha == null || p.cabecera("X-App-Key") == null
                || !sha1("--" + p.cabecera("X-App-Key") + "--" + secreto + "--" + fecha + "--").equals(p.cabecera("X-Auth-Token")))
            return ServidorHttps.Respuesta.json(401, "{\"error\":\"invalid signature\"}");
        if (p.ruta.equals(SERVICIOS + "/auth/v2/login/runtastic")) {
            JsonObject login = p.json();
            String token = secreto.equals(login.get("clientSecret").getAsString())
                    ? sesiones.entrar(login.get("username").getAsString(), login.get("password").getAsString()) : null;
            if (token == null)
                return ServidorHttps.Respuesta.json(401, "{\"error\":\"invalid credentials\"}");
            JsonObject respuesta = new JsonObject();
            respuesta.addProperty("accessToken", token);
            JsonObject me = new JsonObject();
            me.addProperty("id", sesiones.usuario(token).id);
            respuesta.add("me", me);
            return ServidorHttps.Respuesta.json(respuesta);
        }
        Usuario usuario = sesiones.usuario(p.bearer());
        if (usuario == null)
            return ServidorHttps.Respuesta.json(401, "{\"error\":\"unauthorized\"}");
        if (p.ruta.equals(SERVICIOS + "/auth/logout")) {
            sesiones.salir(p.bearer());
            return ServidorHttps.Respuesta.json("{}");
        }
        if (p.ruta.equals(SERVICIOS + "/runsessions/v3/sync"))
            return sincronizar(usuario, p.json());
        if (p.ruta.startsWith(SERVICIOS + "/runsessions/v2/") && p.ruta.endsWith("/details")) {
            Entreno entreno = usuario.entreno(p.ruta.split("/")[5]);
            if (entreno == null)
                return ServidorHttps.Respuesta.json(404, "{\"error\":\"not found\"}");
            JsonObject detalle = new JsonObject();
            detalle.add("runSessions", sesion(entreno, true));
            return ServidorHttps.Respuesta.json(detalle);
        }
        if (p.ruta.equals(SERVICIOS + "/users/me"))
            return perfil(usuario);
        if (p.ruta.equals(SERVICIOS + "/users/" + usuario.id)) {
            JsonElement peso = p.json().get("weight");
            if (peso != null && !peso.isJsonNull())
                usuario.pesos.add(new Usuario.Peso(System.currentTimeMillis(), peso.getAsDouble()));
            return perfil(usuario);
        }
        return ServidorHttps.Respuesta.json(404, "{\"error\":\"not found\"}");
    }

    /**
     * With uploadSessions it stores them; without, it lists the sessions from the cursor, which is
     * the number already sent.
     */
    private ServidorHttps.Respuesta sincronizar(Usuario usuario, JsonObject peticion) throws Exception {
        JsonObject respuesta = new JsonObject();
        JsonArray sesionesJson = new JsonArray();
        if (peticion.has("uploadSessions")) {
            for (JsonElement elemento : peticion.getAsJsonArray("uploadSessions")) {
                Entreno entreno = leerSubida(elemento.getAsJsonObject());
                usuario.entrenos.add(entreno);
                sesionesJson.add(sesion(entreno, false));
            }
            respuesta.addProperty("syncedUntil", String.valueOf(usuario.entrenos.size()));
            respuesta.addProperty("moreItemsAvailable", false);
        } else {
            List<Entreno> ordenados = new ArrayList<>(usuario.entrenos);
            ordenados.sort(Comparator.comparingLong(e -> e.inicio));
            int desde = Integer.parseInt(peticion.get("syncedUntil").getAsString());
            int hasta = Math.min(ordenados.size(), desde + Integer.parseInt(peticion.get("perPage").getAsString()));
            for (int i = desde; i < hasta; i++)
                sesionesJson.add(sesion(ordenados.get(i), false));
            respuesta.addProperty("syncedUntil", String.valueOf(hasta));
            respuesta.addProperty("moreItemsAvailable", hasta < ordenados.size());
        }
        respuesta.add("sessions", sesionesJson);
        return ServidorHttps.Respuesta.json(respuesta);
    }

    private ServidorHttps.Respuesta perfil(Usuario usuario) {
        JsonObject datos = new JsonObject();
        datos.addProperty("id", Long.parseLong(usuario.id));
        datos.addProperty("email", usuario.email);
        Usuario.Peso peso = usuario.ultimoPeso();
        if (peso != null)
            datos.addProperty("weight", peso.kilos);
        JsonObject userInfo = new JsonObject();
        userInfo.add("userData", datos);
        JsonObject respuesta = new JsonObject();
        respuesta.add("userInfo", userInfo);
        return ServidorHttps.Respuesta.json(respuesta);
    }

    private JsonObject sesion(Entreno entreno, boolean trazas) throws Exception {
        JsonObject sesion = new JsonObject();
        sesion.addProperty("id", entreno.id);
        sesion.addProperty("sportTypeId", entreno.deporte);
        sesion.addProperty("startTime", entreno.inicio);
        sesion.addProperty("duration", entreno.duracion * 1000);
        sesion.addProperty("pause", 0);
        sesion.addProperty("distance", Math.round(entreno.distancia));
        sesion.addProperty("calories", entreno.calorias);
        boolean conPulso = !entreno.puntos.isEmpty() && entreno.puntos.get(0).hr != null;
        sesion.addProperty("gpsTraceAvailable", !entreno.puntos.isEmpty());
        sesion.addProperty("heartRateAvailable", conPulso);
        JsonObject pulso = new JsonObject();
        pulso.addProperty("avg", entreno.pulsoMedio);
        pulso.addProperty("max", entreno.pulsoMax);
        JsonObject gps = new JsonObject();
        if (trazas && !entreno.puntos.isEmpty()) {
            gps.addProperty("trace", trazaGps(entreno.puntos));
            if (conPulso)
                pulso.addProperty("trace", trazaPulso(entreno.puntos));
        }
        sesion.add("gpsData", gps);
        sesion.add("heartRateData", pulso);
        JsonObject velocidad = new JsonObject();
        velocidad.addProperty("max", entreno.velocidadMaxima() * 3.6);
        sesion.add("speedData", velocidad);
        JsonObject info = new JsonObject();
        info.addProperty("notes", entreno.notas);
        sesion.add("additionalInfoData", info);
        return sesion;
    }

    private Entreno leerSubida(JsonObject subida) throws Exception {
        Entreno entreno = new Entreno(String.valueOf(++ultimoId), subida.get("sportTypeId").getAsString(), subida.get("startTime").getAsLong(),
                subida.get("duration").getAsLong() / 1000, subida.get("distance").getAsDouble(), subida.get("calories").getAsDouble());
        JsonObject info = subida.getAsJsonObject("additionalInfoData");
        if (info != null && info.has("notes"))
            entreno.notas = info.get("notes").getAsString();
        JsonObject pulso = subida.getAsJsonObject("heartRateData");
        Map<Long, Double> pulsos = new HashMap<>();
        if (pulso != null) {
            entreno.pulsoMedio = pulso.get("avg").getAsDouble();
            entreno.pulsoMax = pulso.get("max").getAsDouble();
            if (pulso.has("trace")) {
                DataInputStream in = leerTraza(pulso.get("trace").getAsString());
                for (int i = in.readInt(); i > 0; i--) {
                    long t = in.readLong();
                    pulsos.put(t, (double) in.readUnsignedByte());
                    in.skipBytes(9);
                }
            }
        }
        JsonObject gps = subida.getAsJsonObject("gpsData");
        if (gps != null && gps.has("trace")) {
            DataInputStream in = leerTraza(gps.get("trace").getAsString());
            for (int i = in.readInt(); i > 0; i--) {
                long t = in.readLong();
                float lon = in.readFloat(), lat = in.readFloat(), alt = in.readFloat();
                in.skipBytes(10);
                int distancia = in.readInt();
                in.skipBytes(4);
                entreno.puntos.add(new Entreno.Punto(t, lat, lon, (double) alt, (double) distancia, pulsos.get(t)));
            }
        }
        return entreno;
    }

    private static DataInputStream leerTraza(String traza) {
        return new DataInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(traza)));
    }

    /**
     * A count, then one 38-byte record per point: time, longitude, latitude, elevation, 0, speed
     * (km/h), ms from the start, metres, climb and descent.
     */
    private static String trazaGps(List<Entreno.Punto> puntos) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(puntos.size());
        for (int i = 0; i < puntos.size(); i++) {
            Entreno.Punto p = puntos.get(i);
            double velocidad = i == 0 || p.dist == null ? 0 : (p.dist - puntos.get(i - 1).dist) * 3600 / Math.max(1, p.t - puntos.get(i - 1).t);
            out.writeLong(p.t);
            out.writeFloat((float) p.lon);
            out.writeFloat((float) p.lat);
            out.writeFloat(p.alt == null ? 0 : p.alt.floatValue());
            out.writeShort(0);
            out.writeFloat((float) velocidad);
            out.writeInt((int) (p.t - puntos.get(0).t));
            out.writeInt(p.dist == null ? 0 : (int) Math.round(p.dist));
            out.writeShort(0);
            out.writeShort(0);
        }
        return Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(bytes.toByteArray());
    }

    /**
     * A count, then one 18-byte record per sample: time, rate, 0, ms from the start, metres.
     */
    private static String trazaPulso(List<Entreno.Punto> puntos) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(puntos.size());
        for (Entreno.Punto p : puntos) {
            out.writeLong(p.t);
            out.writeByte((int) Math.round(p.hr));
            out.writeByte(0);
            out.writeInt((int) (p.t - puntos.get(0).t));
            out.writeInt(p.dist == null ? 0 : (int) Math.round(p.dist));
        }
        return Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(bytes.toByteArray());
    }

    private static String sha1(String texto) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
