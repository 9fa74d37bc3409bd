package ru.pelraro.config.dto;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class NewApiConfigMapper {
    /**
     * Names of the requests that go to the new API, without repeats.
     */
    public Collection<String> mapNewApiConfig(List<String> requests) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(requests));
    }
}
