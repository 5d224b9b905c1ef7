package com.renvovan.loader.license;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Gerencia a pasta de cache local com os JARs dos plugins licenciados. Baixa
 * o necessário, valida consistência por tamanho quando possível e remove
 * arquivos que não estão mais na lista ativa.
 */
public final class PluginCache {

    private final File folder;
    private final LicenseClient client;
    private final Logger logger;

    public PluginCache(File folder, LicenseClient client, Logger logger) {
        this.folder = folder;
        this.client = client;
        this.logger = logger;
    }

    public File getFolder() {
        return folder;
    }

    /**
     * Sincroniza a pasta de cache com a lista de plugins licenciados.
     * Baixa o que falta e apaga o que não deveria mais estar lá.
     *
     * @return resultado com a lista de JARs prontos pra rodar e o estado
     *         dos downloads (quantos baixou, quantos falhou).
     */
    public Result sync(List<LicensedPlugin> plugins) {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            logger.severe("Não foi possível criar a pasta de cache: " + folder);
            return new Result(List.of(), Map.of(), 0, 0);
        }

        List<File> jars = new ArrayList<>();
        Map<String, String> versions = new LinkedHashMap<>();
        Set<String> expected = new HashSet<>();
        int downloaded = 0;
        int failed = 0;

        for (LicensedPlugin plugin : plugins) {
            String fileName = plugin.cacheFileName();
            File target = new File(folder, fileName);
            expected.add(fileName);

            if (!isUsable(target, plugin)) {
                try {
                    logger.info("Baixando " + plugin + "...");
                    Files.write(target.toPath(), client.download(plugin));
                    downloaded++;
                } catch (IOException e) {
                    logger.severe("Falha ao baixar " + plugin + ": " + e.getMessage());
                    failed++;
                    continue;
                }
            }

            jars.add(target);
            versions.put(fileName, plugin.getVersion());
        }

        cleanup(expected);
        return new Result(jars, versions, downloaded, failed);
    }

    /** Considera o arquivo pronto se existir, não for vazio e bater o tamanho (quando o size foi informado). */
    private boolean isUsable(File file, LicensedPlugin plugin) {
        if (!file.isFile() || file.length() == 0) return false;
        if (plugin.getFileSize() > 0 && file.length() != plugin.getFileSize()) {
            logger.warning("Cache de " + plugin.getName() + " com tamanho inesperado, baixando de novo.");
            return false;
        }
        return true;
    }

    private void cleanup(Set<String> expected) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null) return;

        for (File file : files) {
            if (!expected.contains(file.getName())) {
                if (file.delete()) {
                    logger.info("Removido do cache (não licenciado): " + file.getName());
                } else {
                    logger.warning("Não foi possível remover do cache: " + file.getName());
                    file.deleteOnExit();
                }
            }
        }
    }

    public Path folderPath() {
        return folder.toPath();
    }

    /** Resultado de uma sincronização de cache. */
    public static final class Result {

        private final List<File> jars;
        private final Map<String, String> versions;
        private final int downloaded;
        private final int failed;

        Result(List<File> jars, Map<String, String> versions, int downloaded, int failed) {
            this.jars = jars;
            this.versions = versions;
            this.downloaded = downloaded;
            this.failed = failed;
        }

        public List<File> getJars() {
            return jars;
        }

        /** Nome do JAR (sem caminho) → versão do plugin. */
        public Map<String, String> getVersions() {
            return versions;
        }

        public int getDownloaded() {
            return downloaded;
        }

        public int getFailed() {
            return failed;
        }

    }

}
