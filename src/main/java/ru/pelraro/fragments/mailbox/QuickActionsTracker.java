package ru.pelraro.fragments.mailbox;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.MailListItem;

/**
 * Remembers the list items whose quick actions were already shown, so a showing is counted once
 * per item. A new list of items forgets the items that left it.
 */
public class QuickActionsTracker {

    private final Set<Object> mShownIds = new HashSet<>();

    public void setItems(List<? extends MailListItem<?>> items) {
        Set<Object> ids = new HashSet<>();
        for (MailListItem<?> item : items) {
            ids.add(item.getId());
        }
        mShownIds.retainAll(ids);
    }

    /**
     * @return true when the item had not been marked shown before
     */
    public boolean markShown(QuickActionsAdapter.QuickActionItem item) {
        if (!(item instanceof MailItemHolder) || ((MailItemHolder<?, ?>) item).getItem() == null) {
            return false;
        }
        return mShownIds.add(((MailItemHolder<?, ?>) item).getItem().getId());
    }
}
