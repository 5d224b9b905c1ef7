package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Stand-in da lista de handlers: tira os listeners de um plugin do gerenciador do servidor. */
public final class HandlerList {

    private HandlerList() {
    }

    public static void unregisterAll(Plugin plugin) {
        Bukkit.getPluginManager().unregisterAll(plugin);
    }
}
