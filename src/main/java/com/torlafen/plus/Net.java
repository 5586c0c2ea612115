/*
 * Wraps HttpURLConnection for HTTPS-only JSON calls and turns failures into Spanish user-facing
 * text. request either returns the whole body of a 200 response as a UTF-8 string or throws; a
 * non-200 status becomes a Failure that carries the code, which message later maps to a specific
 * prompt. enc percent-encodes a single value for use inside a URL.
 */
package com.torlafen.plus;

import android.database.sqlite.SQLiteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class Net {
    // Petición solo por HTTPS: POST con cuerpo JSON si se da, GET si no. Devuelve el cuerpo de una respuesta 200.
    static String request(String urlText, JSONObject body) throws Exception {
        URL url = new URL(urlText);
        // The scheme is checked before opening a connection, so an http URL fails without touching
        // the network.
        if (!"https".equals(url.getProtocol())) throw new IOException("El servidor debe utilizar HTTPS");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(25000);
            // Redirects are not followed, so a 3xx answer reaches the status check and surfaces as
            // a Failure rather than being fetched from another location.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "OWIPlus/1.0 Android");
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact UTF-8 byte count as the content length
                // instead of chunking the body.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, throws; for GET calls this is
            // also the point where the request is sent.
            if (status != HttpURLConnection.HTTP_OK) throw new Failure(status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 64 MiB (67,108,864 bytes), checked before each write, so
                    // the read that would cross the cap aborts.
                    if (output.size() + read > 64 * 1024 * 1024) throw new IOException("Catálogo demasiado grande");
                    output.write(buffer, 0, read);
                }
                return output.toString("UTF-8");
            }
        } finally {
            // Runs whether request returns or throws.
            connection.disconnect();
        }
    }

    static String enc(String value) {
        // URLEncoder applies form encoding with + for spaces; replacing it gives path-style %20,
        // e.g. "a b" becomes "a%20b". UTF-8 support is required on every Java platform.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
        catch (Exception error) { throw new IllegalArgumentException(); }
    }

    static String message(Exception error) {
        // HTTP failures are matched by status first, then timeout, TLS, JSON and SQLite
        // exceptions, with a generic connection message for anything else.
        if (error instanceof Failure) {
            int status = ((Failure) error).status;
            if (status == 401 || status == 403) return "No pudimos validar tu acceso. Escríbenos y lo resolvemos contigo.";
            if (status == 404) return "El servicio aún no está disponible en esta dirección.";
            if (status == 429) return "Demasiadas solicitudes. Espera un momento.";
            if (status == 400) return "Revisa tus datos: escribe tu nombre y un teléfono válido, con lada.";
            return "No pudimos completar la solicitud (" + status + "). Intenta de nuevo en un momento.";
        }
        if (error instanceof SocketTimeoutException) return "El servidor está tardando. Inténtalo de nuevo.";
        if (error instanceof SSLException) return "No se pudo verificar la conexión segura del servidor.";
        if (error instanceof JSONException) return "No pudimos cargar el contenido en este momento. Intenta de nuevo en unos minutos; nuestro equipo ya está al pendiente.";
        if (error instanceof SQLiteException) return "No se pudo guardar el catálogo en el dispositivo. Revisa el espacio disponible.";
        return "No se pudo conectar. Revisa tu conexión e inténtalo de nuevo.";
    }

    /**
     * Being an IOException, it travels through request like other I/O errors while keeping the
     * status for message.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status) { super("HTTP " + status); this.status = status; }
    }
}
