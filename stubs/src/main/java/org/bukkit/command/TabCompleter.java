package org.bukkit.command;

import java.util.List;

/** Stand-in de quem completa os argumentos de um comando. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
