package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.adapter.AttachItem;

/**
 * A money transfer as the attachment list shows it; the id is the server's transaction id.
 */
public interface AttachMoneyViewModel extends AttachItem {

    String getId();

    enum TransactionState {
        ACQUIRED, PENDING, CANCELED, OUTDATED
    }

    enum CardType {
        MIR, VISA, MAESTRO, MASTERCARD, OTHER
    }

    enum Currency {
        RUB, OTHER
    }
}
