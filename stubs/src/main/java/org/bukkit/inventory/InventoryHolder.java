package org.bukkit.inventory;

/** Stand-in do dono de um inventário. */
public interface InventoryHolder {

    Inventory getInventory();
}
