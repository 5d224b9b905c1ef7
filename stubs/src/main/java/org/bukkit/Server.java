package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in do servidor: guarda o mapa de comandos, o gerenciador de plugins, o agendador, os
 * jogadores e o pedido de desligar. A thread que o cria é a thread principal.
 */
public final class Server {

    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
    private final Thread mainThread = Thread.currentThread();
    private final BukkitScheduler scheduler;
    private final int port;
    private volatile boolean stopping;

    public Server(BukkitScheduler scheduler, int port) {
        this.scheduler = scheduler;
        this.port = port;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public int getPort() {
        return port;
    }

    public List<Player> getOnlinePlayers() {
        return onlinePlayers;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Só pede o desligamento; o laço do host desliga os plugins e termina. */
    public void shutdown() {
        stopping = true;
    }

    public boolean isStopping() {
        return stopping;
    }
}
