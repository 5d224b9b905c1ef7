package com.renvovan.platform;

import java.io.File;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base de todo produto: a classe {@code main} do plugin.yml estende esta. O Loader chama init,
 * setCommands, onLoad, setEnabled e onEnable ao carregar; setEnabled(false), onDisable e forget ao
 * descarregar.
 */
public abstract class StarPlugin {

    private JavaPlugin loader;
    private ProductInfo info;
    private File dataFolder;
    private ClassLoader classLoader;
    private Map<String, PluginCommand> commands = Map.of();
    private boolean enabled;

    public final void init(JavaPlugin loader, ProductInfo info, File dataFolder, ClassLoader classLoader) {
        this.loader = loader;
        this.info = info;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
    }

    /** Comandos do plugin.yml do produto, pelo nome em minúsculas. */
    public final void setCommands(Map<String, PluginCommand> commands) {
        this.commands = commands;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** Comando declarado no plugin.yml do produto, para ele definir o executor; null se não houver. */
    public final PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** O plugin RenvoVan, dono dos comandos, listeners e tarefas do produto. */
    public final JavaPlugin getLoader() {
        return loader;
    }

    public final ProductInfo getInfo() {
        return info;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final ClassLoader getClassLoader() {
        return classLoader;
    }

    /** Solta o que o Loader entregou, para que o classloader do produto possa ser coletado. */
    public final void forget() {
        loader = null;
        info = null;
        dataFolder = null;
        classLoader = null;
        commands = Map.of();
    }
}
