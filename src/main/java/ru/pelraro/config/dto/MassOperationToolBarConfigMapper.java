/*
 * Builds a mass-operation toolbar configuration from any MassOperationSource, converting the
 * default operation and each listed operation name through Configuration.MassOperation.from while
 * keeping list order.
 */
package ru.pelraro.config.dto;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Configuration;

public class MassOperationToolBarConfigMapper {
    public Configuration.MassOperationToolBarConfiguration mapToolBarConfiguration(MassOperationSource input) {
        List<Configuration.MassOperation> operations = new ArrayList<>();

        for (String item : input.getOperations()) {
            operations.add(Configuration.MassOperation.from(item));
        }

        return new Configuration.MassOperationToolBarConfiguration(Configuration.MassOperation.from(input.getDefaultOperation()), operations);
    }

    /**
     * Implemented by the source classes that each read one operation group from a particular
     * settings section.
     */
    public interface MassOperationSource {

        List<String> getOperations();

        String getDefaultOperation();
    }
}
