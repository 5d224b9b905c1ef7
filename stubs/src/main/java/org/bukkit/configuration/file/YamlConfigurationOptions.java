package org.bukkit.configuration.file;

/** Stand-in das opções de gravação: copiar os padrões e o cabeçalho. */
public class YamlConfigurationOptions {

    private boolean copyDefaults;
    private String header;

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    boolean copyDefaults() {
        return copyDefaults;
    }

    String header() {
        return header;
    }
}
