/*
 * Caches the latest HeaderInfo for LoadHeaderInfoUseCase listeners. The wrapper from
 * createCachedListener routes each update through one CacheField, notifyOfCachedData replays the
 * stored value, and clear discards it.
 */
package ru.pelraro.mailbox.content.eventcache;

import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.usecase.LoadHeaderInfoUseCase;
import ru.pelraro.util.log.Log;

public class LoadHeaderInfoCache implements EventDataCache<LoadHeaderInfoUseCase.Listener> {

    /**
     * Built with the two-argument constructor, so changes are detected through
     * BaseFieldDescriptor.
     */
    private final CacheField<HeaderInfo, LoadHeaderInfoUseCase.Listener> mHeaderInfo =
            new CacheField<HeaderInfo, LoadHeaderInfoUseCase.Listener>("header info",
                    new Updater<HeaderInfo, LoadHeaderInfoUseCase.Listener>() {
                        @Override
                        public void update(LoadHeaderInfoUseCase.Listener listener, HeaderInfo value) {
                            listener.onUpdateHeaderInfo(value);
                        }
                    });

    @Override
    public LoadHeaderInfoUseCase.Listener createCachedListener(final Log log,
                                                  final LoadHeaderInfoUseCase.Listener listener) {
        return new LoadHeaderInfoUseCase.Listener() {

            @Override
            public void onUpdateHeaderInfo(HeaderInfo headerInfo) {
                mHeaderInfo.update(log, listener, headerInfo);
            }
        };
    }

    /**
     * Sends nothing if no header info has arrived since construction or the last clear.
     */
    @Override
    public void notifyOfCachedData(Log log, LoadHeaderInfoUseCase.Listener listener) {
        mHeaderInfo.updateCached(log, listener);
    }

    @Override
    public void clear(Log log) {
        mHeaderInfo.clear(log);
    }
}
