package org.bukkit;

/** Stand-in das cores de chat: o texto de cada uma é o sinal de seção seguido do código. */
public enum ChatColor {
    AQUA('b'), DARK_AQUA('3'), DARK_GRAY('8'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e'), GOLD('6'),
    WHITE('f'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }
}
