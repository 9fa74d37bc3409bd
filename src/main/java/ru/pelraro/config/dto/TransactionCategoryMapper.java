/*
 * Converts category names to an array of MailItemTransactionCategory through
 * MailItemTransactionCategory.from, one slot per input in the same order; an empty list gives an
 * empty array.
 */
package ru.pelraro.config.dto;

import java.util.List;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;

public class TransactionCategoryMapper {

    public MailItemTransactionCategory[] mapCategories(List<String> categories) {
        MailItemTransactionCategory[] values = new MailItemTransactionCategory[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            values[i] = MailItemTransactionCategory.from(categories.get(i));
        }
        return values;
    }
}
