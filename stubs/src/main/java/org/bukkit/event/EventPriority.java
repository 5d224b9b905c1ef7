package org.bukkit.event;

/** Stand-in das prioridades, na ordem em que os handlers são chamados. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
