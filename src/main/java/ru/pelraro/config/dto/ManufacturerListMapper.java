/*
 * Wraps each manufacturer name in a Configuration.ManufacturerItem.
 */
package ru.pelraro.config.dto;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Configuration;

public class ManufacturerListMapper {
    public List<Configuration.ManufacturerItem> mapManufacturers(List<String> names) {
        // Order is kept; an empty list gives an empty result.
        List<Configuration.ManufacturerItem> result = new ArrayList<>();
        for (String name : names) {
            result.add(new Configuration.ManufacturerItem(name));
        }
        return result;
    }
}
