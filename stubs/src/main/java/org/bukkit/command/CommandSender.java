package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.ChatColor;

/**
 * Stand-in de quem recebe mensagens e executa comandos. Como no Paper, é um Audience do Adventure: um
 * Component chega como texto com as cores, o texto do hover e o comando do clique ao lado.
 */
public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);

    @Override
    default void sendMessage(Component message) {
        sendMessage(text(message));
    }

    private static String text(Component component) {
        StringBuilder out = new StringBuilder();
        if (component.color() instanceof NamedTextColor color) {
            out.append(ChatColor.valueOf(NamedTextColor.NAMES.key(color).toUpperCase()));
        }
        if (component instanceof TextComponent textComponent) {
            out.append(textComponent.content());
        }
        for (Component child : component.children()) {
            out.append(text(child));
        }
        if (component.hoverEvent() != null && component.hoverEvent().value() instanceof Component hover) {
            out.append(" [hover: ").append(ChatColor.stripColor(text(hover)).replace("\n", " / ")).append(']');
        }
        ClickEvent click = component.clickEvent();
        if (click != null) {
            out.append(" [clique: ").append(click.value()).append(']');
        }
        return out.toString();
    }
}
