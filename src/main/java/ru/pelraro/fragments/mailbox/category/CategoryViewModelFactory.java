/*
 * Builds the category view model for one mail header. A transaction category on the header comes
 * first; failing that, a meta-thread category derived from the folder id is used if the context
 * offers it; otherwise a no-category model is returned.
 */
package ru.pelraro.fragments.mailbox.category;

import android.content.Context;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MetaThreadCategory;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public class CategoryViewModelFactory {

    public static CategoryViewModel create(HeaderInfo headerInfo, Context context) {
        // The header's mail category is dereferenced here, so it must be non-null.
        MailItemTransactionCategory.TransactionInfo transactionInfo = headerInfo.getMailCategory().getTransactionInfo();
        // When transaction info is present the folder is never consulted.
        if (transactionInfo != null) {
            return CategoryViewModel.from(headerInfo.getMailCategory(), transactionInfo, context);
        } else {
            MetaThreadCategory metaThreadCategory = MetaThreadCategory.from(headerInfo.getFolderId());
            // A folder that maps to a meta-thread category the context does not list falls through
            // to the no-category model, the same as a folder that maps to none.
            if (metaThreadCategory != null && MetaThreadCategory.getAvailableCategories(context).contains(metaThreadCategory)) {
                return CategoryViewModel.from(metaThreadCategory, context);
            } else {
                return CategoryViewModel.noCategory(context);
            }
        }
    }
}
