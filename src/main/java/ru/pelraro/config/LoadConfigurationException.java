package ru.pelraro.config;

/**
 * The configuration could not be loaded: the request failed or answered a non-OK status.
 */
public class LoadConfigurationException extends Exception {

    public LoadConfigurationException() {
        super("Configuration loading failed");
    }
}
