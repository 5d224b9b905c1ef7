package com.renvovan.loader.product;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Jar de um produto guardado só na memória: as entradas são lidas uma vez dos bytes baixados e nunca
 * vão para o disco.
 */
public final class ProductJar {

    private final String fileName;
    private final Map<String, byte[]> entries;

    private ProductJar(String fileName, Map<String, byte[]> entries) {
        this.fileName = fileName;
        this.entries = entries;
    }

    /** Lê todas as entradas do jar; bytes que não são um jar dão IOException. */
    public static ProductJar read(String fileName, byte[] bytes) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        // Um ZipInputStream sobre bytes que não são zip só não acha entradas.
        if (entries.isEmpty()) {
            throw new IOException(fileName + " não é um jar válido");
        }
        return new ProductJar(fileName, entries);
    }

    public String getFileName() {
        return fileName;
    }

    /** Bytes da entrada, ou {@code null} se o jar não a tem. */
    public byte[] getEntry(String path) {
        return entries.get(path);
    }
}
