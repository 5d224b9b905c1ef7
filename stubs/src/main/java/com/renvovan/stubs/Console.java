/*
 * Unlike Bukkit's console sender, it also keeps each received message for getMessages.
 */
package com.renvovan.stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** Stand-in do console do servidor: tem todas as permissões e imprime o que recebe. */
public final class Console implements CommandSender {

    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    public String getName() {
        return "Console";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[Console] " + ChatColor.stripColor(message));
    }

    public List<String> getMessages() {
        return messages;
    }
}
