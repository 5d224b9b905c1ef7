package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in do acesso estático ao servidor Bukkit: só o que o RenvoVan e o bStats chamam, repassado ao
 * {@link Server} que o host registrou.
 */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** Chamado pelo host ao criar o servidor. */
    public static void setServer(Server novo) {
        server = novo;
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public static int getPort() {
        return server.getPort();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static void shutdown() {
        server.shutdown();
    }

    public static String getName() {
        return "RenvoVan Stub";
    }

    public static String getVersion() {
        return "stub";
    }

    public static boolean getOnlineMode() {
        return false;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
