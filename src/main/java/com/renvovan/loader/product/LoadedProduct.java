/*
 * Bundles what is kept for one product after it has been loaded: its plugin.yml description, the
 * StarPlugin instance built from it, the classloader and in-memory jar it came from, the version
 * granted by the license, and the commands and permissions registered for it. Every field is final
 * and set once by the constructor, and the name is read through the description rather than stored
 * again.
 */
package com.renvovan.loader.product;

import com.renvovan.platform.StarPlugin;

import java.util.List;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.permissions.Permission;

/** O que o ProductManager guarda de um produto carregado. */
public final class LoadedProduct {

    private final ProductDescription description;
    private final StarPlugin instance;
    private final ProductClassLoader classLoader;
    private final ProductJar jar;
    /**
     * Distinct from the plugin.yml version: loading with the map {"Alpha.jar": "2.0"} makes this
     * "2.0", as the product tests check.
     */
    private final String licensedVersion;
    /**
     * Stored as passed, so callers see the same map that was handed to the constructor.
     */
    private final Map<String, PluginCommand> commands;
    private final List<Permission> permissions;

    public LoadedProduct(ProductDescription description, StarPlugin instance, ProductClassLoader classLoader,
                         ProductJar jar, String licensedVersion, Map<String, PluginCommand> commands,
                         List<Permission> permissions) {
        this.description = description;
        this.instance = instance;
        this.classLoader = classLoader;
        this.jar = jar;
        this.licensedVersion = licensedVersion;
        this.commands = commands;
        this.permissions = permissions;
    }

    public String getName() {
        return description.getName();
    }

    public ProductDescription getDescription() {
        return description;
    }

    public StarPlugin getInstance() {
        return instance;
    }

    public ProductClassLoader getClassLoader() {
        return classLoader;
    }

    /** Versão liberada pela licença quando o produto foi carregado. */
    public String getLicensedVersion() {
        return licensedVersion;
    }

    public Map<String, PluginCommand> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
