/*
 * Implements each factory method by handing the owner's obtain call four things: the owner, the
 * event class, a params object and an EventCreator. The creator is the only code here that calls
 * an event constructor, and it builds the event from the owner and params that the obtain call
 * passes to it. Fragment-owned events go through the fragment itself. Dialog fragments use
 * obtainAccessEvent. Events owned by a MailboxScreenView go through that view's data source
 * provider.
 */
package ru.pelraro.mailbox.content.event;

import java.io.Serializable;

import ru.pelraro.ctrl.dialogs.AbstractAccessDialogFragment;
import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.fragments.mailbox.MailboxScreenView;
import ru.pelraro.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.EventCreator;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public class EventFactoryImpl implements EventFactory {

    @Override
    public MessageListEvent launchMessageListEvent(final MailItemsReceiverFragment fragment, final Long containerId, final boolean metaThreadAllowed) {
        // The fragment serves as both the target of the call and the owner argument. The params
        // pair the container id with the meta-thread flag.
        return fragment.obtainEvent(
                fragment,
                MessageListEvent.class,
                new MailItemsEvent.Params<>(containerId, metaThreadAllowed),
                new EventCreator<MailItemsReceiverFragment, MailItemsEvent.Params<Long>, MessageListEvent>() {
                    @Override
                    public MessageListEvent create(MailItemsReceiverFragment owner, MailItemsEvent.Params<Long> arg) {
                        // The creator uses the owner and params it is given, not the method's own
                        // arguments.
                        return new MessageListEvent(owner, arg);
                    }
                }
        );
    }

    @Override
    public MessageListInThreadEvent launchMessageListInThreadEvent(final MailItemsReceiverFragment fragment, final String threadId) {
        // Thread message lists always pass false as the meta-thread flag.
        return fragment.obtainEvent(
                fragment,
                MessageListInThreadEvent.class,
                new MailItemsEvent.Params<>(threadId, false),
                new EventCreator<MailItemsReceiverFragment, MailItemsEvent.Params<String>, MessageListInThreadEvent>() {
                    @Override
                    public MessageListInThreadEvent create(MailItemsReceiverFragment owner, MailItemsEvent.Params<String> arg) {
                        return new MessageListInThreadEvent(owner, arg);
                    }
                }
        );
    }

    @Override
    public ThreadRepresentationListEvent launchRepresentationListEvent(final MailItemsReceiverFragment fragment, final Long containerId) {
        // Representation lists always pass true as the meta-thread flag.
        return fragment.obtainEvent(
                fragment,
                ThreadRepresentationListEvent.class,
                new MailItemsEvent.Params<>(containerId, true),
                new EventCreator<MailItemsReceiverFragment, MailItemsEvent.Params<Long>, ThreadRepresentationListEvent>() {
                    @Override
                    public ThreadRepresentationListEvent create(MailItemsReceiverFragment owner, MailItemsEvent.Params<Long> arg) {
                        return new ThreadRepresentationListEvent(owner, arg);
                    }
                }
        );
    }

    @Override
    public CommonMailListEvent launchCommonListEvent(final MailItemsReceiverFragment fragment, final Long containerId, final boolean metaThreadAllowed) {
        return fragment.obtainEvent(
                fragment,
                CommonMailListEvent.class,
                new MailItemsEvent.Params<>(containerId, metaThreadAllowed),
                new EventCreator<MailItemsReceiverFragment, MailItemsEvent.Params<Long>, CommonMailListEvent>() {
                    @Override
                    public CommonMailListEvent create(MailItemsReceiverFragment owner, MailItemsEvent.Params<Long> arg) {
                        return new CommonMailListEvent(owner, arg);
                    }
                }
        );
    }

    @Override
    public SearchMessagesEvent launchSearchMessagesEvent(final MailItemsReceiverFragment fragment, final MailboxSearch headingOnly, final boolean metaThreadAllowed) {
        // The second SearchParams argument is always false here, and the caller's meta-thread flag
        // is passed through.
        return fragment.obtainEvent(fragment,
                SearchMessagesEvent.class,
                new SearchMessagesEvent.SearchParams(headingOnly, false, metaThreadAllowed),
                new EventCreator<MailItemsReceiverFragment, SearchMessagesEvent.SearchParams, SearchMessagesEvent>() {
                    @Override
                    public SearchMessagesEvent create(MailItemsReceiverFragment owner, SearchMessagesEvent.SearchParams arg) {
                        return new SearchMessagesEvent(owner, arg);
                    }
                });
    }

    @Override
    public <T extends AbstractAccessFragment & CalculateCounterEvent.Receiver> CalculateCounterEvent<T> launchCalculateCounterEvent(final T fragment) {
        // The counter event takes no params, so null is passed and the creator ignores its
        // argument.
        return fragment.obtainEvent(
                fragment,
                CalculateCounterEvent.class,
                null,
                new EventCreator<T, Serializable, CalculateCounterEvent<T>>() {
                    @Override
                    public CalculateCounterEvent<T> create(T owner, Serializable arg) {
                        // The counter event is built from its owner alone.
                        return new CalculateCounterEvent<>(owner);
                    }
                }
        );
    }

    @Override
    public <T extends AbstractAccessDialogFragment & LoadRealFoldersEvent.Receiver> LoadRealFoldersEvent<T> launchLoadFoldersEvent(final T fragment) {
        // Dialog fragments obtain their event through obtainAccessEvent rather than obtainEvent.
        return fragment.obtainAccessEvent(
                fragment,
                LoadRealFoldersEvent.class,
                null,
                new EventCreator<T, Serializable, LoadRealFoldersEvent<T>>() {
                    @Override
                    public LoadRealFoldersEvent<T> create(T owner, Serializable arg) {
                        // Like the counter event, this one is built from its owner alone and takes
                        // null params.
                        return new LoadRealFoldersEvent<>(owner);
                    }
                }
        );
    }

    @Override
    public <T extends AbstractAccessFragment & LoadHeaderInfoEvent.Receiver> LoadHeaderInfoEvent<T> launchLoadHeaderInfoEvent(final T fragment, HeaderInfo headerInfo) {
        // The HeaderInfo itself serves as the params and reaches the constructor as arg.
        return fragment.obtainEvent(
                fragment,
                LoadHeaderInfoEvent.class,
                headerInfo,
                new EventCreator<T, HeaderInfo, LoadHeaderInfoEvent<T>>() {
                    @Override
                    public LoadHeaderInfoEvent<T> create(T owner, HeaderInfo arg) {
                        return new LoadHeaderInfoEvent<>(owner, arg);
                    }
                }
        );
    }

    @Override
    public <T extends AbstractAccessFragment & LoadRepresentationEvent.Receiver> LoadRepresentationEvent<T> launchLoadRepresentationEvent(final T fragment, final long absolutePosition, final String folderId) {
        // The absolute position and folder id are wrapped in the event's own Params type.
        return fragment.obtainEvent(
                fragment,
                LoadRepresentationEvent.class,
                new LoadRepresentationEvent.Params(absolutePosition, folderId),
                new EventCreator<T, LoadRepresentationEvent.Params, LoadRepresentationEvent<T>>() {
                    @Override
                    public LoadRepresentationEvent<T> create(T owner, LoadRepresentationEvent.Params arg) {
                        return new LoadRepresentationEvent<>(owner, arg);
                    }
                }
        );
    }

    /**
     * The view serves as the owner, and the call goes through its data source provider with null
     * params.
     */
    @Override
    public LoadAccountsEvent launchLoadAccountEvent(MailboxScreenView mailboxView) {
        // The cast assumes the MailboxScreenView provider is a NavDrawerDataSourceProvider. Any other
        // provider throws ClassCastException.
        return mailboxView.getDataSourceProvider().obtainEvent(
                mailboxView,
                LoadAccountsEvent.class,
                null,
                new EventCreator<MailboxScreenView, Serializable, LoadAccountsEvent>() {
                    @Override
                    public LoadAccountsEvent create(MailboxScreenView owner, Serializable arg) {
                        // The event supplies its own new LoadAccountCache inside its constructor.
                        return new LoadAccountsEvent(owner);
                    }
                }
        );
    }

    @Override
    public LoadFoldersEvent launchLoadFoldersEvent(MailboxScreenView mailboxView) {
        // Follows the same path as launchLoadAccountEvent, through the view's provider with null
        // params.
        return mailboxView.getDataSourceProvider().obtainEvent(
                mailboxView,
                LoadFoldersEvent.class,
                null,
                new EventCreator<MailboxScreenView, Serializable, LoadFoldersEvent>() {
                    @Override
                    public LoadFoldersEvent create(MailboxScreenView owner, Serializable arg) {
                        // The event supplies its own new LoadFolderCache inside its constructor.
                        return new LoadFoldersEvent(owner);
                    }
                }
        );
    }
}
