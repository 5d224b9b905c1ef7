/*
 * Unlike a real server, plugins load in the order given rather than by dependencies, and ticks
 * advance only when driven by tick() or main's 50 ms loop.
 */
package com.renvovan.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in do servidor Minecraft (a parte do host): carrega os plugins/*.jar, cada um no seu
 * classloader, registra os comandos do plugin.yml, liga e desliga os plugins, avança os ticks e lê o
 * console. Não é um servidor de jogo: não há mundo, rede nem clientes.
 */
public final class StubServer {

    private final File folder;
    private final TickScheduler scheduler = new TickScheduler();
    private final Server server;
    private final Console console = new Console();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public StubServer(File folder, int port) {
        this.folder = folder;
        this.server = new Server(scheduler, port);
        // Real Bukkit refuses to set its server twice; here each new StubServer silently replaces
        // the previous one.
        Bukkit.setServer(server);
    }

    public Server getServer() {
        return server;
    }

    public Console getConsole() {
        return console;
    }

    /** Carrega um plugin (jar ou pasta com plugin.yml) e chama o onLoad dele. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = classLoader.findResource("plugin.yml");
        if (descriptor == null) throw new IOException(file + " não tem plugin.yml");
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = descriptor.openStream()) {
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = yaml.getString("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(yaml.getString("main"), true, classLoader)
                .getDeclaredConstructor().newInstance();
        // Of plugin.yml only name, version, main and each command's permission and aliases are
        // read; other keys such as depend are ignored.
        plugin.init(new PluginDescriptionFile(name, yaml.getString("version")),
                new File(folder, "plugins/" + name), logger(name));

        ConfigurationSection commands = yaml.getConfigurationSection("commands");
        for (String label : commands == null ? List.<String>of() : commands.getKeys(false)) {
            PluginCommand command = new PluginCommand(label, plugin) { };
            ConfigurationSection meta = commands.getConfigurationSection(label);
            if (meta != null) {
                command.setPermission(meta.getString("permission"));
                command.setAliases(meta.getStringList("aliases"));
            }
            server.getCommandMap().register(name, command);
        }
        server.getPluginManager().addPlugin(plugin);
        plugins.add(plugin);
        plugin.onLoad();
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Ativando " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
        }
    }

    /** Desliga os plugins na ordem inversa em que foram carregados. */
    public void stop() {
        List<JavaPlugin> reverse = new ArrayList<>(plugins);
        Collections.reverse(reverse);
        for (JavaPlugin plugin : reverse) {
            plugin.getLogger().info("Desativando " + plugin.getName());
            plugin.setEnabled(false);
        }
    }

    /** Avança os ticks à mão, esperando as tarefas assíncronas de cada um (como os testes fazem). */
    public void tick(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            // Waiting for async tasks after each tick has no counterpart on a real server, where
            // they run freely.
            scheduler.awaitAsync();
        }
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        System.out.println(sender.getName() + " executou /" + commandLine);
        return server.getCommandMap().dispatch(sender, commandLine.startsWith("/") ? commandLine.substring(1) : commandLine);
    }

    /** Um clique no slot; se nenhum listener o cancelar, o jogador leva o item. */
    public void click(Player player, int slot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            System.out.println(player.getName() + " não tem inventário aberto.");
            return;
        }
        InventoryClickEvent event = server.getPluginManager().callEvent(new InventoryClickEvent(view, slot));
        // An uncancelled click only empties a top-inventory slot; clicks past it change nothing
        // and no item reaches a cursor, unlike a real server.
        if (event.isCancelled() || slot >= view.getTopInventory().getSize()) return;
        view.getTopInventory().setItem(slot, null);
        System.out.println(player.getName() + " tirou o item do slot " + slot + ".");
    }

    private Player player(String name) {
        for (Player player : server.getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        throw new IllegalArgumentException("Jogador não está online: " + name);
    }

    /** Uma linha do console: join, as, click, stop ou um comando do console. */
    private void consoleLine(String line) {
        String[] parts = line.trim().split(" +");
        try {
            switch (parts[0]) {
                case "join" -> {
                    server.getOnlinePlayers().add(new Player(parts[1], Arrays.asList(parts).subList(2, parts.length)));
                    System.out.println(parts[1] + " entrou no servidor.");
                }
                case "as" -> dispatch(player(parts[1]), line.trim().split(" +", 3)[2]);
                case "click" -> click(player(parts[1]), Integer.parseInt(parts[2]));
                case "stop" -> Bukkit.shutdown();
                case "" -> {
                }
                default -> dispatch(console, line.trim());
            }
        } catch (RuntimeException e) {
            System.out.println("Linha inválida (" + e.getMessage() + "). Use: join <nome> [permissão...],"
                    + " as <nome> <comando>, click <nome> <slot>, stop ou um comando.");
        }
    }

    private static Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        // Unlike Bukkit's plugin logger, which feeds the server log, this logger drops parent
        // handlers and prints straight to standard output.
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) logger.removeHandler(handler);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " — " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Roda na pasta do servidor: carrega plugins/*.jar, liga e avança um tick a cada 50 ms. */
    public static void main(String[] args) throws Exception {
        StubServer host = new StubServer(new File("."), 25565);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                host.loadPlugin(jar);
            } catch (Exception e) {
                System.out.println("Não foi possível carregar " + jar.getName() + ": " + e);
            }
        }
        host.enablePlugins();
        if (!host.server.isStopping()) System.out.println("Servidor pronto. Linhas: join <nome> [permissão...], as <nome> <comando>,"
                + " click <nome> <slot>, stop; o resto vai como comando do console.");

        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String read = line;
                    host.scheduler.runTask(null, () -> host.consoleLine(read));
                }
            } catch (IOException ignored) {
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        while (!host.server.isStopping()) {
            host.scheduler.tick();
            Thread.sleep(50);
        }
        System.out.println("Desligando o servidor...");
        host.stop();
        System.exit(0);
    }
}
