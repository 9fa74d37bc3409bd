/*
 * Loads the thread representations of a container identified by a Long id into a
 * MailItemsReceiverFragment. The RepresentationDescriptor configures the item cache for
 * representation items instead of messages. createUseCase asks the data manager for a
 * loadRepresentationsInFolder use case, built from the container id and the meta-thread flag.
 */
package ru.pelraro.mailbox.content.event;

import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.eventcache.descriptor.RepresentationDescriptor;
import ru.pelraro.mailbox.content.usecase.LoadItemsUseCase;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ThreadRepresentationListEvent")
public class ThreadRepresentationListEvent extends ConcreteMailItemsEvent<MailThreadRepresentation, Long> {
    private static final long serialVersionUID = 2517634917456238375L;

    public ThreadRepresentationListEvent(MailItemsReceiverFragment owner, Params<Long> params) {
        super(owner, params, new RepresentationDescriptor());
    }

    @Override
    protected LoadItemsUseCase<Long, MailItemsHolder<MailThreadRepresentation>> createUseCase(AccessCallBackHolder accessCallBackHolder, DataManager dataManager) {
        // The container id and meta-thread flag both come from the Params given at construction.
        return dataManager.loadRepresentationsInFolder(accessCallBackHolder, getParams().getContainerId(), getParams().isMetaThreadAllowed());
    }
}
