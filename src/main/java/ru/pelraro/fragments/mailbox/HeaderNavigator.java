/*
 * Finds the header to open after a given one in the mail list held by a controller's adapter. It
 * locates the current message id with a binary search and then steps forward through the list.
 */
package ru.pelraro.fragments.mailbox;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessageId;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.header.HeaderInfo;

class HeaderNavigator {

    private BaseMessagesController<?, ?, ?> controller;

    HeaderNavigator(BaseMessagesController<?, ?, ?> controller) {
        this.controller = controller;
    }

    /**
     * Items must be sorted by message id in descending order, as the reversed comparator assumes.
     * Example with ids [9, 7, 5]: from 7 the search hits index 1 and returns 5 unless 5 is being
     * edited. From 6 the insertion point is 2, which also gives 5. From 4 the insertion point is
     * 3, past the end, which gives null.
     */
    HeaderInfo findNextHeader(HeaderInfo fromHeader, EditorFactory editorFactory) {
        List<MailItem> items = controller.getMailsAdapter().getItemsOfType(MailItem.class);
        int index = Collections.binarySearch(items, fromHeader, new Comparator<MailMessageId>() {
            @Override
            public int compare(MailMessageId lhs, MailMessageId rhs) {
                return rhs.getMailMessageId().compareTo(lhs.getMailMessageId());
            }
        });
        if (index >= 0) {
            boolean isLast = index >= items.size() - 1;
            if (isLast) {
                return null;
            }
            // first following header that is not being edited
            for (int i = index + 1; i < items.size(); i++) {
                HeaderInfo headerInfo = getHeaderInfo(controller, items.get(i));
                if (!editorFactory.isHeaderEdited(headerInfo)) {
                    return headerInfo;
                }
            }
        } else {
            // ~index turns the negative search result into the insertion point, the first item
            // that sorts after the header.
            index = ~index;
            boolean lastHeaderNotFound = index > items.size() - 1;
            if (!lastHeaderNotFound) {
                return getHeaderInfo(controller, items.get(index));
            }
        }
        return null;
    }

    /**
     * The raw cast lets a controller typed with wildcards accept a MailItem<?> argument.
     */
    private <T extends MailListItem<?>> HeaderInfo getHeaderInfo(BaseMessagesController<T, ?, ?> controller, MailItem<?> mailItem) {
        return ((BaseMessagesController) controller).getHeaderInfoFromItem(mailItem);
    }
}
