package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/**
 * Stand-in do gerenciador de plugins: acha plugins pelo nome, guarda as permissões e chama os
 * métodos {@link EventHandler} dos listeners por prioridade.
 */
public final class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Chamado pelo host ao carregar um plugin. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * A disabled plugin is accepted here, whereas Bukkit throws IllegalPluginAccessException.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a non-public handler is never found, while Bukkit
        // also scans the declared methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
    }

    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public <T extends Event> T callEvent(T event) {
        List<Handler> ordered = handlers.stream()
                .sorted(Comparator.comparing(handler -> handler.annotation().priority())).toList();
        for (Handler handler : ordered) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                // Printed to standard output, while Bukkit logs a failing handler at SEVERE with
                // the exception.
                System.out.println("Erro no listener de " + handler.plugin().getName() + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                System.out.println("Listener inacessível: " + handler.method());
            }
        }
        return event;
    }

    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase());
    }

    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(), permission) != null) {
            throw new IllegalArgumentException("A permissão " + permission.getName() + " já está registrada");
        }
    }

    public void removePermission(Permission permission) {
        permissions.remove(permission.getName().toLowerCase());
    }
}
