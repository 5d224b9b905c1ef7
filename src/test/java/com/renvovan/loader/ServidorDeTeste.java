package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvovan.loader.product.ProductJar;
import com.renvovan.loader.product.ProductManager;
import com.renvovan.stubs.LicenseSiteStub;
import com.renvovan.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;

/**
 * O RenvoVan ligado no servidor stand-in, como o servidor o liga: o site stand-in recusa a licença no
 * start, e os testes seguem atrás dessa checagem. Também monta jars de produto de teste.
 */
final class ServidorDeTeste implements AutoCloseable {

    final File pasta;
    final LicenseSiteStub site;
    final StubServer servidor;
    final RenvoVanBootstrap plugin;
    final List<String> logs = new CopyOnWriteArrayList<>();
    private final Handler gravador = new Handler() {
        @Override
        public void publish(LogRecord registro) {
            logs.add(registro.getLevel() + " " + registro.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    ServidorDeTeste() throws Exception {
        this(true, plugins -> { });
    }

    /** Sem site, o endereço de 'site' é uma porta onde nada escuta. */
    ServidorDeTeste(boolean comSite, Consumer<File> antes) throws Exception {
        pasta = Files.createTempDirectory("servidor").toFile();
        File plugins = new File(pasta, "plugins");
        site = comSite ? new LicenseSiteStub(0) : null;
        int porta;
        if (comSite) {
            porta = site.getPort();
        } else {
            try (ServerSocket livre = new ServerSocket(0)) {
                porta = livre.getLocalPort();
            }
        }
        escrever(new File(plugins, "RenvoVan/config.yml"), "site: http://127.0.0.1:" + porta);
        escrever(new File(plugins, "bStats/config.yml"), "enabled: false");
        System.setProperty("renvovan.ip.url", "http://127.0.0.1:" + porta + "/ip");
        antes.accept(plugins);

        servidor = new StubServer(pasta, 25565);
        plugin = (RenvoVanBootstrap) servidor.loadPlugin(new File("target/classes"));
        plugin.getLogger().addHandler(gravador);
        servidor.enablePlugins();
    }

    ProductManager produtos() {
        return plugin.getProductManager();
    }

    void tick(int ticks) throws InterruptedException {
        servidor.tick(ticks);
    }

    /** Executa a linha e avança os ticks que levam as respostas agendadas a quem executou. */
    void comando(org.bukkit.command.CommandSender quem, String linha) throws InterruptedException {
        servidor.dispatch(quem, linha);
        tick(2);
    }

    @Override
    public void close() {
        servidor.stop();
        plugin.getLogger().removeHandler(gravador);
        if (site != null) site.stop();
    }

    static void escrever(File arquivo, String texto) {
        try {
            Files.createDirectories(arquivo.getParentFile().toPath());
            Files.writeString(arquivo.toPath(), texto);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Jar de um produto com a classe produto.Principal e um plugin.yml com nome, versão, main e as linhas dadas. */
    static ProductJar produto(String nome, String... linhas) throws IOException {
        String yml = "name: " + nome + "\nversion: '1.0'\nmain: produto.Principal\n" + String.join("\n", linhas);
        return ProductJar.read(nome + ".jar", jar(Map.of("plugin.yml", yml.getBytes(StandardCharsets.UTF_8),
                "produto/Principal.class", principal())));
    }

    static byte[] jar(Map<String, byte[]> entradas) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entrada : entradas.entrySet()) {
                zip.putNextEntry(new ZipEntry(entrada.getKey()));
                zip.write(entrada.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] principal;

    /**
     * produto.Principal, compilada uma vez numa pasta fora do class path dos testes: a classe só existe
     * nos bytes do jar. Anota onEnable e onDisable na propriedade "eventos" e responde ao comando que
     * tem o nome do produto; o onEnable de um produto cujo nome começa com "Falha" lança.
     */
    static synchronized byte[] principal() throws IOException {
        if (principal == null) {
            Path pasta = Files.createTempDirectory("produto");
            Path fonte = pasta.resolve("Principal.java");
            Files.writeString(fonte, """
                    package produto;

                    public class Principal extends com.renvovan.platform.StarPlugin {
                        @Override
                        public void onEnable() {
                            String nome = getInfo().getName();
                            if (nome.startsWith("Falha")) throw new IllegalStateException("onEnable falhou");
                            System.setProperty("eventos", System.getProperty("eventos", "") + "+" + nome);
                            org.bukkit.command.PluginCommand comando = getCommand(nome);
                            if (comando != null) comando.setExecutor((quem, c, rotulo, args) -> {
                                quem.sendMessage(nome + " respondeu");
                                return true;
                            });
                        }

                        @Override
                        public void onDisable() {
                            System.setProperty("eventos", System.getProperty("eventos", "") + "-" + getInfo().getName());
                        }
                    }
                    """);
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                    "-cp", System.getProperty("java.class.path"), "-d", pasta.toString(), fonte.toString()));
            principal = Files.readAllBytes(pasta.resolve("produto/Principal.class"));
        }
        return principal;
    }
}
