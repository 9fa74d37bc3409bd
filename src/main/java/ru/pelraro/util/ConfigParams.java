package ru.pelraro.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of the current configuration (behavior name, segment), replaced as a whole on
 * each configuration update.
 */
public class ConfigParams {

    private static final ConfigParams INSTANCE = new ConfigParams();

    private final Map<String, String> mParams = new LinkedHashMap<>();

    public static ConfigParams getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        mParams.clear();
    }

    public synchronized void put(String key, String value) {
        mParams.put(key, value);
    }
}
