package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** Stand-in de quem clica num inventário. */
public interface HumanEntity extends CommandSender {
}
