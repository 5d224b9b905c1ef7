package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** Stand-in de um arraste de itens por um inventário aberto. */
public class InventoryDragEvent extends InventoryInteractEvent {

    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
