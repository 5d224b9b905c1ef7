package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

/** Stand-in de um comando: rótulo, apelidos, permissão e a mensagem de quem não a tem. */
public abstract class Command {

    private final String name;
    private String description;
    private String usage;
    private String permission;
    private Component permissionMessage;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Always empty in this stub, unlike Bukkit, whose default completes the names of online
        // players.
        return List.of();
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public Component permissionMessage() {
        return permissionMessage;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void permissionMessage(Component permissionMessage) {
        this.permissionMessage = permissionMessage;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    /** Como no Bukkit, as entradas do comando continuam no mapa: quem desregistra as tira. */
    public boolean unregister(CommandMap commandMap) {
        // Always true in this stub, while Bukkit returns false when another map holds the command.
        return true;
    }
}
