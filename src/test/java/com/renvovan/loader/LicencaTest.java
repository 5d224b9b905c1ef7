/*
 * Checks start-up authentication, the heartbeat schedule and the download and cache paths against
 * a local site that refuses every license. Start-up looks up the public IP, posts a validate
 * request and, once refused, asks the server to stop; status still answers afterwards. The
 * constructor flag set to false runs with no site reachable, and the callback writes files into
 * plugins before start-up.
 */
package com.renvovan.loader;

import static com.renvovan.loader.ServidorDeTeste.escrever;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.loader.license.LicenseResponse;
import com.renvovan.loader.license.LicensedPlugin;
import com.renvovan.loader.license.PluginCache;
import com.renvovan.loader.license.PluginDownloader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** O start, o heartbeat e os downloads contra o site stand-in, que recusa toda licença. */
class LicencaTest {

    /**
     * ALPHA's cache file name is used below to seed the cache so that sync keeps it without
     * downloading.
     */
    private static final LicensedPlugin ALPHA = new LicensedPlugin(1, "Alpha", 10, "1.0", 5, "auto");
    private static final LicensedPlugin BETA = new LicensedPlugin(2, "Beta", 20, "2.0", 0, "auto");

    private static String console(ServidorDeTeste s) {
        return String.join("\n", s.servidor.getConsole().getMessages());
    }

    @Test
    void startRecusadoPeloSiteDesligaOServidor() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            // Start-up asks GET /ip, sends that address as server_ip in the validate post, logs
            // the refusal reason with ip:port and stops the server.
            assertTrue(s.logs.contains(
                    "WARNING Falha na autenticação (sem_licenca: 127.0.0.1:25565), desligando servidor..."));
            assertTrue(s.site.getRequests().contains("GET /ip"));
            assertTrue(s.site.getRequests().stream().anyMatch(pedido -> pedido.startsWith("POST /api/license/validate")
                    && pedido.contains("\"server_ip\":\"127.0.0.1\"")));
            assertTrue(s.servidor.getServer().isStopping());

            // Status still works after the refusal, showing address, loader version and the reason
            // given by the site.
            s.comando(s.servidor.getConsole(), "renvovan status");
            assertTrue(console(s).contains("Servidor: §f127.0.0.1:25565"));
            assertTrue(console(s).contains("Loader: §fv1.0.0"));
            assertTrue(console(s).contains("inválida — Nenhuma licença ativa para 127.0.0.1:25565."));
        }
    }

    @Test
    void startSemSiteNoArDesligaOServidor() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste(false, plugins -> { })) {
            assertTrue(s.logs.contains(
                    "WARNING Falha na autenticação (erro: endereço não identificado), desligando servidor..."));
            // With no site the IP lookup warns once, authentication fails with "address not
            // identified", and status can only show the port.
            assertEquals(1, s.logs.stream().filter(log -> log.contains("IP público")).count());
            assertTrue(s.servidor.getServer().isStopping());

            s.comando(s.servidor.getConsole(), "renvovan status");
            assertTrue(console(s).contains("porta 25565 (IP ainda não confirmado)"));
            assertTrue(console(s).contains("Não foi possível falar com o site"));
        }
    }

    @Test
    void startMoveOLayoutAntigoEApagaOCache() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste(true, plugins -> {
            // Old layout keeps product data under RenvoVan/produtos and jars under RenvoVan/cache;
            // start-up moves Alpha's folder to plugins/Alpha, leaves Beta's since plugins/Beta
            // exists, and deletes the cache folder.
            escrever(new File(plugins, "RenvoVan/produtos/Alpha/config.yml"), "a: 1");
            escrever(new File(plugins, "RenvoVan/produtos/Beta/config.yml"), "b: 1");
            escrever(new File(plugins, "Beta/config.yml"), "b: 2");
            escrever(new File(plugins, "RenvoVan/cache/1-10-Alpha.jar"), "jar");
        })) {
            File plugins = new File(s.pasta, "plugins");
            assertEquals("a: 1", Files.readString(new File(plugins, "Alpha/config.yml").toPath()));
            // Beta já existia em plugins/: a pasta antiga fica onde está.
            assertEquals("b: 2", Files.readString(new File(plugins, "Beta/config.yml").toPath()));
            assertTrue(new File(plugins, "RenvoVan/produtos/Beta/config.yml").exists());
            assertFalse(new File(plugins, "RenvoVan/cache").exists());
        }
    }

    @Test
    void heartbeatACada2400TicksERevalidacaoNaOitavaBatida() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            LicenseResponse guardada = s.plugin.getLicense();
            // One tick short of 2400 sends no heartbeat and the next tick sends the first; seven
            // more intervals make 8 beats, and the 8th also revalidates, so validate counts 2 with
            // start-up.
            s.tick(2399);
            assertEquals(0, contar(s, "POST /api/license/heartbeat"));
            s.tick(1);
            assertEquals(1, contar(s, "POST /api/license/heartbeat"));
            assertEquals(1, contar(s, "POST /api/license/validate"));

            s.tick(2400 * 7);
            assertEquals(8, contar(s, "POST /api/license/heartbeat"));
            assertEquals(2, contar(s, "POST /api/license/validate"));
            // A revalidação recusada não troca a licença guardada.
            assertSame(guardada, s.plugin.getLicense());
        }
    }

    /**
     * Requests are recorded as method and path, so prefixes like "GET /api/plugins/download/1?"
     * pick out one plugin.
     */
    private static long contar(ServidorDeTeste s, String prefixo) {
        return s.site.getRequests().stream().filter(pedido -> pedido.startsWith(prefixo)).count();
    }

    @Test
    void downloaderContaCadaRecusaESegue() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            // A refusal does not stop the loop: both plugins are tried, both fail, no jars come
            // back, and Beta's 403 message is logged.
            PluginDownloader.Result resultado = s.plugin.getDownloader().fetch(List.of(ALPHA, BETA));
            assertEquals(2, resultado.getFailed());
            assertTrue(resultado.getJars().isEmpty());
            assertTrue(s.logs.contains("SEVERE Falha ao obter Beta v2.0: O site recusou a entrega de Beta (HTTP 403):"
                    + " Download negado: este servidor não tem licença ativa."));
        }
    }

    @Test
    void cacheMantemOJarUsavelContaARecusaEApagaOQueSaiuDaLicenca() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            File pasta = new File(s.pasta, "cache");
            // Alpha's seeded file is kept without asking the site, Beta is requested and counted
            // as one failure, and 9-90-Velho.jar, not in the license, is deleted.
            escrever(new File(pasta, ALPHA.cacheFileName()), "12345");
            escrever(new File(pasta, "9-90-Velho.jar"), "velho");

            PluginCache.Result resultado = new PluginCache(pasta, s.plugin.getLicenseClient(), s.plugin.getLogger())
                    .sync(List.of(ALPHA, BETA));
            assertEquals(List.of(new File(pasta, ALPHA.cacheFileName())), resultado.getJars());
            assertEquals(0, resultado.getDownloaded());
            assertEquals(1, resultado.getFailed());
            assertEquals(0, contar(s, "GET /api/plugins/download/1?"));
            assertEquals(1, contar(s, "GET /api/plugins/download/2?"));
            assertFalse(new File(pasta, "9-90-Velho.jar").exists());
        }
    }
}
