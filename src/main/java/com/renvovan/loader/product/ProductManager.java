/*
 * Loads product jars as StarPlugin instances, orders them by their declared dependencies, and
 * tears them down again. loadAll reads each jar's description, sorts the descriptions with a
 * depth-first walk over dependencies and loadbefore, and calls load for each one. load builds a
 * ProductClassLoader, instantiates and initialises the main class, and registers its permissions
 * and commands through CommandRegistrar. It then runs the lifecycle hooks and records a
 * LoadedProduct. The loaded and falhas maps are both keyed by lowercase name, and get, getFalha,
 * limparFalha and unload look them up the same way.
 */
package com.renvovan.loader.product;

import com.renvovan.platform.ProductInfo;
import com.renvovan.platform.StarPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Centraliza o carregamento, a ordem de dependência e a descarga dos produtos.
 */
public final class ProductManager {

    private final JavaPlugin loader;
    private final Logger logger;
    private final File dataRoot;
    private final LibraryResolver libraryResolver;
    private final CommandRegistrar commandRegistrar;

    /**
     * Keyed by lowercase product name in the order products finished loading; unloadAll reverses
     * this insertion order.
     */
    private final Map<String, LoadedProduct> loaded = new LinkedHashMap<>();
    /**
     * Last failure text per lowercase product name, or per lowercase jar file name when the
     * description could not be read; a successful load removes the product's entry.
     */
    private final Map<String, String> falhas = new LinkedHashMap<>();

    /** Produtos percorridos antes dos demais na ordenação (ver {@link #ordemDeVisita}). */
    private static final List<String> CARREGAR_PRIMEIRO = List.of("StarEconomia");

    public ProductManager(JavaPlugin loader, File dataRoot, File libraryFolder) {
        this.loader = loader;
        this.logger = loader.getLogger();
        this.dataRoot = dataRoot;
        this.libraryResolver = new LibraryResolver(libraryFolder, logger);
        this.commandRegistrar = new CommandRegistrar(loader);
    }

    public Collection<LoadedProduct> getLoaded() {
        // Read-only view backed by the live map, so it reflects later loads and unloads.
        return Collections.unmodifiableCollection(loaded.values());
    }

    public LoadedProduct get(String name) {
        // The name is lowercased before lookup, so callers may use any case.
        return loaded.get(name.toLowerCase());
    }

    /** Motivo do último fracasso desse produto, ou {@code null} se não houver falha registrada. */
    public String getFalha(String name) {
        return falhas.get(name.toLowerCase());
    }

    public Map<String, String> getFalhas() {
        return Collections.unmodifiableMap(falhas);
    }

    /** Esquece a falha registrada desse produto. */
    public void limparFalha(String name) {
        falhas.remove(name.toLowerCase());
    }

    /** Guarda o erro resumido pra diagnóstico. */
    private void registrarFalha(String name, Throwable erro) {
        StringBuilder texto = new StringBuilder(erro.getClass().getSimpleName());
        if (erro.getMessage() != null) texto.append(": ").append(erro.getMessage());

        Throwable causa = erro.getCause();
        if (causa != null) {
            texto.append(" | causa: ").append(causa.getClass().getSimpleName());
            if (causa.getMessage() != null) texto.append(": ").append(causa.getMessage());
        }

        // Só o primeiro frame fora do Loader e do JDK.
        Throwable raiz = causa != null ? causa : erro;
        // Frames come from the cause when there is one, otherwise from the error itself; if every
        // frame is skipped, no location is appended.
        for (StackTraceElement frame : raiz.getStackTrace()) {
            if (frame.getClassName().startsWith("com.renvovan.loader")
                    || frame.getClassName().startsWith("java.")
                    || frame.getClassName().startsWith("jdk.")) continue;
            texto.append(" | em ").append(frame.getClassName())
                    .append('.').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber());
            break;
        }

        // Overwrites any earlier text for the same product, so only the latest failure is kept.
        falhas.put(name.toLowerCase(), texto.toString());
    }

    public int count() {
        return loaded.size();
    }

    /**
     * Carrega um conjunto de produtos, respeitando {@code depend:} e {@code loadbefore:}.
     *
     * @param jars      produtos a carregar
     * @param versions  versão liberada pela licença para cada produto, pelo nome do jar
     * @return quantos carregaram com sucesso
     */
    public int loadAll(List<ProductJar> jars, Map<String, String> versions) {
        List<ProductDescription> descriptions = new ArrayList<>();
        Map<String, ProductJar> jarByName = new LinkedHashMap<>();

        for (ProductJar jar : jars) {
            try {
                ProductDescription description = ProductDescription.read(jar);
                descriptions.add(description);
                // Keyed by the declared product name; a second jar declaring the same name
                // replaces the first one here.
                jarByName.put(description.getName(), jar);
            } catch (IOException e) {
                // A jar whose description cannot be read is recorded under its file name and takes
                // no part in ordering or loading.
                logger.severe("Ignorando " + jar.getFileName() + ": " + e.getMessage());
                falhas.put(jar.getFileName().toLowerCase(), "Jar inválido: " + e.getMessage());
            }
        }

        int enabled = 0;
        for (ProductDescription description : sortByDependencies(descriptions)) {
            ProductJar jar = jarByName.get(description.getName());
            // versions is keyed by jar file name; without an entry, the version from the
            // description is used.
            String licensedVersion = versions.getOrDefault(jar.getFileName(), description.getVersion());
            if (load(description, jar, licensedVersion)) enabled++;
        }
        return enabled;
    }

    /**
     * Ordena os produtos pelo grafo de dependências e de {@code loadbefore:}.
     */
    private List<ProductDescription> sortByDependencies(List<ProductDescription> descriptions) {
        Map<String, ProductDescription> byName = new LinkedHashMap<>();
        for (ProductDescription description : descriptions) byName.put(description.getName(), description);

        List<ProductDescription> ordered = new ArrayList<>(descriptions.size());
        // placed holds finished names and visiting holds the names on the current recursion path;
        // together they place each name at most once and stop cycles.
        Set<String> placed = new HashSet<>();
        Set<String> visiting = new HashSet<>();

        for (ProductDescription description : ordemDeVisita(descriptions)) {
            visit(description, byName, placed, visiting, ordered);
        }
        return ordered;
    }

    /**
     * Ordem em que o grafo é percorrido: primeiro os produtos de {@link #CARREGAR_PRIMEIRO}, depois os demais
     * na ordem recebida.
     */
    static List<ProductDescription> ordemDeVisita(List<ProductDescription> descriptions) {
        // Names are matched without regard to case, and the rest follow in input order; for
        // example, [A, StarEconomia, B] becomes [StarEconomia, A, B].
        List<ProductDescription> ordem = new ArrayList<>(descriptions.size());
        for (String nome : CARREGAR_PRIMEIRO) {
            for (ProductDescription description : descriptions) {
                if (description.getName().equalsIgnoreCase(nome)) ordem.add(description);
            }
        }
        for (ProductDescription description : descriptions) {
            if (!ordem.contains(description)) ordem.add(description);
        }
        return ordem;
    }

    private void visit(ProductDescription description, Map<String, ProductDescription> byName,
                       Set<String> placed, Set<String> visiting, List<ProductDescription> ordered) {
        String name = description.getName();
        // Returns at once when the name is already placed or already on the current path. The
        // second case breaks cycles: if A depends on B and B on A, visiting A reaches B, B's visit
        // to A returns, and B is placed before A.
        if (placed.contains(name) || !visiting.add(name)) return;

        for (String dependency : description.getAllDependencies()) {
            ProductDescription other = byName.get(dependency);
            // Dependencies not in this batch are absent from byName and are skipped here; load
            // later checks the required ones against loaded products and server plugins.
            if (other != null) visit(other, byName, placed, visiting, ordered);
        }

        // Produtos que declaram este em loadbefore entram antes dele. Só alcança produtos do mesmo lote.
        for (ProductDescription outro : byName.values()) {
            for (String depois : outro.getLoadBefore()) {
                if (depois.equalsIgnoreCase(name)) visit(outro, byName, placed, visiting, ordered);
            }
        }

        visiting.remove(name);
        // placed.add guards against appending the same description twice.
        if (placed.add(name)) ordered.add(description);
    }

    /** Carrega um único produto. Devolve {@code false} se não foi possível. */
    public boolean load(ProductDescription description, ProductJar jar, String licensedVersion) {
        String key = description.getName().toLowerCase();

        if (loaded.containsKey(key)) {
            logger.warning(description.getName() + " já está carregado.");
            return false;
        }

        // Each depend entry must be a product already loaded or a plugin the server knows; the
        // first missing one stops the load before any library is resolved or class loader is
        // created.
        for (String required : description.getDepend()) {
            if (!loaded.containsKey(required.toLowerCase())
                    && Bukkit.getPluginManager().getPlugin(required) == null) {
                logger.severe("Não foi possível carregar " + description.getName()
                        + ": depende de " + required + ", que não está presente.");
                falhas.put(key, "Depende de " + required + ", que não está presente.");
                return false;
            }
        }

        // Declared before the try and starting empty, so the catch blocks can clean up whatever
        // exists when a failure happens; unregistering these empty defaults does nothing.
        ProductClassLoader classLoader = null;
        List<Permission> permissions = List.of();
        Map<String, PluginCommand> commands = Map.of();
        try {
            List<File> libraries = libraryResolver.resolve(description.getLibraries());
            // The parent is the class loader that loaded ProductManager, so classes such as
            // StarPlugin resolve through it.
            classLoader = new ProductClassLoader(description.getName(), jar, libraries, getClass().getClassLoader());

            // Passing true runs the main class's static initialisers here, inside the try.
            Class<?> mainClass = Class.forName(description.getMain(), true, classLoader);
            if (!StarPlugin.class.isAssignableFrom(mainClass)) {
                logger.severe(description.getName() + " não pôde ser carregado: "
                        + description.getMain() + " precisa estender StarPlugin.");
                falhas.put(key, description.getMain() + " precisa estender StarPlugin.");
                // Nothing has been registered on the server yet, so closing the class loader is
                // the only cleanup needed.
                closeQuietly(classLoader);
                return false;
            }

            // The main class needs an accessible no-argument constructor.
            StarPlugin instance = (StarPlugin) mainClass.getDeclaredConstructor().newInstance();

            ProductInfo info = new ProductInfo(description.getName(), licensedVersion,
                    description.getDescription(), null, description.getAuthors());
            instance.init(loader, info, new File(dataRoot, description.getName()), classLoader);

            // Permissions come before commands, and the command map reaches the instance before
            // onLoad, so both exist when the product's hooks run.
            permissions = commandRegistrar.registerPermissions(description);
            commands = commandRegistrar.registerCommands(description);
            instance.setCommands(commands);

            instance.onLoad();
            instance.setEnabled(true);
            instance.onEnable();

            // The product is recorded only after onEnable returns; an exception anywhere earlier
            // leaves loaded unchanged.
            loaded.put(key, new LoadedProduct(description, instance, classLoader, jar,
                    licensedVersion, commands, permissions));
            // Clears any failure left over from an earlier attempt.
            falhas.remove(key);
            logger.info("Carregado: " + description.getName() + " v" + licensedVersion);
            return true;
        } catch (ClassNotFoundException e) {
            logger.severe("Classe principal não encontrada em " + description.getName()
                    + ": " + description.getMain());
            registrarFalha(description.getName(), e);
            closeQuietly(classLoader);
            return false;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Erro ao carregar " + description.getName(), e);
            registrarFalha(description.getName(), e);
            commandRegistrar.unregisterCommands(commands);
            commandRegistrar.unregisterPermissions(permissions);
            closeQuietly(classLoader);
            return false;
        }
    }

    /** Descarrega um produto e desregistra tudo que ele criou no servidor. */
    public boolean unload(String name) {
        // Removed from loaded first, so the product no longer counts as loaded even if onDisable
        // throws.
        LoadedProduct product = loaded.remove(name.toLowerCase());
        if (product == null) return false;

        try {
            // setEnabled(false) comes before onDisable; any error from either is logged and
            // teardown continues.
            product.getInstance().setEnabled(false);
            product.getInstance().onDisable();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Erro ao desligar " + product.getName(), e);
        }

        // Server-side registrations are removed before the class loader is closed.
        commandRegistrar.unregisterCommands(product.getCommands());
        commandRegistrar.unregisterPermissions(product.getPermissions());
        product.getInstance().forget();

        closeQuietly(product.getClassLoader());
        logger.info("Descarregado: " + product.getName());
        return true;
    }

    /** Desliga tudo, na ordem inversa do carregamento. */
    public void unloadAll() {
        // The keys are copied before unload removes entries from loaded. Reversing the copy
        // unloads later-loaded products, which includes dependents, before the products they
        // depend on.
        List<String> names = new ArrayList<>(loaded.keySet());
        Collections.reverse(names);
        for (String name : names) unload(name);

        // Then removes every listener and scheduled task registered under the Loader plugin
        // itself.
        HandlerList.unregisterAll(loader);
        Bukkit.getScheduler().cancelTasks(loader);
    }

    /** Fecha o classloader de um produto, só avisando no log se falhar. */
    private void closeQuietly(ProductClassLoader classLoader) {
        // null when load failed before the class loader was created.
        if (classLoader == null) return;
        try {
            classLoader.close();
        } catch (IOException e) {
            logger.warning("Não foi possível fechar o classloader de " + classLoader.getProductName()
                    + ": " + e.getMessage());
        }
    }
}
