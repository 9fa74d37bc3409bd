/*
 * Mail items event whose result is a MailItemsHolder of one concrete item type. Its descriptor
 * wraps the field descriptor given for that type. It keeps its own reference to the params and
 * returns it from getParams. An update reports the holder with its item count, and a clear reports
 * a new empty holder with a count of 0.
 */
package ru.pelraro.mailbox.content.event;

import java.io.Serializable;
import java.util.ArrayList;

import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.eventcache.descriptor.FieldDescriptor;
import ru.pelraro.mailbox.content.eventcache.descriptor.MailItemsHolderDescriptor;

public abstract class ConcreteMailItemsEvent<T extends MailItem<?>, ID extends Serializable> extends MailItemsEvent<T, ID, MailItemsHolder<T>> {

    private static final long serialVersionUID = 836509423375398601L;

    /**
     * The same params object that was passed to the base constructor; getParams returns it.
     */
    private final Params<ID> mParams;

    public ConcreteMailItemsEvent(MailItemsReceiverFragment fragment, Params<ID> params, FieldDescriptor<T> fieldDescriptor) {
        super(fragment, params, new MailItemsHolderDescriptor<T>(fieldDescriptor));
        mParams = params;
    }

    @Override
    protected Params<ID> getParams() {
        return mParams;
    }

    @Override
    protected void updateList(MailItemsEventReceiver<MailItemsHolder<T>> owner, MailItemsHolder<T> tMailItemsHolder) {
        // The count is the number of items in the holder, for example 5 for a holder of 5 items.
        owner.onUpdateHeadersLoaded(tMailItemsHolder, tMailItemsHolder.getItems().size());
    }

    @Override
    protected void clearList(MailItemsEventReceiver<MailItemsHolder<T>> owner) {
        // The empty holder wraps a new empty list, so the count of 0 matches its contents.
        owner.onUpdateHeadersLoaded(new MailItemsHolder<T>(new ArrayList<T>()), 0);
    }
}
