package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in de uma permissão registrada: nome, descrição, padrão e filhas. */
public class Permission {

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private String description;
    private PermissionDefault permissionDefault = PermissionDefault.OP;

    public Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDefault(PermissionDefault value) {
        // Null is accepted here, while Bukkit rejects it and refreshes this permission's holders.
        this.permissionDefault = value;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }
}
