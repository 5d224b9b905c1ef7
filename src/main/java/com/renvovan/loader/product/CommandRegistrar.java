/*
 * Turns the commands and permissions sections of a product description into live server objects,
 * and removes them again. registerCommands builds each PluginCommand by reflection and fills it
 * from its YAML subsection. It registers the command in the server CommandMap, using the product's
 * lowercase name as prefix, and returns the created commands keyed by lowercase name.
 * unregisterCommands takes that same map back, just as unregisterPermissions takes back the list
 * from registerPermissions. Both command paths end in a reflective syncCommands call, so clients
 * receive the changed command set.
 */
package com.renvovan.loader.product;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Recria os comandos e permissões declarados por um produto em tempo de execução.
 *
 * <p>Os produtos são carregados depois do Loader, então os {@code commands:} e {@code permissions:} da
 * descrição precisam ser registrados à mão. O {@code PluginCommand} é criado por reflexão, já que o
 * construtor não é público.
 */
public final class CommandRegistrar {

    /**
     * Owning plugin passed to every command this class creates, so all product commands belong to
     * the Loader plugin as far as the server sees.
     */
    private final JavaPlugin loader;
    private final Logger logger;

    public CommandRegistrar(JavaPlugin loader) {
        this.loader = loader;
        this.logger = loader.getLogger();
    }

    /**
     * The returned map keeps insertion order. It is empty when there is no commands section, when
     * the CommandMap cannot be reached, or when every entry failed; a failure in one command is
     * logged and the remaining ones still register.
     */
    public Map<String, PluginCommand> registerCommands(ProductDescription description) {
        Map<String, PluginCommand> created = new LinkedHashMap<>();
        ConfigurationSection section = description.getCommands();
        if (section == null) return created;

        CommandMap commandMap = commandMap();
        if (commandMap == null) {
            logger.severe("Não foi possível acessar o CommandMap; os comandos de "
                    + description.getName() + " não foram registrados.");
            return created;
        }

        // Only top-level keys are command names; a key whose value is not a section (meta is null)
        // still registers, with default settings.
        for (String name : section.getKeys(false)) {
            ConfigurationSection meta = section.getConfigurationSection(name);
            try {
                PluginCommand command = newPluginCommand(name);
                // null means the reflective construction failed and was already logged, so the
                // entry is skipped.
                if (command == null) continue;

                if (meta != null) {
                    if (meta.isString("description")) command.setDescription(meta.getString("description"));
                    if (meta.isString("usage")) command.setUsage(meta.getString("usage"));
                    if (meta.isString("permission")) command.setPermission(meta.getString("permission"));
                    if (meta.isString("permission-message")) {
                        command.permissionMessage(Component.text(meta.getString("permission-message")));
                    }
                    // aliases accepts either a YAML list or a single string; for example, aliases:
                    // sp becomes the list [sp].
                    List<String> aliases = new ArrayList<>();
                    if (meta.isList("aliases")) aliases.addAll(meta.getStringList("aliases"));
                    else if (meta.isString("aliases")) aliases.add(meta.getString("aliases"));
                    if (!aliases.isEmpty()) command.setAliases(aliases);
                }

                // The lowercased product name is the fallback prefix, so a command money from
                // StarEconomia also answers as stareconomia:money.
                commandMap.register(description.getName().toLowerCase(), command);
                created.put(name.toLowerCase(), command);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Falha ao registrar o comando /" + name + " de " + description.getName(), e);
            }
        }

        // Clients are resynced only when at least one command was added.
        if (!created.isEmpty()) syncCommands();
        return created;
    }

    public void unregisterCommands(Map<String, PluginCommand> commands) {
        if (commands.isEmpty()) return;
        CommandMap commandMap = commandMap();
        if (commandMap == null) return;

        // When this map cannot be reached, only unregister runs for each command.
        Map<String, Command> known = knownCommands(commandMap);
        for (PluginCommand command : commands.values()) {
            command.unregister(commandMap);
            // Removes every key whose value is this exact instance (compared by identity, not
            // equals), which clears the plain name, the prefixed name and the aliases in one pass.
            if (known != null) known.values().removeIf(existing -> existing == command);
        }
        syncCommands();
    }

    /**
     * Names already known to the plugin manager are skipped and left out of the result, so
     * unregisterPermissions later removes only what this call added.
     */
    public List<Permission> registerPermissions(ProductDescription description) {
        List<Permission> registered = new ArrayList<>();
        ConfigurationSection section = description.getPermissions();
        if (section == null) return registered;

        for (String name : section.getKeys(false)) {
            if (Bukkit.getPluginManager().getPermission(name) != null) continue;

            ConfigurationSection meta = section.getConfigurationSection(name);
            Permission permission = new Permission(name);
            if (meta != null) {
                if (meta.isString("description")) permission.setDescription(meta.getString("description"));
                // getByName yields null for an unrecognised value, in which case the permission
                // keeps its own default.
                PermissionDefault def = meta.isString("default")
                        ? PermissionDefault.getByName(meta.getString("default")) : null;
                if (def != null) permission.setDefault(def);

                ConfigurationSection children = meta.getConfigurationSection("children");
                if (children != null) {
                    for (String child : children.getKeys(false)) {
                        // A child whose value is not a boolean is granted, because the default
                        // passed here is true.
                        permission.getChildren().put(child, children.getBoolean(child, true));
                    }
                }
            }

            try {
                Bukkit.getPluginManager().addPermission(permission);
                registered.add(permission);
            } catch (IllegalArgumentException e) {
                logger.fine("Permissão já registrada: " + name);
            }
        }
        return registered;
    }

    public void unregisterPermissions(List<Permission> permissions) {
        for (Permission permission : permissions) {
            Bukkit.getPluginManager().removePermission(permission);
        }
    }

    private PluginCommand newPluginCommand(String name) {
        try {
            Constructor<PluginCommand> constructor =
                    PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            // The (String, Plugin) constructor is not public, so it is opened with setAccessible
            // before the loader is passed in as owner.
            constructor.setAccessible(true);
            return constructor.newInstance(name, loader);
        } catch (ReflectiveOperationException e) {
            logger.log(Level.SEVERE, "Não foi possível criar o comando /" + name, e);
            return null;
        }
    }

    private CommandMap commandMap() {
        try {
            // Tried first; on a server without this method the failure arrives as an Error such as
            // NoSuchMethodError, which is why Throwable is caught. The private commandMap field of
            // the runtime server class is then read, and null comes back when both ways fail.
            return Bukkit.getServer().getCommandMap();
        } catch (Throwable t) {
            try {
                Field field = Bukkit.getServer().getClass().getDeclaredField("commandMap");
                field.setAccessible(true);
                return (CommandMap) field.get(Bukkit.getServer());
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Command> knownCommands(CommandMap commandMap) {
        try {
            // Same two-step lookup as commandMap, for the map of registered names; null makes
            // unregisterCommands skip its identity sweep.
            return commandMap.getKnownCommands();
        } catch (Throwable t) {
            try {
                Field field = commandMap.getClass().getDeclaredField("knownCommands");
                field.setAccessible(true);
                return (Map<String, Command>) field.get(commandMap);
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }
    }

    private void syncCommands() {
        try {
            // syncCommands is looked up on the runtime server class because the Bukkit Server
            // interface does not declare it; when it is absent or throws, only a fine-level log
            // line is written.
            Bukkit.getServer().getClass().getMethod("syncCommands").invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.fine("syncCommands indisponível: " + e.getMessage());
        }
    }
}
