/*
 * Validates a server license against a remote panel, downloads the plugins that license grants,
 * and loads them into the running Bukkit server from memory. onEnable builds the license client,
 * downloader and product manager, then runs a blocking authenticate, download and activate pass.
 * Only after that pass does it register the menu listener and start an async heartbeat. The
 * volatile license snapshot is shared by the query methods, and jarsEmMemoria caches downloaded
 * jars so carregar can skip a download. carregar and atualizar download off the main thread and
 * switch back to it with runTask before touching the product manager.
 */
package com.renvovan.loader;

import com.renvovan.loader.command.RenvoVanCommand;
import com.renvovan.loader.license.LicenseClient;
import com.renvovan.loader.license.LicenseResponse;
import com.renvovan.loader.license.LicensedPlugin;
import com.renvovan.loader.license.PluginDownloader;
import com.renvovan.loader.menu.MenuPlugins;
import com.renvovan.loader.product.LoadedProduct;
import com.renvovan.loader.product.ProductDescription;
import com.renvovan.loader.product.ProductJar;
import com.renvovan.loader.product.ProductManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class RenvoVanBootstrap extends JavaPlugin {

    /**
     * Set in onEnable and cleared in onDisable, so get() returns null while the plugin is
     * disabled.
     */
    private static RenvoVanBootstrap instance;
    private ProductManager productManager;
    private LicenseClient licenseClient;
    private PluginDownloader downloader;
    private static final int HEARTBEAT_SECONDS = 120;
    private static final String SITE = "https://painel-licencas.example";
    private BukkitTask heartbeatTask;
    /**
     * Volatile because the async heartbeat writes it while main-thread and command code read it.
     * Readers copy it into a local before iterating so they see one consistent snapshot.
     */
    private volatile LicenseResponse license;
    /**
     * Keyed by the lowercased name read from each jar's ProductDescription. A later jar with the
     * same name replaces the earlier one, and entries are never removed here.
     */
    private final Map<String, ProductJar> jarsEmMemoria = new ConcurrentHashMap<>();
    /**
     * With a 120-second heartbeat, revalidation happens every 8 × 120 = 960 seconds, that is every
     * 16 minutes.
     */
    private static final int BATIDAS_POR_REVALIDACAO = 8;
    private int batidas;
    /**
     * True only while carregarNoStart runs. It is reset in a finally block so a thrown exception
     * cannot leave it set.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    public static RenvoVanBootstrap get() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;

        // bStats plugin id
        new Metrics(this, 0);

        // The parent of this plugin's data folder is the server's plugins folder, which is where
        // old configuration folders are moved to.
        File pluginsFolder = getDataFolder().getParentFile();
        File librariesFolder = new File(getDataFolder(), "libraries");

        // Migration runs before the product manager exists, so no product is loaded while the old
        // folders are being moved.
        limparInstalacaoAntiga(pluginsFolder);

        int serverPort = resolveServerPort();

        // The config file must exist before getConfig is read. If the "site" key is absent, the
        // SITE constant is used instead.
        saveDefaultConfig();
        this.licenseClient = new LicenseClient(
                getConfig().getString("site", SITE),
                serverPort,
                getDescription().getVersion(),
                getLogger()
        );
        this.downloader = new PluginDownloader(licenseClient, getLogger());
        this.productManager = new ProductManager(this, pluginsFolder, librariesFolder);

        MenuPlugins menu = new MenuPlugins(this);

        RenvoVanCommand comando = new RenvoVanCommand(this, menu);
        getCommand("renvovan").setExecutor(comando);
        getCommand("renvovan").setTabCompleter(comando);

        // Runs on the main thread and blocks enabling until validation and downloads finish.
        carregarNoStart();
        // Depois do start: o unloadAll de ativar() tira os listeners do Loader.
        Bukkit.getPluginManager().registerEvents(menu, this);
        startHeartbeat();
    }

    private void startHeartbeat() {
        // Bukkit counts in ticks: 120 s × 20 ticks = 2400 ticks, used as both the initial delay
        // and the period.
        long intervalo = HEARTBEAT_SECONDS * 20L;
        heartbeatTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            licenseClient.heartbeat();

            // the license is revalidated once every few heartbeats
            if (++batidas % BATIDAS_POR_REVALIDACAO == 0) {
                revalidar();
            }
        }, intervalo, intervalo);
    }

    @Override
    public void onDisable() {
        // Null checks cover an onEnable that failed before these fields were assigned.
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        if (productManager != null) {
            productManager.unloadAll();
        }
        instance = null;
    }

    /**
     * A null from autenticar stops the pass without unloading anything. RuntimeExceptions are
     * logged instead of thrown, so onEnable still registers the menu and starts the heartbeat.
     */
    private void carregarNoStart() {
        syncing.set(true);
        try {
            LicenseResponse response = autenticar(null);
            if (response == null) {
                return;
            }
            PluginDownloader.Result result = baixar(response);
            ativar(response, result, null);
        } catch (RuntimeException e) {
            getLogger().severe("Falha ao carregar os plugins: " + e.getMessage());
        } finally {
            syncing.set(false);
        }
    }

    /**
     * The response is stored even when invalid, so later queries read the panel's answer. A null
     * feedback means the startup path, where failure shuts the server down.
     */
    private LicenseResponse autenticar(CommandSender feedback) {
        LicenseResponse response = licenseClient.validate();
        this.license = response;

        if (!response.isValid()) {
            falhaDeAutenticacao(response, feedback);
            return null;
        }

        getLogger().info("IP da máquina: " + response.getEndereco());
        getLogger().info("Plugins localizados: " + nomesDosPlugins(response));

        // A valid license with no plugins returns null, so activation is skipped and nothing is
        // unloaded.
        if (response.getPlugins().isEmpty()) {
            getLogger().warning("Nenhum plugin foi direcionado para este servidor no painel.");
            report(feedback, ChatColor.YELLOW + "Licença válida, mas sem plugins direcionados para este IP.");
            return null;
        }
        return response;
    }

    private PluginDownloader.Result baixar(LicenseResponse response) {
        getLogger().info("Carregando " + response.getPlugins().size() + " plugins, por favor aguarde...");
        PluginDownloader.Result result = downloader.fetch(response.getPlugins());
        // Failed downloads are only counted and logged; the plugins that did download still load.
        if (result.getFailed() > 0) {
            getLogger().warning(result.getFailed() + " plugin(s) não puderam ser carregados.");
        }
        return result;
    }

    private void ativar(LicenseResponse response, PluginDownloader.Result result,
                        CommandSender feedback) {
        // Jars are cached before loading, so a jar that fails to load can still be reused by
        // carregar. unloadAll runs first so a repeated activation does not stack products; the log
        // then shows, for example, 3 of 5 licensed plugins enabled.
        guardarJars(result);
        productManager.unloadAll();
        int enabled = productManager.loadAll(result.getJars(), result.getVersions());
        getLogger().info("RenvoVan pronto: "
                + enabled + " de " + response.getPlugins().size() + " plugin(s) ativos.");
        report(feedback, ChatColor.GREEN + "RenvoVan: " + enabled + " plugin(s) ativos.");
    }

    private void limparInstalacaoAntiga(File pluginsFolder) {
        // configuration folders of the old layout move to the server's plugins folder
        File produtos = new File(getDataFolder(), "produtos");
        File[] antigas = produtos.listFiles(File::isDirectory);
        if (antigas != null) {
            for (File pasta : antigas) {
                File destino = new File(pluginsFolder, pasta.getName());
                // A folder whose destination already exists, or whose rename fails, stays where it
                // is.
                if (destino.exists() || !pasta.renameTo(destino)) {
                    continue;
                }
                getLogger().info("Configurações de " + pasta.getName()
                        + " movidas para plugins/" + pasta.getName());
            }
            // Deleting a directory only succeeds when it is empty, so folders that were not moved
            // keep produtos alive.
            produtos.delete();
        }

        File cacheAntigo = new File(getDataFolder(), "cache");
        // Only .jar files are removed. The folder delete fails if any other file remains, yet the
        // removal message is logged whenever the folder could be listed.
        File[] jars = cacheAntigo.listFiles((dir, nome) -> nome.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                jar.delete();
            }
            cacheAntigo.delete();
            getLogger().info("Cache antigo de jars removido: os plugins agora são carregados direto da memória.");
        }
    }

    private void guardarJars(PluginDownloader.Result result) {
        for (ProductJar jar : result.getJars()) {
            try {
                ProductDescription descricao = ProductDescription.read(jar);
                // A jar whose description cannot be read is skipped without a message and is not
                // cached.
                jarsEmMemoria.put(descricao.getName().toLowerCase(), jar);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * An invalid answer is returned but does not replace the stored license, so one rejection does
     * not empty the plugin list. On an exception the previous snapshot is returned, which may be
     * null.
     */
    public LicenseResponse revalidar() {
        try {
            LicenseResponse resposta = licenseClient.validate();
            if (resposta.isValid()) {
                this.license = resposta;
            }
            return resposta;
        } catch (RuntimeException e) {
            getLogger().warning("Não foi possível revalidar a licença: " + e.getMessage());
            return license;
        }
    }

    /**
     * Matches names case-insensitively and returns the first match. Returns null when there is no
     * license or no matching entry.
     */
    public String versaoLicenciada(String nome) {
        LicenseResponse atual = license;
        if (atual == null) {
            return null;
        }
        for (LicensedPlugin plugin : atual.getPlugins()) {
            if (plugin.getName().equalsIgnoreCase(nome)) {
                return plugin.getVersion();
            }
        }
        return null;
    }

    /**
     * Compares version strings exactly. A plugin loaded at 1.2 and licensed at 1.3 yields true; a
     * plugin that is not loaded, or not in the license, yields false.
     */
    public boolean temAtualizacao(String nome) {
        LoadedProduct produto = productManager.get(nome);
        if (produto == null) {
            return false;
        }
        String licenciada = versaoLicenciada(nome);
        return licenciada != null && !licenciada.equals(produto.getLicensedVersion());
    }

    /**
     * Returns a new list on each call; it is empty when no license has been stored.
     */
    public List<String> nomesLicenciados() {
        List<String> nomes = new ArrayList<>();
        LicenseResponse atual = license;
        if (atual != null) {
            for (LicensedPlugin plugin : atual.getPlugins()) {
                nomes.add(plugin.getName());
            }
        }
        return nomes;
    }

    public boolean descarregar(String nome) {
        return productManager.unload(nome);
    }

    /**
     * The loaded and licensed checks run on the caller's thread, the download runs async, and the
     * load runs on the main thread. aoTerminar runs on whichever of those threads ends the
     * attempt, and every path calls it once when it is not null.
     */
    public void carregar(String nome, CommandSender feedback, Consumer<Boolean> aoTerminar) {
        if (productManager.get(nome) != null) {
            report(feedback, ChatColor.YELLOW + nome + " já está carregado.");
            if (aoTerminar != null) aoTerminar.accept(false);
            return;
        }
        LicensedPlugin licenciado = acharLicenciado(nome);
        if (licenciado == null) {
            report(feedback, ChatColor.RED + nome + " não está na licença deste servidor.");
            if (aoTerminar != null) aoTerminar.accept(false);
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // The kept jar is reused only when its file name, which holds the version id, is the one
            // the license lists now; otherwise the licensed version is downloaded.
            ProductJar jar = jarsEmMemoria.get(nome.toLowerCase());
            // A missing cache entry or a different file name both force a download of just this
            // one plugin.
            if (jar == null || !jar.getFileName().equals(licenciado.cacheFileName())) {
                PluginDownloader.Result baixado = downloader.fetch(List.of(licenciado));
                if (baixado.getJars().isEmpty()) {
                    report(feedback, ChatColor.RED + "Não foi possível baixar " + nome + ".");
                    if (aoTerminar != null) aoTerminar.accept(false);
                    return;
                }
                guardarJars(baixado);
                // Only one plugin was requested, so the first jar is the one wanted.
                jar = baixado.getJars().get(0);
            }
            // Copied into a final local because jar is reassigned above and the lambda needs an
            // effectively final value.
            ProductJar paraCarregar = jar;
            Bukkit.getScheduler().runTask(this, () -> {
                boolean ok = carregarJar(paraCarregar, licenciado.getVersion());
                report(feedback, ok
                        ? ChatColor.GREEN + nome + " carregado."
                        : ChatColor.RED + "Falha ao carregar " + nome + " — veja o relatório no menu.");
                if (aoTerminar != null) aoTerminar.accept(ok);
            });
        });
    }

    /**
     * Unlike carregar, this always revalidates and then downloads again, even when a matching jar
     * is cached. If revalidation is rejected, the older snapshot decides the version.
     */
    public void atualizar(String nome, CommandSender feedback, Consumer<Boolean> aoTerminar) {
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            revalidar();
            LicensedPlugin licenciado = acharLicenciado(nome);
            if (licenciado == null) {
                report(feedback, ChatColor.RED + nome + " não está na licença deste servidor.");
                if (aoTerminar != null) aoTerminar.accept(false);
                return;
            }
            PluginDownloader.Result baixado = downloader.fetch(List.of(licenciado));
            if (baixado.getJars().isEmpty()) {
                report(feedback, ChatColor.RED + "Não foi possível baixar " + nome + ".");
                if (aoTerminar != null) aoTerminar.accept(false);
                return;
            }
            guardarJars(baixado);
            ProductJar jar = baixado.getJars().get(0);
            Bukkit.getScheduler().runTask(this, () -> {
                // The unload happens before the new load on the main thread. If the load then
                // fails, the plugin stays unloaded.
                productManager.unload(nome);
                boolean ok = carregarJar(jar, licenciado.getVersion());
                report(feedback, ok
                        ? ChatColor.GREEN + nome + " atualizado para a v" + licenciado.getVersion() + "."
                        : ChatColor.RED + "Falha ao atualizar " + nome + " — veja o relatório no menu.");
                if (aoTerminar != null) aoTerminar.accept(ok);
            });
        });
    }

    private boolean carregarJar(ProductJar jar, String versao) {
        try {
            // A jar without a readable description logs a severe message and reports false instead
            // of throwing.
            ProductDescription descricao = ProductDescription.read(jar);
            return productManager.load(descricao, jar, versao);
        } catch (IOException e) {
            getLogger().severe("Jar inválido: " + e.getMessage());
            return false;
        }
    }

    private LicensedPlugin acharLicenciado(String nome) {
        LicenseResponse atual = license;
        if (atual == null) {
            return null;
        }
        for (LicensedPlugin plugin : atual.getPlugins()) {
            if (plugin.getName().equalsIgnoreCase(nome)) {
                return plugin;
            }
        }
        return null;
    }

    private String nomesDosPlugins(LicenseResponse response) {
        // Quotes each name, for example ["Alpha","Beta"]; an empty list gives [].
        StringBuilder names = new StringBuilder("[");
        for (int i = 0; i < response.getPlugins().size(); i++) {
            if (i > 0) {
                names.append(',');
            }
            names.append('"').append(response.getPlugins().get(i).getName()).append('"');
        }
        return names.append(']').toString();
    }

    private void falhaDeAutenticacao(LicenseResponse response, CommandSender feedback) {
        // A null code or address is replaced with fallback text so the messages never print
        // "null".
        String motivo = response.getCode() != null ? response.getCode() : "erro";
        String onde = response.getEndereco() != null ? response.getEndereco() : "endereço não identificado";

        // Command-triggered failures only tell the sender; the server shuts down only on the
        // startup path.
        if (feedback != null) {
            report(feedback, ChatColor.RED + "Falha na autenticação (" + motivo + ": " + onde + ").");
            report(feedback, ChatColor.RED + response.getError());
            return;
        }

        getLogger().warning("Falha na autenticação (" + motivo + ": " + onde + "), desligando servidor...");
        getLogger().warning("Siga nosso tutorial de autenticação em: " + SITE + "/tutorial");

        // Bukkit.shutdown is called directly on the main thread and is otherwise scheduled onto
        // it.
        if (Bukkit.isPrimaryThread()) {
            Bukkit.shutdown();
            return;
        }

        Bukkit.getScheduler().runTask(this, Bukkit::shutdown);
    }

    /**
     * A null sender is silently ignored. Messages are always sent from the main thread, because
     * this method is also called from async tasks.
     */
    private void report(CommandSender sender, String message) {
        if (sender == null) {
            return;
        }
        Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(message));
    }

    private int resolveServerPort() {
        return Bukkit.getPort();
    }

    public ProductManager getProductManager() {
        return productManager;
    }

    public LicenseClient getLicenseClient() {
        return licenseClient;
    }

    public PluginDownloader getDownloader() {
        return downloader;
    }

    public LicenseResponse getLicense() {
        return license;
    }
}
