/*
 * Talks to the license site over HTTP. validate posts a hand-built JSON payload and turns the JSON
 * reply into a LicenseResponse. heartbeat posts the same payload and reports only whether the
 * status was 200. download fetches one plugin's bytes, sending the same identifiers as query
 * parameters. Every request goes through open, which applies the shared headers and the timeout,
 * and the server IP is resolved on first use and cached in a volatile field read from any thread.
 * validate and heartbeat turn I/O and parse failures into an invalid response or false, while
 * download throws IOException to its caller.
 */
package com.renvovan.loader.license;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Cliente HTTP do site de licenças RenvoVan: validação, heartbeat e
 * download dos plugins liberados.
 */
public final class LicenseClient {

    /**
     * Connect and read timeout used by validate and heartbeat: 20 seconds each.
     */
    private static final int TIMEOUT_MS = 20_000;
    /**
     * Plugin downloads get 120 seconds, applied to both connecting and reading.
     */
    private static final int DOWNLOAD_TIMEOUT_MS = 120_000;

    private final String baseUrl;
    private final int serverPort;
    /**
     * volatile so the unsynchronized fast path in ipDoServidor sees a value written by another
     * thread; stays null until the first request needs it, or while resolution keeps failing.
     */
    private volatile String serverIp;
    private final String loaderVersion;
    private final Logger logger;

    public LicenseClient(String baseUrl, int serverPort, String loaderVersion, Logger logger) {
        // Sem barra final, para montar "baseUrl/api/..." sem barras duplicadas.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.serverPort = serverPort;
        this.loaderVersion = loaderVersion;
        this.logger = logger;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * Returns null until a validate, heartbeat or download call has triggered resolution.
     */
    public String getServerIp() {
        return serverIp;
    }

    /**
     * IP público do servidor, resolvido uma única vez, de forma preguiçosa,
     * na primeira chamada HTTP.
     */
    private String ipDoServidor() {
        // Double-checked locking: the lock-free read returns a cached value, and the re-check
        // inside synchronized stops two threads from both resolving. While the result is null,
        // every call takes the lock and asks the resolver again.
        String atual = serverIp;
        if (atual != null) {
            return atual;
        }
        synchronized (this) {
            if (serverIp == null) {
                serverIp = EnderecoPublico.resolver(logger);
                // null: a consulta falhou; o payload segue sem server_ip.
            }
            return serverIp;
        }
    }

    public LicenseResponse validate() {
        // Building the payload resolves the IP on first use, before any connection to the site is
        // opened.
        String payload = payload();
        HttpURLConnection connection = null;
        try {
            connection = open(baseUrl + "/api/license/validate", TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // For statuses of 400 and above the reply is read from the error stream, so a JSON
            // error body from the site can still be parsed; a status with no body leaves body
            // null.
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body == null) {
                return LicenseResponse.invalid("Sem resposta do servidor de licen\u00e7as (HTTP " + status + ")");
            }
            JsonObject json;
            try (InputStreamReader reader = new InputStreamReader(body, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                // A reply that parses as JSON but is not an object, such as a bare string or an
                // array, gets its own message pointing at the configured 'site' address.
                if (!parsed.isJsonObject()) {
                    return LicenseResponse.invalid(
                            "O endereco em 'site' nao respondeu como a loja (HTTP " + status + ")");
                }
                json = parsed.getAsJsonObject();
            } catch (RuntimeException ignored) {
                return LicenseResponse.invalid(
                        "A loja nao respondeu como esperado. Verifique a conexao do servidor com a internet.");
            }
            // Success needs status 200, a "valid" key, and that key true. HTTP 200 with
            // {"valid":false,"error":"x"} gives an invalid response with message "x". HTTP 403
            // with {} gives "Licença inválida (HTTP 403)" with null code and endereco.
            if (status != 200 || !json.has("valid") || !json.get("valid").getAsBoolean()) {
                return LicenseResponse.invalid(
                        optString(json, "error", "Licen\u00e7a inv\u00e1lida (HTTP " + status + ")"),
                        optString(json, "code", null),
                        optString(json, "endereco", null));
            }
            // A missing license_id becomes 0, the same value invalid responses carry.
            return LicenseResponse.valid(
                    json.has("license_id") ? json.get("license_id").getAsInt() : 0,
                    optString(json, "server_name", null),
                    optString(json, "endereco", null),
                    parsePlugins(json));
        } catch (IOException e) {
            // Covers failures to connect, time out, write the body or read the status.
            return LicenseResponse.invalid("N\u00e3o foi poss\u00edvel falar com o site: " + e.getMessage());
        } catch (RuntimeException e) {
            // Catches type mismatches from Gson getters, such as "license_id":"abc" or a
            // non-boolean "valid". It also catches a malformed base URL rejected by URI.create in
            // open.
            return LicenseResponse.invalid("Resposta inv\u00e1lida do site: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Heartbeat periódico. true se o site respondeu HTTP 200. */
    public boolean heartbeat() {
        HttpURLConnection connection = null;
        try {
            connection = open(baseUrl + "/api/license/heartbeat", TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than exactly 200, such as 204, counts as a failed heartbeat; the
            // reply body is never read.
            return connection.getResponseCode() == 200;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Key order is fixed: server_port always, then server_ip and loader_version only when
     * non-null. Port 25565 with no known IP and version "x" gives
     * {"server_port":25565,"loader_version":"x"}.
     */
    private String payload() {
        StringBuilder json = new StringBuilder();
        json.append("{\"server_port\":").append(serverPort);
        String ip = ipDoServidor();
        if (ip != null) {
            json.append(",\"server_ip\":\"").append(escapeJson(ip)).append("\"");
        }
        if (loaderVersion != null) {
            json.append(",\"loader_version\":\"").append(escapeJson(loaderVersion)).append("\"");
        }
        return json.append("}").toString();
    }

    private List<LicensedPlugin> parsePlugins(JsonObject json) {
        List<LicensedPlugin> plugins = new ArrayList<>();
        // A missing or non-array "plugins" field yields an empty list instead of failing the
        // validation.
        if (!json.has("plugins") || !json.get("plugins").isJsonArray()) {
            return plugins;
        }
        JsonArray array = json.getAsJsonArray("plugins");
        for (JsonElement element : array) {
            // Entries that are not objects are skipped silently; entries lacking either id are
            // skipped with a warning.
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            if (!item.has("plugin_id") || !item.has("version_id")) {
                logger.warning("Plugin sem vers\u00e3o resolvida na resposta do site, ignorado.");
                continue;
            }
            // Defaults: id 7 without a name becomes "Plugin7", version "desconhecida", file_size 0
            // when absent or JSON null, version_mode "auto". A non-numeric id throws, which
            // validate turns into an invalid response for the whole license.
            plugins.add(new LicensedPlugin(
                    item.get("plugin_id").getAsInt(),
                    optString(item, "name", "Plugin" + item.get("plugin_id").getAsInt()),
                    item.get("version_id").getAsInt(),
                    optString(item, "version", "desconhecida"),
                    item.has("file_size") && !item.get("file_size").isJsonNull()
                            ? item.get("file_size").getAsLong() : 0L,
                    optString(item, "version_mode", "auto")));
        }
        return plugins;
    }

    /**
     * Baixa um plugin, enviando porta, IP (quando conhecido) e versão na URL.
     */
    public byte[] download(LicensedPlugin plugin) throws IOException {
        String ip = ipDoServidor();
        // server_port is always sent, server_ip only once known, and the version is URL-encoded.
        // Plugin 7, port 25565, no IP and version "x y" give
        // /api/plugins/download/7?server_port=25565&version=x+y.
        String url = baseUrl + "/api/plugins/download/" + plugin.getPluginId()
                + "?server_port=" + serverPort
                + (ip == null ? "" : "&server_ip=" + URLEncoder.encode(ip, StandardCharsets.UTF_8))
                + "&version=" + URLEncoder.encode(plugin.getVersion(), StandardCharsets.UTF_8);

        HttpURLConnection connection = open(url, DOWNLOAD_TIMEOUT_MS);
        try {
            // No method is set, so the request is a GET, sent by getResponseCode.
            int status = connection.getResponseCode();
            if (status != 200) {
                // The message carries the site's own error text, as extracted by readError.
                throw new IOException("O site recusou a entrega de " + plugin.getName()
                        + " (HTTP " + status + "): " + readError(connection));
            }
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                bytes = in.readAllBytes();
            }
            // Confere o tamanho recebido com o Content-Length para acusar download incompleto.
            long esperado = connection.getContentLengthLong();
            // getContentLengthLong returns -1 when the header is absent, which skips the check. A
            // header of 1000 with 900 bytes read throws "(900 de 1000 bytes)".
            if (esperado > 0 && bytes.length != esperado) {
                throw new IOException("download de " + plugin.getName() + " veio incompleto ("
                        + bytes.length + " de " + esperado + " bytes)");
            }
            return bytes;
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String url, int timeout) throws IOException {
        // URI.create throws IllegalArgumentException for a malformed address; it is unchecked, so
        // it is not declared here.
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("User-Agent", "RenvoVan-Loader");
        connection.setRequestProperty("Accept", "application/json, application/octet-stream");
        return connection;
    }

    /**
     * Returns the "error" field when the error body is a JSON object that has it, otherwise the
     * raw body text. It returns "sem detalhes" when there is no error stream or reading it fails.
     */
    private String readError(HttpURLConnection connection) {
        try (InputStream error = connection.getErrorStream()) {
            if (error == null) {
                return "sem detalhes";
            }
            String body = new String(error.readAllBytes(), StandardCharsets.UTF_8);
            try {
                JsonElement parsed = JsonParser.parseString(body);
                if (parsed.isJsonObject()) {
                    return optString(parsed.getAsJsonObject(), "error", body);
                }
            } catch (RuntimeException ignored) {
                // Resposta não-JSON: usa o corpo cru.
            }
            return body;
        } catch (IOException e) {
            return "sem detalhes";
        }
    }

    private static String optString(JsonObject json, String key, String fallback) {
        // A missing key or a JSON null gives the fallback; a nested object or array under the key
        // makes getAsString throw.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    /** Escape mínimo de barras e aspas para o JSON montado à mão. */
    private static String escapeJson(String value) {
        // Backslashes are doubled first, so the ones added before quotes are not doubled again:
        // a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
