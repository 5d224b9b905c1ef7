package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in de uma seção de configuração sobre o mapa que o SnakeYAML leu. As chaves são literais: um
 * ponto no nome (como em "produto.usar") não abre subseções.
 */
public class ConfigurationSection {

    protected final Map<Object, Object> values;

    public ConfigurationSection(Map<Object, Object> values) {
        this.values = values;
    }

    protected Object get(String path) {
        return values.get(path);
    }

    /**
     * The deep flag is ignored, so only top-level keys come back, as Bukkit gives with deep false.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<Object, Object>) map) : null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                // Any non-null entry is added by toString, while Bukkit keeps only strings and
                // primitive wrappers.
                if (value != null) list.add(value.toString());
            }
        }
        return list;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }
}
