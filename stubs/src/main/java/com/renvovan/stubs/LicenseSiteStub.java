package com.renvovan.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in do site de licenças, em 127.0.0.1. Responde como o site responde a um servidor sem
 * licença: recusa sempre a validação, o heartbeat e os downloads; nenhuma chave, ajuste ou data muda
 * isso. Também serve a consulta de IP público (GET /ip devolve o endereço de quem pergunta).
 */
public final class LicenseSiteStub {

    private final HttpServer http;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public LicenseSiteStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Cada pedido recebido: método, caminho com a query e o corpo. */
    public List<String> getRequests() {
        return requests;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
        requests.add(request);
        System.out.println("[site] " + request);

        String path = exchange.getRequestURI().getPath();
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (path.equals("/ip")) {
            respond(exchange, 200, "text/plain", caller);
            return;
        }
        JsonObject answer = new JsonObject();
        if (path.startsWith("/api/license/")) {
            JsonObject sent = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            JsonElement ip = sent.get("server_ip");
            String address = (ip != null ? ip.getAsString() : caller) + ":" + sent.get("server_port");
            answer.addProperty("valid", false);
            answer.addProperty("error", "Nenhuma licença ativa para " + address + ".");
            answer.addProperty("code", "sem_licenca");
            answer.addProperty("endereco", address);
        } else if (path.startsWith("/api/plugins/download/")) {
            answer.addProperty("error", "Download negado: este servidor não tem licença ativa.");
        } else {
            respond(exchange, 404, "text/plain", "não encontrado");
            return;
        }
        respond(exchange, 403, "application/json", answer.toString());
    }

    private static void respond(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LicenseSiteStub site = new LicenseSiteStub(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("[site] Site de licenças (stand-in) em http://127.0.0.1:" + site.getPort()
                + ": recusa toda licença.");
    }
}
