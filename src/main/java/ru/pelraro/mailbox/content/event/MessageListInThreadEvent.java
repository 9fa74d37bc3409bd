/*
 * Loads the messages of the thread whose String id is the container id into a
 * MailItemsReceiverFragment. The MessageDescriptor configures the item cache. createUseCase passes
 * the container id and the meta-thread flag to the data manager's loadMessagesInThread.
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

@LogConfig(logLevel = Level.D, logTag = "MessageListInThreadEvent")
public class MessageListInThreadEvent extends ConcreteMailItemsEvent<MailMessage, String> {
    private static final long serialVersionUID = 4219115199803132665L;

    public MessageListInThreadEvent(MailItemsReceiverFragment owner, Params<String> params) {
        super(owner, params, new MessageDescriptor());
    }

    @Override
    protected LoadItemsUseCase<String, MailItemsHolder<MailMessage>> createUseCase(AccessCallBackHolder accessCallBackHolder, DataManager dataManager) {
        // The String container id goes to loadMessagesInThread unchanged, together with the
        // meta-thread flag from the same Params.
        return dataManager.loadMessagesInThread(accessCallBackHolder, getParams().getContainerId(), getParams().isMetaThreadAllowed());
    }
}
