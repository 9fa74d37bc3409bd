/*
 * Mail items event whose result is a plain list of MailListItem, with a list descriptor given to
 * the base class. An update reports the list and its size to the receiver. A clear reports a new
 * empty list with a count of 0.
 */
package ru.pelraro.mailbox.content.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.eventcache.descriptor.MailItemsListDescriptor;

public abstract class CommonMailItemsEvent<ID extends Serializable> extends MailItemsEvent<MailListItem<?>, ID, List<MailListItem<?>>> {

    private static final long serialVersionUID = 836509423375398601L;

    public CommonMailItemsEvent(MailItemsReceiverFragment fragment, Params<ID> params) {
        super(fragment, params, new MailItemsListDescriptor());
    }

    @Override
    protected void updateList(MailItemsEventReceiver<List<MailListItem<?>>> owner, List<MailListItem<?>> mailListItems) {
        // The count is the list size, so a list of 3 items is reported with 3.
        owner.onUpdateHeadersLoaded(mailListItems, mailListItems.size());
    }

    @Override
    protected void clearList(MailItemsEventReceiver<List<MailListItem<?>>> owner) {
        // Clearing sends a new empty list, not the last one delivered.
        owner.onUpdateHeadersLoaded(new ArrayList<MailListItem<?>>(), 0);
    }
}
