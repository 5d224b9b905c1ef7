package org.bukkit.entity;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in de um jogador: um nome e um conjunto de permissões. O que ele recebe é guardado e impresso
 * com o nome dele; um inventário aberto é impresso com o título e cada slot preenchido.
 */
public class Player implements HumanEntity {

    private final String name;
    private final Set<String> permissions;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private InventoryView openInventory;

    public Player(String name, Collection<String> permissions) {
        this.name = name;
        this.permissions = Set.copyOf(permissions);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    /** Tudo o que o jogador recebeu, com os códigos de cor. */
    public List<String> getMessages() {
        return messages;
    }

    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(inventory, this);
        System.out.println("[" + name + "] abriu \"" + ChatColor.stripColor(inventory.getTitle()) + "\"");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                System.out.println("  " + slot + ": " + item.getType() + " " + ChatColor.stripColor(item.getItemMeta().toString()));
            }
        }
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public void closeInventory() {
        openInventory = null;
    }

    public void updateInventory() {
    }

    public boolean isOnline() {
        return true;
    }
}
