package org.bukkit.scheduler;

/** Stand-in de uma tarefa agendada. */
public interface BukkitTask {

    void cancel();
}
