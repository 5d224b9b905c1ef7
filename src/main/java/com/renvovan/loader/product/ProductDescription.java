package com.renvovan.loader.product;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** O {@code plugin.yml} de um produto, lido do jar em memória. */
public final class ProductDescription {

    private final YamlConfiguration yaml;
    private final String name;
    private final String main;

    private ProductDescription(YamlConfiguration yaml, String name, String main) {
        this.yaml = yaml;
        this.name = name;
        this.main = main;
    }

    /** Falta de plugin.yml, YAML inválido ou falta de {@code name} ou {@code main} dão IOException. */
    public static ProductDescription read(ProductJar jar) throws IOException {
        byte[] bytes = jar.getEntry("plugin.yml");
        if (bytes == null) {
            throw new IOException("plugin.yml não encontrado em " + jar.getFileName());
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(new String(bytes, StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException e) {
            throw new IOException("plugin.yml inválido em " + jar.getFileName() + ": " + e.getMessage());
        }
        String name = yaml.getString("name");
        if (name == null || name.isBlank()) {
            throw new IOException("plugin.yml de " + jar.getFileName() + " sem 'name'");
        }
        String main = yaml.getString("main");
        if (main == null || main.isBlank()) {
            throw new IOException("plugin.yml de " + jar.getFileName() + " sem 'main'");
        }
        return new ProductDescription(yaml, name, main);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return yaml.getString("description");
    }

    /** {@code author} seguido de {@code authors}. */
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yaml.isString("author")) authors.add(yaml.getString("author"));
        authors.addAll(yaml.getStringList("authors"));
        return authors;
    }

    public List<String> getDepend() {
        return yaml.getStringList("depend");
    }

    /** {@code depend} e {@code softdepend}. */
    public List<String> getAllDependencies() {
        List<String> dependencies = new ArrayList<>(getDepend());
        dependencies.addAll(yaml.getStringList("softdepend"));
        return dependencies;
    }

    public List<String> getLoadBefore() {
        return yaml.getStringList("loadbefore");
    }

    public List<String> getLibraries() {
        return yaml.getStringList("libraries");
    }

    /** Seção {@code commands:}, ou {@code null} se o produto não declara comandos. */
    public ConfigurationSection getCommands() {
        return yaml.getConfigurationSection("commands");
    }

    /** Seção {@code permissions:}, ou {@code null} se o produto não declara permissões. */
    public ConfigurationSection getPermissions() {
        return yaml.getConfigurationSection("permissions");
    }
}
