package org.bukkit;

/** Stand-in dos materiais: só os que o menu do RenvoVan usa. */
public enum Material {
    AIR, ARROW, ANVIL, REDSTONE_BLOCK, EMERALD_BLOCK, GRAY_DYE, BOOK, BARRIER, RED_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, NETHER_STAR
}
