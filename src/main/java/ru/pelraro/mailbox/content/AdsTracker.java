package ru.pelraro.mailbox.content;

/**
 * Builds up ad statistics events (shows, clicks, closes, errors) for the tracked ad models and
 * sends them with {@link #requestSync()}.
 */
public interface AdsTracker<T extends AdsTracker<?>> extends ActionBuilder<T> {

    T trackAdsModels(TrackModel... adsModels);

    T trackAdsModelsIds(Long... adsModelsIds);

    T trackBannersContent(long contentId);

    T open();

    T openDeepLink();

    T showOnScroll();

    T close();

    T externalProviderError();

    T injectError(int errorCode);

    T withCompleteListener(DataManager.Callback<DataManager.OnCompleteListener> completeListener);

    T requestSync();
}
