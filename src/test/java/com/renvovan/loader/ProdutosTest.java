/*
 * Loads products from in-memory jars into the ProductManager of the running plugin and checks
 * commands, permissions, load and unload order, failure reports, resource lookup and libraries.
 * Products made by produto() append "+Name" on load and "-Name" on unload to the "eventos" system
 * property, which the assertions read as an ordered trace.
 */
package com.renvovan.loader;

import static com.renvovan.loader.ServidorDeTeste.jar;
import static com.renvovan.loader.ServidorDeTeste.principal;
import static com.renvovan.loader.ServidorDeTeste.produto;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.loader.product.ProductClassLoader;
import com.renvovan.loader.product.ProductJar;
import com.renvovan.loader.product.ProductManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Produtos carregados da memória pelo ProductManager do plugin ligado. */
class ProdutosTest {

    @BeforeEach
    void limparEventos() {
        // The property is JVM-wide and would carry events from the previous test, so it is cleared
        // first.
        System.clearProperty("eventos");
    }

    @Test
    void produtoCarregaRespondeAoComandoEDescarrega() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            ProductManager produtos = s.produtos();
            ProductJar alpha = produto("Alpha", "commands:", "  alpha:", "    permission: alpha.usar",
                    "permissions:", "  alpha.usar:", "    default: true");
            // loadAll returns how many products loaded, and the licensed version is taken from the
            // map under the jar name "Alpha.jar".
            assertEquals(1, produtos.loadAll(List.of(alpha), Map.of("Alpha.jar", "2.0")));
            assertEquals("+Alpha", System.getProperty("eventos"));
            assertEquals("2.0", produtos.get("alpha").getLicensedVersion());
            assertNotNull(Bukkit.getPluginManager().getPermission("alpha.usar"));

            Player jogador = new Player("Jogador", List.of("alpha.usar"));
            s.servidor.dispatch(jogador, "alpha");
            // The plain name and the namespaced "alpha:alpha" both reach the product's executor.
            s.servidor.dispatch(jogador, "alpha:alpha");
            assertEquals(List.of("Alpha respondeu", "Alpha respondeu"), jogador.getMessages());

            // The first unload returns true and removes the permission and both command names; a
            // second finds nothing and returns false.
            assertTrue(produtos.unload("Alpha"));
            assertEquals("+Alpha-Alpha", System.getProperty("eventos"));
            assertNull(Bukkit.getPluginManager().getPermission("alpha.usar"));
            assertFalse(Bukkit.getServer().getCommandMap().getKnownCommands().containsKey("alpha"));
            assertFalse(Bukkit.getServer().getCommandMap().getKnownCommands().containsKey("alpha:alpha"));
            assertFalse(produtos.unload("Alpha"));
        }
    }

    @Test
    void ordemDeCargaPorDependenciasEDescargaInversaNoStop() throws Exception {
        // Not in try-with-resources because closing is the step under test: it unloads in reverse
        // load order.
        ServidorDeTeste s = new ServidorDeTeste();
        // Traced from the expected string: D precedes C through loadbefore, C precedes B through
        // softdepend, B precedes A through depend, and StarEconomia comes first.
        assertEquals(5, s.produtos().loadAll(List.of(produto("A", "depend: [B]"), produto("B", "softdepend: [C]"),
                produto("C"), produto("StarEconomia"), produto("D", "loadbefore: [C]")), Map.of()));
        assertEquals("+StarEconomia+D+C+B+A", System.getProperty("eventos"));

        s.close();
        assertEquals("+StarEconomia+D+C+B+A-A-B-C-D-StarEconomia", System.getProperty("eventos"));
    }

    @Test
    void produtosInvalidosSaoRecusadosComRelatorio() throws Exception {
        // Bytes that are not a zip yield no entries, so read throws.
        assertThrows(IOException.class, () -> ProductJar.read("lixo.jar", "não é um jar".getBytes()));
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            ProductManager produtos = s.produtos();
            // Seven broken products and none loads; failures are keyed by product name when
            // plugin.yml was read, and by jar file name when it was not.
            assertEquals(0, produtos.loadAll(List.of(
                    produto("Orfao", "depend: [Ausente]"),
                    produto("Fantasma", "main: produto.NaoExiste"),
                    produto("Falhando", "commands:", "  falhando: {}", "permissions:", "  falhando.usar: {}"),
                    jarCom("Objeto", "name: Objeto\nmain: java.lang.Object"),
                    jarCom("SemMain", "name: SemMain"),
                    jarCom("Quebrado", "name: [Quebrado"),
                    ProductJar.read("SemYml.jar", jar(Map.of("produto/Principal.class", principal())))),
                    Map.of()));

            assertEquals("Depende de Ausente, que não está presente.", produtos.getFalha("Orfao"));
            assertTrue(produtos.getFalha("Fantasma").startsWith("ClassNotFoundException: produto.NaoExiste"));
            // onEnable throws, and the command and permission it had registered are removed again.
            assertTrue(produtos.getFalha("Falhando").startsWith("IllegalStateException: onEnable falhou"));
            assertFalse(Bukkit.getServer().getCommandMap().getKnownCommands().containsKey("falhando"));
            assertNull(Bukkit.getPluginManager().getPermission("falhando.usar"));
            assertEquals("java.lang.Object precisa estender StarPlugin.", produtos.getFalha("Objeto"));
            assertEquals("Jar inválido: plugin.yml de SemMain.jar sem 'main'", produtos.getFalha("SemMain.jar"));
            assertTrue(produtos.getFalha("Quebrado.jar").startsWith("Jar inválido: plugin.yml inválido em Quebrado.jar"));
            assertEquals("Jar inválido: plugin.yml não encontrado em SemYml.jar", produtos.getFalha("SemYml.jar"));
        }
    }

    /**
     * A jar holding only plugin.yml with the given text, named after the product.
     */
    private static ProductJar jarCom(String nome, String yml) throws IOException {
        return ProductJar.read(nome + ".jar", jar(Map.of("plugin.yml", yml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void recursosDoJarVencemOsDoPaiEBibliotecasVaoProClassPath() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            // The Maven layout path for org.exemplo:util:1.0, so the library is found on disk and
            // nothing is downloaded.
            File biblioteca = new File(s.pasta, "plugins/RenvoVan/libraries/org/exemplo/util/1.0/util-1.0.jar");
            Files.createDirectories(biblioteca.getParentFile().toPath());
            Files.write(biblioteca.toPath(), jar(Map.of("util.txt", "util".getBytes())));

            s.produtos().loadAll(List.of(produto("Alpha", "libraries: ['org.exemplo:util:1.0']"),
                    produto("Beta", "libraries: [malformada]")), Map.of());

            // O pai (o class path dos testes) também tem um plugin.yml, o do RenvoVan.
            ProductClassLoader classLoader = s.produtos().get("Alpha").getClassLoader();
            // getResource and getResourceAsStream must both return the product's own plugin.yml
            // ahead of the parent's.
            try (InputStream url = classLoader.getResource("plugin.yml").openStream();
                 InputStream stream = classLoader.getResourceAsStream("plugin.yml")) {
                assertTrue(new String(url.readAllBytes(), StandardCharsets.UTF_8).startsWith("name: Alpha"));
                assertTrue(new String(stream.readAllBytes(), StandardCharsets.UTF_8).startsWith("name: Alpha"));
            }
            assertNotNull(classLoader.getResource("util.txt"));

            // The malformed coordinate makes library resolution throw, so Beta does not load and
            // its failure quotes the coordinate.
            assertNull(s.produtos().get("Beta"));
            assertTrue(s.produtos().getFalha("Beta").contains("'malformada'"));
        }
    }
}
