/*
 * Base for item fragments whose loaded response is a MailItemsHolder; showItems unwraps its items
 * into the adapter returned by provide().
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailItemsHolder;

public abstract class MailItemsFragment<T extends MailItem<?>, ID extends Serializable> extends BaseMailItemsFragment<T, ID, MailItemsHolder<T>> {

    @Override
    protected void showItems(MailItemsHolder<T> response) {
        provide().setItems(response.getItems());
    }
}
