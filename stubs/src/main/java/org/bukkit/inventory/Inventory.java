package org.bukkit.inventory;

/** Stand-in de um inventário: dono, título e slots. */
public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public void setItem(int slot, ItemStack item) {
        // Stores the given object itself, while a Bukkit server copies the stack into the
        // inventory.
        items[slot] = item;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public String getTitle() {
        return title;
    }
}
