/*
 * Adds ad lookups to a strategy position converter whose entries mix mail rows and ads. It finds
 * the list index of an ad from the ad's relative position, and it collects the relative positions
 * of the ads inside a range of indices. It also works out how far ahead to prefetch from the ad
 * settings; until setSettings is called, the prefetch index stays 0.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailsListPositionsConverter", logLevel = Level.D)
class MailsListPositionsConverter extends StrategyPositionConverter {

    private static final Log LOG = Log.getLog(MailsListPositionsConverter.class);

    private AdvertisingSettings settings;

    public MailsListPositionsConverter(StrategyPositionConverter.AdapterIdProvider<? extends ItemSelectionListener, String> itemsIdProvider, BaseSortStrategy strategy) {
        super(itemsIdProvider, strategy);
    }

    void setSettings(AdvertisingSettings settings) {
        this.settings = settings;
    }

    /**
     * Scans every entry and keeps the last match, so when relative positions repeat, the highest
     * index wins. It returns -1 when nothing matches.
     */
    private int findLastAdPosition(int relativePosition) {
        int ret = -1;
        for (int i = 0; i < getCount(); ++i) {
            AdapterPositionInfo positionInfo = getItemAt(i);
            // adapter type 1 marks an advertising entry
            if (positionInfo.getAdapterType() == 1) {
                if (positionInfo.getRelativePosition() == relativePosition) {
                    ret = i;
                }
            }
        }
        return ret;
    }

    public int getPrefetchIndex(int fromIndex) {
        int prefetchIndex = 0;
        // Without settings, or with an empty list, the result is 0. For example, with a count of
        // 20 and a distance of 5, index 3 gives 8, and index 17 gives 22, which is clamped to 19.
        // A distance of 0 always gives the last index, 19.
        if (hasSettings() && getCount() != 0) {
            prefetchIndex = fromIndex + getSettings().getPrefetchDistance();
            return getSettings().getPrefetchDistance() == 0 || prefetchIndex >= getCount() ? getCount() - 1 : prefetchIndex;
        }
        return prefetchIndex;
    }

    public List<Integer> getAdPositions(int startPosition, int endPosition) {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = startPosition; i <= endPosition; ++i) {
            // Both ends of the range are included; NO_POSITION and indices past the end are
            // skipped, so a range ending beyond the list is tolerated.
            if (i == RecyclerView.NO_POSITION || i >= getCount()) {
                continue;
            }
            AdapterPositionInfo positionInfo = getItemAt(i);
            if (positionInfo.getAdapterType() == 1) {
                result.add(positionInfo.getRelativePosition());
            }
        }
        return result;
    }

    private AdvertisingSettings getSettings() {
        return settings;
    }

    private boolean hasSettings() {
        return getSettings() != null;
    }

    public int getAdPositionFor(int nextPosition) {
        // Gives the list index of the ad, or -1 when there is none.
        return findLastAdPosition(nextPosition);
    }
}
