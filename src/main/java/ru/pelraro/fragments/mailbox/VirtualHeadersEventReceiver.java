package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;

/**
 * Receiver of a virtual folder (search results): besides the usual list updates it shows the list
 * as refreshing whenever the search event gets access, until the event reports the end of loading.
 */
public class VirtualHeadersEventReceiver<T extends MailListItem<?>, V> extends MailItemsEventListener<T, V> implements Refreshable {

    private final BaseMessagesController<T, V, ?> mController;

    public VirtualHeadersEventReceiver(BaseMessagesController<T, V, ?> controller) {
        super(controller);
        mController = controller;
    }

    @Override
    public void startRefresh() {
        mController.startRefresh();
    }
}
