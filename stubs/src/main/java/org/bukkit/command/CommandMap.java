package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Stand-in do mapa de comandos: cada comando fica sob o rótulo, os apelidos e "prefixo:rótulo"; um
 * rótulo já tomado fica com o primeiro dono.
 */
public class CommandMap {

    private final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(0, command.getName());
        boolean livre = !knownCommands.containsKey(command.getName().toLowerCase(Locale.ROOT));
        for (String label : labels) {
            String chave = label.toLowerCase(Locale.ROOT);
            knownCommands.putIfAbsent(chave, command);
            knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + chave, command);
        }
        return livre;
    }

    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    /** Executa "rótulo args" por rótulo, apelido ou prefixo:rótulo. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        Command command = knownCommands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Comando desconhecido: /" + parts[0]);
            return false;
        }
        // This stub checks the permission here and answers true; Bukkit's map leaves that check to
        // the command's own execute.
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(command.permissionMessage() != null ? command.permissionMessage()
                    : Component.text("Você não tem permissão para este comando.", NamedTextColor.RED));
            return true;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Completa a linha; o último argumento pode estar vazio ("renvovan "). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        Command command = knownCommands.get(parts[0].toLowerCase(Locale.ROOT));
        // A line with no space gets no completions here, unlike Bukkit, which completes command
        // labels.
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
