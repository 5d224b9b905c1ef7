/*
 * Describes one plugin entry from the validate reply as final fields. Its values feed the download
 * URL (id and version), log text (toString) and the local cache file name.
 */
package com.renvovan.loader.license;

/**
 * Plugin liberado pela licença, já com a versão resolvida pelo site.
 */
public final class LicensedPlugin {

    private final int pluginId;
    private final String name;
    private final int versionId;
    private final String version;
    private final long fileSize;
    private final String versionMode;

    public LicensedPlugin(int pluginId, String name, int versionId, String version,
                          long fileSize, String versionMode) {
        this.pluginId = pluginId;
        this.name = name;
        this.versionId = versionId;
        this.version = version;
        this.fileSize = fileSize;
        this.versionMode = versionMode;
    }

    public int getPluginId() {
        return pluginId;
    }

    public String getName() {
        return name;
    }

    public int getVersionId() {
        return versionId;
    }

    public String getVersion() {
        return version;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getVersionMode() {
        return versionMode;
    }

    /** true quando version_mode é "keep". */
    public boolean keepsInstalled() {
        // Comparing from the literal side handles a null versionMode; every other value, including
        // the parser's default "auto", gives false.
        return "keep".equals(versionMode);
    }

    /** Nome do cache local: pluginId-versionId-nome.jar, com o nome limpo de caracteres especiais. */
    public String cacheFileName() {
        // Drops every character outside letters, digits, dot, underscore and hyphen. Plugin 7,
        // version id 3 and name "My Plugin!" give "7-3-MyPlugin.jar".
        return pluginId + "-" + versionId + "-" + name.replaceAll("[^A-Za-z0-9._-]", "") + ".jar";
    }

    @Override
    public String toString() {
        // Used when logging download failures, e.g. "Name vx".
        return name + " v" + version;
    }
}
