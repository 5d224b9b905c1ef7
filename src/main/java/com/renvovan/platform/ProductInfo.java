/*
 * Carries the name, version, description, website and author list that a product receives at init.
 * Each field is final, set only in the constructor and only read afterwards.
 */
package com.renvovan.platform;

import java.util.List;

/** Dados de um produto que o Loader entrega a ele no init. */
public final class ProductInfo {

    private final String name;
    private final String version;
    private final String description;
    private final String website;
    private final List<String> authors;

    public ProductInfo(String name, String version, String description, String website, List<String> authors) {
        this.name = name;
        this.version = version;
        this.description = description;
        this.website = website;
        // The list is kept as given, not copied, so changes made by the caller show through
        // getAuthors.
        this.authors = authors;
    }

    public String getName() {
        return name;
    }

    /** Versão liberada pela licença. */
    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getWebsite() {
        return website;
    }

    public List<String> getAuthors() {
        return authors;
    }
}
