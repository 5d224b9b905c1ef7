/*
 * Downloads each licensed plugin in list order, one after another, through LicenseClient.download,
 * then reads the bytes with ProductJar.read under the plugin's cache file name. Parsed jars, a map
 * from jar file name to version string, and a failure count are returned together in a Result.
 * Only IOException is absorbed per plugin; unchecked exceptions from download or read end the
 * whole loop.
 */
package com.renvovan.loader.license;

import com.renvovan.loader.product.ProductJar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/** Baixa os plugins liberados e lê cada um como ProductJar. */
public final class PluginDownloader {

    private final LicenseClient client;
    private final Logger logger;

    public PluginDownloader(LicenseClient client, Logger logger) {
        this.client = client;
        this.logger = logger;
    }

    public Result fetch(List<LicensedPlugin> plugins) {
        List<ProductJar> jars = new ArrayList<>();
        // LinkedHashMap keeps download order; two plugins reporting the same file name leave only
        // the later version in the map, while both jars stay in the list.
        Map<String, String> versions = new LinkedHashMap<>();
        int failed = 0;

        for (LicensedPlugin plugin : plugins) {
            try {
                byte[] bytes = client.download(plugin);
                ProductJar jar = ProductJar.read(plugin.cacheFileName(), bytes);
                jars.add(jar);
                versions.put(jar.getFileName(), plugin.getVersion());
            } catch (IOException e) {
                // Um plugin com falha não interrompe os outros; a falha entra na contagem.
                logger.severe("Falha ao obter " + plugin + ": " + e.getMessage());
                failed++;
            }
        }
        // Once the loop completes, the number of jars plus failed equals the number of plugins
        // passed in.
        return new Result(jars, versions, failed);
    }

    /**
     * Stores the list and map it is given as they are; the getters hand out those same mutable
     * collections.
     */
    public static final class Result {

        private final List<ProductJar> jars;
        private final Map<String, String> versions;
        private final int failed;

        Result(List<ProductJar> jars, Map<String, String> versions, int failed) {
            this.jars = jars;
            this.versions = versions;
            this.failed = failed;
        }

        public List<ProductJar> getJars() {
            return jars;
        }

        /** arquivo do plugin -> versão. */
        public Map<String, String> getVersions() {
            return versions;
        }

        public int getFailed() {
            return failed;
        }
    }
}
