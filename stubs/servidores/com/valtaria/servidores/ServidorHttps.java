package com.valtaria.servidores;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement for the services' HTTPS hosts, which can't be reached from here: one server on
 * 127.0.0.1:443 (the test JVM's hosts file sends the services' names there) with the certificate
 * of the key store that the test JVM trusts; each request goes to the service of its Host.
 */
public final class ServidorHttps implements AutoCloseable {

    public interface Servicio {
        List<String> hosts();

        Respuesta atender(Peticion peticion) throws Exception;
    }

    private final Map<String, Servicio> servicios = new HashMap<>();
    private final HttpsServer server;
    private final ExecutorService hilos = Executors.newCachedThreadPool();

    public ServidorHttps(Servicio... lista) throws Exception {
        for (Servicio servicio : lista)
            for (String host : servicio.hosts())
                servicios.put(host, servicio);
        char[] clave = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            almacen.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(almacen, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::atender);
        server.setExecutor(hilos);
        server.start();
    }

    private void atender(HttpExchange intercambio) {
        try {
            Peticion peticion = new Peticion(intercambio);
            Servicio servicio = servicios.get(peticion.host);
            Respuesta respuesta = servicio == null ? Respuesta.texto(404, "No host " + peticion.host) : servicio.atender(peticion);
            byte[] cuerpo = respuesta.cuerpo;
            String aceptada = intercambio.getRequestHeaders().getFirst("Accept-Encoding");
            if (aceptada != null && aceptada.contains("gzip") && cuerpo.length > 0) {
                ByteArrayOutputStream comprimido = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(comprimido)) {
                    gzip.write(cuerpo);
                }
                cuerpo = comprimido.toByteArray();
                intercambio.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            respuesta.cabeceras.forEach((nombre, valor) -> intercambio.getResponseHeaders().add(nombre, valor));
            intercambio.getResponseHeaders().set("Content-Type", respuesta.tipo);
            intercambio.sendResponseHeaders(respuesta.estado, cuerpo.length == 0 ? -1 : cuerpo.length);
            if (cuerpo.length > 0)
                intercambio.getResponseBody().write(cuerpo);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                intercambio.sendResponseHeaders(500, -1);
            } catch (Exception ignorada) {
            }
        } finally {
            intercambio.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        hilos.shutdownNow();
    }

    /**
     * One request: the body gunzipped when it came gzipped.
     */
    public static final class Peticion {
        public final String metodo;
        public final String host;
        public final String ruta;
        public final Map<String, String> query;
        public final byte[] cuerpo;
        private final HttpExchange intercambio;

        Peticion(HttpExchange intercambio) throws Exception {
            this.intercambio = intercambio;
            metodo = intercambio.getRequestMethod();
            String h = intercambio.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replace(":443", "");
            ruta = intercambio.getRequestURI().getRawPath();
            query = decodificar(intercambio.getRequestURI().getRawQuery());
            InputStream in = intercambio.getRequestBody();
            if ("gzip".equalsIgnoreCase(cabecera("Content-Encoding")))
                in = new GZIPInputStream(in);
            cuerpo = in.readAllBytes();
        }

        public String cabecera(String nombre) {
            return intercambio.getRequestHeaders().getFirst(nombre);
        }

        public String texto() {
            return new String(cuerpo, StandardCharsets.UTF_8);
        }

        public JsonObject json() {
            return JsonParser.parseString(texto()).getAsJsonObject();
        }

        public Map<String, String> formulario() {
            return decodificar(texto());
        }

        public String bearer() {
            String autorizacion = cabecera("Authorization");
            return autorizacion != null && autorizacion.startsWith("Bearer ") ? autorizacion.substring(7) : null;
        }

        public String cookie(String nombre) {
            String cookies = cabecera("Cookie");
            if (cookies != null)
                for (String cookie : cookies.split(";\\s*"))
                    if (cookie.startsWith(nombre + "="))
                        return cookie.substring(nombre.length() + 1);
            return null;
        }

        /**
         * The parts of a multipart/form-data body, by name.
         */
        public Map<String, byte[]> partes() {
            String tipo = cabecera("Content-Type");
            byte[] limite = ("--" + tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, byte[]> partes = new HashMap<>();
            int inicio = indice(cuerpo, limite, 0);
            while (inicio >= 0) {
                int cabeceras = inicio + limite.length + 2;
                int siguiente = indice(cuerpo, limite, cabeceras);
                if (siguiente < 0)
                    break;
                int separacion = indice(cuerpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), cabeceras);
                String texto = new String(cuerpo, cabeceras, separacion - cabeceras, StandardCharsets.ISO_8859_1);
                int nombre = texto.indexOf("name=\"") + 6;
                byte[] valor = new byte[siguiente - 2 - (separacion + 4)];
                System.arraycopy(cuerpo, separacion + 4, valor, 0, valor.length);
                partes.put(texto.substring(nombre, texto.indexOf('"', nombre)), valor);
                inicio = siguiente;
            }
            return partes;
        }

        private static int indice(byte[] datos, byte[] buscado, int desde) {
            for (int i = desde; i <= datos.length - buscado.length; i++) {
                int j = 0;
                while (j < buscado.length && datos[i + j] == buscado[j])
                    j++;
                if (j == buscado.length)
                    return i;
            }
            return -1;
        }

        static Map<String, String> decodificar(String texto) {
            Map<String, String> valores = new HashMap<>();
            if (texto == null || texto.isEmpty())
                return valores;
            for (String par : texto.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0)
                    valores.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
            return valores;
        }
    }

    public static final class Respuesta {
        final int estado;
        final String tipo;
        final byte[] cuerpo;
        final Map<String, String> cabeceras = new HashMap<>();

        private Respuesta(int estado, String tipo, byte[] cuerpo) {
            this.estado = estado;
            this.tipo = tipo;
            this.cuerpo = cuerpo;
        }

        public static Respuesta json(Object objeto) {
            return json(200, objeto);
        }

        public static Respuesta json(int estado, Object objeto) {
            String texto = objeto instanceof String ? (String) objeto : new Gson().toJson(objeto);
            return new Respuesta(estado, "application/json; charset=utf-8", texto.getBytes(StandardCharsets.UTF_8));
        }

        public static Respuesta texto(int estado, String texto) {
            return new Respuesta(estado, "text/plain; charset=utf-8", texto.getBytes(StandardCharsets.UTF_8));
        }

        public static Respuesta html(String html) {
            return new Respuesta(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Respuesta archivo(String tipo, String contenido) {
            return new Respuesta(200, tipo, contenido.getBytes(StandardCharsets.UTF_8));
        }

        public static Respuesta redireccion(String url) {
            Respuesta respuesta = new Respuesta(302, "text/html", new byte[0]);
            respuesta.cabeceras.put("Location", url);
            return respuesta;
        }

        public Respuesta cabecera(String nombre, String valor) {
            cabeceras.put(nombre, valor);
            return this;
        }
    }
}
