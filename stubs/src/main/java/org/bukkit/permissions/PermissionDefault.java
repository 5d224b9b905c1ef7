package org.bukkit.permissions;

import java.util.Locale;

/** Stand-in de quem recebe uma permissão por padrão. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** Null para um nome desconhecido. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator" -> OP;
            case "notop", "!op", "notoperator" -> NOT_OP;
            default -> null;
        };
    }
}
