package com.renvovan.loader.product;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Resolve os {@code libraries:} de um produto ({@code grupo:artefato:versão}). Cada jar fica na pasta de
 * bibliotecas no layout do Maven e só é baixado do Maven Central quando ainda não está lá.
 */
public final class LibraryResolver {

    private static final String MAVEN_CENTRAL = "https://repo.maven.apache.org/maven2/";
    private static final int TIMEOUT_MS = 30_000;

    private final File folder;
    private final Logger logger;

    public LibraryResolver(File folder, Logger logger) {
        this.folder = folder;
        this.logger = logger;
    }

    /** Uma coordenada malformada ou um download que falha lança IOException. */
    public List<File> resolve(List<String> libraries) throws IOException {
        List<File> files = new ArrayList<>();
        for (String coordinate : libraries) {
            String[] parts = coordinate.split(":");
            if (parts.length != 3 || parts[0].isBlank() || parts[1].isBlank() || parts[2].isBlank()) {
                throw new IOException("Biblioteca inválida: '" + coordinate + "' (esperado grupo:artefato:versão)");
            }
            String path = parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/"
                    + parts[1] + "-" + parts[2] + ".jar";
            File file = new File(folder, path);
            if (!file.isFile()) {
                download(coordinate, path, file);
            }
            files.add(file);
        }
        return files;
    }

    private void download(String coordinate, String path, File file) throws IOException {
        logger.info("Baixando a biblioteca " + coordinate + "...");
        HttpURLConnection connection = (HttpURLConnection) URI.create(MAVEN_CENTRAL + path).toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Não foi possível baixar " + coordinate + " (HTTP " + connection.getResponseCode() + ")");
            }
            // Baixa num arquivo temporário para que um download interrompido não fique como jar válido.
            File parcial = new File(file.getParentFile(), file.getName() + ".parcial");
            Files.createDirectories(file.getParentFile().toPath());
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, parcial.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(parcial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
        }
    }
}
