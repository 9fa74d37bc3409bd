/*
 * Applies mail list loading events to a messages controller. Refresh results set the loading decor
 * and the retry row, and the refresh state starts or stops the refresh indicator and ends two
 * performance traces. Loaded headers, list state and counters are forwarded to the controller's
 * callback. When headers arrive in a list that was empty, it asks the adapter's data strategy to
 * load more. Every step reaches its views through the controller passed at construction.
 */
package ru.pelraro.fragments.mailbox;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.AdPositionStrategy;
import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.RefreshResult;
import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Log;

public class MailItemsEventListener<T extends MailListItem<?>, V> implements MailItemsEventReceiver<V> {

    private final static Log log = Log.getLog(MailItemsEventListener.class);

    private final BaseMessagesController<T, V, ?> controller;

    public MailItemsEventListener(BaseMessagesController<T, V, ?> controller) {
        this.controller = controller;
    }

    /**
     * Every handled result clears the IMAP activation flag except IMAP_ACTIVATION_IN_PROGRESS,
     * which sets it; only ERROR_CAN_RETRY shows the retry row. A value with no case changes
     * nothing.
     */
    @Override
    public void onUpdateLastRefreshResult(RefreshResult refreshResult) {
        switch (refreshResult) {
            case SUCCESS:
                controller.getMailsDecor().setImapActivationInProgress(false);
                controller.getMailsDecor().onLoadingFinished();
                controller.getEndlessAdapter().setRetryVisible(false);
                break;
            case ERROR_NO_NETWORK:
                controller.getMailsDecor().setImapActivationInProgress(false);
                controller.getMailsDecor().showNoConnection();
                controller.getEndlessAdapter().setRetryVisible(false);
                break;
            case ERROR_CAN_RETRY:
                controller.getMailsDecor().setImapActivationInProgress(false);
                controller.getMailsDecor().showConnectionError();
                controller.getEndlessAdapter().setRetryVisible(true);
                break;
            case ERROR_UNEXPECTED:
                controller.getMailsDecor().setImapActivationInProgress(false);
                controller.getMailsDecor().showConnectionError();
                controller.getEndlessAdapter().setRetryVisible(false);
                break;
            case IMAP_ACTIVATION_IN_PROGRESS:
                controller.getMailsDecor().setImapActivationInProgress(true);
                controller.getMailsDecor().onLoadingFinished();
                controller.getEndlessAdapter().setRetryVisible(false);
                break;
        }
    }

    @Override
    public void onUpdateRefreshState(boolean isRefreshing) {
        if (isRefreshing) {
            controller.startRefresh();
        } else {
            controller.stopRefresh();
            // Stopping a trace ends and drops every trace collected under its name, so both
            // operations are closed once refreshing ends. With Firebase Performance disabled,
            // these calls do nothing.
            PerformanceMonitor performanceMonitor =
                    PerformanceMonitor.getInstance(controller.getContext());
            performanceMonitor.getPullToRefreshTrace().stop();
            performanceMonitor.getRegisterAccountTrace().stop();
        }
    }

    @Override
    public void onRefreshFailed() {
        // The error snackbar is tied to the controller's snackbar holder as its listener.
        String message = controller.getContext().getString(R.string.checknew_completed_with_error);
        SnackbarFactory.from(controller.getContext()).builder()
                .error()
                .listener(controller.getSnackbarHolder())
                .message(message)
                .show();
    }

    @Override
    public void onUpdateHeadersLoaded(V response, int newCheckedItems) {
        // This count is read before the callback adds the new headers, so it reflects the list as
        // it was. Example: 0 items before and 3 new checked items triggers loadMoreIfEmpty, while
        // 0 new items does not.
        int startSize = controller.getMailsAdapter().getItemCount();
        controller.getCallback().onUpdateHeadersComplete(response);
        if (startSize == 0 && newCheckedItems > 0) {
            // the list was empty before the update: request more items
            loadMoreIfEmpty();
        }
    }

    @Override
    public void onUpdateMailListState(MailItemListState state) {
        controller.getCallback().onUpdateMailListState(state);
        controller.getMailsDecor().setHasMessagesOnServer(state.hasAnyMessagesOnServer());
    }

    private void loadMoreIfEmpty() {
        // Assumes the endless adapter wraps a CompositeAdapter whose data is an
        // AdPositionStrategy; other types throw ClassCastException, while null data is skipped.
        CompositeAdapter adapter = (CompositeAdapter) controller.getEndlessAdapter().getWrappedAdapter();
        AdPositionStrategy dataStrategy = (AdPositionStrategy) adapter.getData();
        if (dataStrategy != null) {
            dataStrategy.loadMore();
        }
    }

    @Override
    public void onUpdateCounter(long value) {
        controller.getCallback().onUpdateCounter(value);
    }

    @Override
    public void onUpdateKeepOnAppending(boolean keepOnAppending) {
        controller.getEndlessAdapter().setKeepOnAppending(keepOnAppending);
    }
}
