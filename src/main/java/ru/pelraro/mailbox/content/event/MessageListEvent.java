/*
 * Loads a list of messages whose container is identified by a Long id into a
 * MailItemsReceiverFragment. The MessageDescriptor configures the base class's item cache.
 * createUseCase asks the data manager for a message loader using the container id and meta-thread
 * flag from the params.
 */
package ru.pelraro.mailbox.content.event;

import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.eventcache.descriptor.MessageDescriptor;
import ru.pelraro.mailbox.content.usecase.LoadItemsUseCase;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MessageListEvent")
public class MessageListEvent extends ConcreteMailItemsEvent<MailMessage, Long> {
    private static final long serialVersionUID = 7847502030699951262L;

    public MessageListEvent(MailItemsReceiverFragment owner, Params<Long> params) {
        super(owner, params, new MessageDescriptor());
    }

    @Override
    protected LoadItemsUseCase<Long, MailItemsHolder<MailMessage>> createUseCase(AccessCallBackHolder accessCallBackHolder, DataManager dataManager) {
        // Both values come from the Params given at construction, so every use case this event
        // creates targets the same container.
        return dataManager.loadMessages(accessCallBackHolder, getParams().getContainerId(), getParams().isMetaThreadAllowed());
    }
}
