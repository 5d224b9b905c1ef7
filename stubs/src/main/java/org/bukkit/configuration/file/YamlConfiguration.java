package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Stand-in de um arquivo YAML de configuração, lido e gravado pelo SnakeYAML, com valores padrão. */
public class YamlConfiguration extends ConfigurationSection {

    private final Map<Object, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** Arquivo ausente ou ilegível dá uma configuração vazia. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Every failure is swallowed silently here, while Bukkit stays quiet only for a
            // missing file and logs other read or parse errors at SEVERE.
            config.loadFromString(Files.readString(file.toPath()));
        } catch (IOException | InvalidConfigurationException ignored) {
        }
        return config;
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("o topo do YAML não é um mapa");
        }
        values.clear();
        if (loaded != null) values.putAll((Map<?, ?>) loaded);
    }

    @Override
    protected Object get(String path) {
        return values.containsKey(path) ? values.get(path) : defaults.get(path);
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public boolean isSet(String path) {
        return values.containsKey(path);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void save(File file) throws IOException {
        Map<Object, Object> saved = new LinkedHashMap<>(values);
        if (options.copyDefaults()) defaults.forEach(saved::putIfAbsent);
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) text.append("# ").append(line).append('\n');
        }
        text.append(new Yaml(dumper).dump(saved));
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
