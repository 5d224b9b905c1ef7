package org.bukkit.configuration;

/** Stand-in do erro de um texto YAML que não pôde ser lido. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
