package org.bukkit.event;

/** Stand-in de um evento do servidor. */
public abstract class Event {

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
