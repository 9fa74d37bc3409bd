/*
 * Turns plate names into PayFromLetterPlate values, keeping their order.
 */
package ru.pelraro.config.dto;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.PayFromLetterPlate;

public class PayFromLetterPlatesMapper {
    /**
     * Unknown plate names are skipped.
     */
    public List<PayFromLetterPlate> mapPayFromLetterPlates(List<String> names) {
        List<PayFromLetterPlate> result = new ArrayList<>();
        for (String name : names) {
            // from gives null for a name it does not know, and the null check skips it.
            PayFromLetterPlate plate = PayFromLetterPlate.from(name);
            if (plate != null) {
                result.add(plate);
            }
        }
        return result;
    }
}
