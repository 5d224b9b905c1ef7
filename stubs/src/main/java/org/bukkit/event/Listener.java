package org.bukkit.event;

/** Stand-in de quem tem métodos {@link EventHandler}. */
public interface Listener {
}
