/*
 * Marks the money attachment with a given id as TO_CANCEL. It replaces that item in the adapter's
 * live list with a copy rebuilt through its Builder, then refreshes the whole list.
 */
package ru.pelraro.fragments.adapter;

import java.util.List;

import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailAttacheMoney;

public class AttachCancelHelper {

    public void cancelAttach(AttachAdapter adapter, String moneyAttachId) {
        if (moneyAttachId == null) {
            throw new IllegalArgumentException("argument moneyAttachId must be not null");
        }
        List items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            AttachItem item = (AttachItem) items.get(i);
            // The exact class match skips subclasses of MailAttacheMoney, and the loop stops at
            // the first item whose id matches.
            if (MailAttacheMoney.class.equals(item.getClass())) {
                MailAttacheMoney attachMoney = (MailAttacheMoney) item;
                if (moneyAttachId.equals(attachMoney.getId())) {
                    items.set(i, new MailAttacheMoney.Builder(attachMoney).setState(AttachMoney.State.TO_CANCEL).build());
                    break;
                }
            }
        }
        // Runs even when nothing matched, so the list redraws either way.
        adapter.notifyDataSetChanged();
    }

    /**
     * Told which row's money transfer the user wants to cancel.
     */
    public interface OnCancelListener {
        void onCancel(int position);
    }

}
