package org.bukkit.event;

/** Stand-in de um evento que pode ser cancelado. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
