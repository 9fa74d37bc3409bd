package ru.pelraro.fragments.adapter;

import ru.pelraro.fragments.mailbox.BannerClickListenerProvider;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.TrackAction;

/**
 * What the banner strategy tells the adapters of a combined list.
 */
public interface AdapterCallbacks {

    interface SelectionCallbacks {
        /**
         * @param settingsChange whether selection (edit) mode is now on
         * @param left           whether the change is animated
         */
        void onSelectionModeChanged(boolean settingsChange, boolean left);
    }

    interface ClearCallback {
        void onClear();
    }

    interface BannersContentCallback {
        void onBannersContent(BannersContent content);
    }

    interface ClickListenerProviderCallback {
        void onClickListenerProvider(BannerClickListenerProvider provider);
    }

    interface PairCallbackReceiver {
        void onPairCallback(PairCallback<BannersAdapter.BannerHolder, TrackAction> callback);
    }

    interface MailItemsCallback {
        void onMailItemsAppeared();
    }
}
