package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

/** Stand-in do nome e da descrição (lore) de um item. */
public class ItemMeta {

    private String displayName;
    private List<String> lore = new ArrayList<>();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getLore() {
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = new ArrayList<>(lore);
    }

    /** Nome e linhas da descrição, como o host imprime. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("\"" + displayName + "\"");
        lore.forEach(line -> text.append(" | ").append(line));
        return text.toString();
    }
}
