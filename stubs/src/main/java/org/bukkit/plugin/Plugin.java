package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** Stand-in de um plugin carregado pelo servidor. */
public interface Plugin {

    String getName();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
