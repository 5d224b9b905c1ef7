package com.renvovan.loader.license;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Descobre o IP público do servidor perguntando a um serviço de consulta de IP. O endereço do serviço
 * vem da propriedade de sistema {@code renvovan.ip.url}.
 */
public final class EnderecoPublico {

    private static final String CONSULTA_PADRAO = "https://api.ipify.org";
    private static final int TIMEOUT_MS = 10_000;

    private EnderecoPublico() {
    }

    /** O IP, sem espaços; {@code null} (e um aviso no log) quando a consulta falha. */
    public static String resolver(Logger logger) {
        String url = System.getProperty("renvovan.ip.url", CONSULTA_PADRAO);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String ip;
            try (InputStream in = connection.getInputStream()) {
                ip = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            if (ip.isEmpty()) {
                throw new IOException("resposta vazia");
            }
            return ip;
        } catch (IOException | RuntimeException e) {
            logger.warning("Não foi possível descobrir o IP público do servidor: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
