/*
 * Turns a list of appwall sections into one flat list of rows. Each section gives a header row,
 * one row per visible banner and, when it has highlighted banners, a footer row. A section with no
 * banner rows and no footer gives no rows at all. getCount, getItem and getItemViewType each walk
 * the sections, adding up their row counts as an offset until the position falls inside one
 * section. getView uses the row type to pick a subclass view builder, and reports each banner id
 * as shown once, until clearShownBanners resets that record.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.appwall.MyTargetAdsManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

// TODO: use viewholders
@LogConfig(logLevel = Level.V, logTag = "AbstractAdmanSectionsAdapter")
public abstract class AbstractSectionsAdapter extends BaseAdapter {

    private final static Log log = Log.getLog(AbstractSectionsAdapter.class);
    private final Context context;
    private List<AppwallSection> sections;
    /**
     * Ids of banners already reported as shown. contains is a linear scan, and the list only grows
     * until clearShownBanners empties it.
     */
    private List<String> shownBannerIds = new ArrayList<String>();

    public AbstractSectionsAdapter(List<AppwallSection> sections, Context context) {
        this.sections = sections;
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Replaces the sections and refreshes the list, so row positions are worked out again from the
     * new data.
     */
    public void setSections(List<AppwallSection> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count of every section added up. The sections list must not be null here or in
        // the walks below.
        int result = 0;
        for (AppwallSection section : sections) {
            result += getSectionItemCount(section);
        }
        return result;
    }

    /**
     * Counts visible banners, then a footer, then a header when anything else exists. For example,
     * 3 visible banners plus a footer gives 3 + 1 + 1 = 5, and 0 visible banners with no footer
     * gives 0.
     */
    private int getSectionItemCount(AppwallSection section) {
        int result = 0;
        for (NativeAppwallBanner banner : section.getBanners()) {
            if (isBannerVisible(banner)) {
                result++;
            }
        }
        if (section.hasHighlightedBanners() && hasExtraItems(section)) {
            result++;
        }
        // The header is added only when the section has some other row, so empty sections vanish.
        if (result > 0) {
            result++;
        }
        return result;
    }

    /**
     * Hook for subclasses to hide banners; by default every banner counts.
     */
    protected boolean isBannerVisible(NativeAppwallBanner banner) {
        return true;
    }

    @Override
    public Object getItem(int position) {
        // For example, with sections of 5 and 3 rows, position 6 misses the first (6 ≥ 5), so the
        // offset becomes 5. Index 1 in the second section is then its first banner. A position
        // past the end returns null.
        int offset = 0;
        for (AppwallSection section : sections) {
            int index = position - offset;
            if (index < getSectionItemCount(section)) {
                if (index == 0) {
                    // we are in header position -> return section
                    return section;
                }
                if (isFooterPosition(section, index)) {
                    return section;
                }
                // Banner indexes start after the header row.
                index--; // decrement for header position
                return getBannerAt(section, index);
            } else {
                offset += getSectionItemCount(section);
            }
        }

        return null;
    }

    /**
     * The index counts visible banners only, so hidden ones are skipped when it is mapped to the
     * raw banner list.
     */
    private ClickableItem getBannerAt(AppwallSection section, int index) {
        int realIndex = 0;
        for (int i = 0; i < section.getBanners().size(); i++) {
            if (isBannerVisible(section.getBanners().get(i))) {
                if (realIndex == index) {
                    return new ClickableItem(section.getBanners().get(i), section.getSectionId());
                }
                realIndex++;
            }
        }

        // Reached when the index is at least the number of visible banners.
        throw new IllegalArgumentException("index = " + index + ", section = " + section);
    }

    private boolean isFooterPosition(AppwallSection section, int index) {
        // The footer is the last row of a section, and only exists under the same condition that
        // added it in getSectionItemCount.
        return index == getSectionItemCount(section) - 1 && hasExtraItems(section) && section.hasHighlightedBanners();
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (AppwallSection section : sections) {
            int index = position - offset;
            if (index < getSectionItemCount(section)) {
                if (index == 0) {
                    // we are in header position -> return section
                    return 0;
                }
                if (isFooterPosition(section, index)) {
                    return 2;
                }
                return 1;
            } else {
                offset += getSectionItemCount(section);
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                return getHeaderView(position, (AppwallSection) getItem(position), convertView, parent);
            case 1:
                ClickableItem clickableItem = (ClickableItem) getItem(position);
                NativeAppwallBanner banner = clickableItem.banner;
                // The id check reports a banner once even if its row is bound many times while
                // scrolling.
                if (!shownBannerIds.contains(banner.getId())) {
                    shownBannerIds.add(banner.getId());
                    onBannerShown(clickableItem);
                }
                return getBannerView(position, banner, convertView, parent);
            case 2:
                return getFooterView(position, (AppwallSection) getItem(position), convertView, parent);
        }
        return null;
    }

    protected void onBannerShown(ClickableItem item) {
        // By default the shown event goes to the ads manager with the banner's section id.
        MyTargetAdsManager.getInstance(getContext()).handleSlotBannerShow(item.getSectionId(), item.getBanner());
    }

    public void clearShownBanners() {
        shownBannerIds.clear();
    }

    protected boolean hasExtraItems(AppwallSection section) {
        // By default a footer depends on the section's highlighted banner list not being empty.
        return !section.getHighlightedBanners().isEmpty();
    }

    protected abstract View getBannerView(int position, NativeAppwallBanner banner, View convertView, ViewGroup parent);

    protected abstract View getHeaderView(int position, AppwallSection section, View convertView, ViewGroup parent);

    protected abstract View getFooterView(int position, AppwallSection section, View convertView, ViewGroup parent);

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever sections or banner visibility change.
        return position;
    }
}
