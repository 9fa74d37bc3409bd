/*
 * Runs a message search as a mail list event, using a MailboxSearch as the container id.
 * SearchParams adds a flag for including local results, and createUseCase passes that flag to
 * searchMessages with the search and the meta-thread flag. On access the receiver is told to start
 * refreshing, so search results are requested as soon as the event is usable.
 */
package ru.pelraro.mailbox.content.event;

import android.support.annotation.NonNull;

import java.util.Objects;

import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.fragments.mailbox.Refreshable;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.eventcache.descriptor.MessageDescriptor;
import ru.pelraro.mailbox.content.usecase.LoadItemsUseCase;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SearchMessagesEvent")
public class SearchMessagesEvent extends ConcreteMailItemsEvent<MailMessage, MailboxSearch> {
    private static final long serialVersionUID = 9079883165758072512L;

    public SearchMessagesEvent(MailItemsReceiverFragment owner, SearchParams params) {
        super(owner, params, new MessageDescriptor());
    }

    @Override
    protected LoadItemsUseCase<MailboxSearch, MailItemsHolder<MailMessage>> createUseCase(AccessCallBackHolder accessCallBackHolder, DataManager dataManager) {
        // The only constructor takes SearchParams, so this cast holds for every instance.
        return dataManager.searchMessages(accessCallBackHolder, getParams().getContainerId(), getParams().isMetaThreadAllowed(), ((SearchParams) getParams()).isWithLocalResult());
    }

    @Override
    protected void onAccess(@NonNull MailItemsReceiverFragment owner) {
        super.onAccess(owner);
        // The receiver must implement Refreshable or this cast throws; when there is no owner,
        // getReceiver returns null and no refresh starts.
        Refreshable receiver = (Refreshable) getReceiver();
        if (receiver != null) {
            receiver.startRefresh();
        }
    }

    public static class SearchParams extends Params<MailboxSearch> {
        private static final long serialVersionUID = -520245430133840381L;

        /**
         * Passed to searchMessages to say whether local results are included.
         */
        private final boolean mWithLocalResult;

        public SearchParams(MailboxSearch containerId, boolean isMetaThreadAllowed, boolean withLocalResult) {
            super(containerId, isMetaThreadAllowed);

            mWithLocalResult = withLocalResult;
        }

        public boolean isWithLocalResult() {
            return mWithLocalResult;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SearchParams)) return false;
            // Two SearchParams are equal only when the search, the meta-thread flag and the
            // local-result flag all match.
            if (!super.equals(o)) return false;

            SearchParams that = (SearchParams) o;

            return mWithLocalResult == that.mWithLocalResult;
        }

        @Override
        public int hashCode() {
            // Mixes the local-result flag into the base hash, so equal SearchParams always hash
            // alike.
            return Objects.hash(super.hashCode(), mWithLocalResult);
        }
    }
}
