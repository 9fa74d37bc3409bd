/*
 * Contract for starting the mailbox screen's events. Each method returns an event of one fixed
 * type for the given owner and arguments. The mail list methods take a MailItemsReceiverFragment.
 * The generic methods require a fragment type that also implements the event's Receiver.
 */
package ru.pelraro.mailbox.content.event;

import ru.pelraro.ctrl.dialogs.AbstractAccessDialogFragment;
import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.fragments.mailbox.MailboxScreenView;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public interface EventFactory {

    /**
     * The container id and meta-thread flag become the event's params.
     */
    MessageListEvent launchMessageListEvent(MailItemsReceiverFragment fragment, Long containerId, boolean metaThreadAllowed);

    /**
     * Takes the thread id as a String, not a container id.
     */
    MessageListInThreadEvent launchMessageListInThreadEvent(MailItemsReceiverFragment fragment, String threadId);

    ThreadRepresentationListEvent launchRepresentationListEvent(MailItemsReceiverFragment fragment, Long containerId);

    CommonMailListEvent launchCommonListEvent(MailItemsReceiverFragment fragment, Long containerId, boolean metaThreadAllowed);

    /**
     * The search object and meta-thread flag become the event's search params.
     */
    SearchMessagesEvent launchSearchMessagesEvent(MailItemsReceiverFragment fragment, MailboxSearch headingOnly, boolean metaThreadAllowed);

    <T extends AbstractAccessFragment & CalculateCounterEvent.Receiver> CalculateCounterEvent<T> launchCalculateCounterEvent(T fragment);

    <T extends AbstractAccessDialogFragment & LoadRealFoldersEvent.Receiver> LoadRealFoldersEvent<T> launchLoadFoldersEvent(T fragment);

    <T extends AbstractAccessFragment & LoadHeaderInfoEvent.Receiver> LoadHeaderInfoEvent<T> launchLoadHeaderInfoEvent(T fragment, HeaderInfo headerInfo);

    <T extends AbstractAccessFragment & LoadRepresentationEvent.Receiver> LoadRepresentationEvent<T> launchLoadRepresentationEvent(T fragment, long absolutePosition, String folderId);

    /**
     * These two take a MailboxScreenView, and their events are obtained through its data source
     * provider instead of a fragment.
     */
    LoadAccountsEvent launchLoadAccountEvent(MailboxScreenView mailboxView);

    /**
     * The view overload returns a LoadFoldersEvent, while the generic overload of the same name
     * returns a LoadRealFoldersEvent for a dialog fragment.
     */
    LoadFoldersEvent launchLoadFoldersEvent(MailboxScreenView mailboxView);
}
