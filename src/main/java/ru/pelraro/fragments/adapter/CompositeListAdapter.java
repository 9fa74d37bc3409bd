/*
 * Merges several child adapters into one list by laying their sections out one after another. Each
 * section may be preceded by a header row whose view comes from the subclass's getHeaderView.
 * getCount, getItem, getItemViewType and getView all walk the sections the same way. Empty
 * sections are skipped entirely, header included, and the position is reduced by each section's
 * size until it falls inside one. An observer registered here is also registered on every child,
 * including sections added later, so child changes reach the list.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeListAdapter extends BaseAdapter {

    // view type 0 is reserved for section headers, child adapters' view types are shifted after it
    private static int headerViewType = 0;
    private Context context;
    /**
     * With headers on, all sections are taken to share the first section's view types; otherwise
     * each section gets its own range of types.
     */
    private boolean showHeaders;

    public CompositeListAdapter(Context context, boolean showHeaders) {
        this.context = context;
        this.showHeaders = showHeaders;
    }

    public Context getContext() {
        return context;
    }

    public CompositeListAdapter(Context context) {
        this(context, false);
    }

    /**
     * Remembered so that addSection can register it on sections added afterwards.
     */
    private DataSetObserver observer;

    protected List<Section> sections = new ArrayList<>();

    public void addSection(Section section) {
        sections.add(section);
        if (observer != null) {
            section.adapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public int getViewTypeCount() {
        // One slot for the header type plus the child types. For example, two sections with 2 and
        // 3 types give 6, or 3 when showHeaders is on.
        int result = 1;
        if (showHeaders) {
            if (sections.size() > 0) result += sections.get(0).adapter.getViewTypeCount();
        } else {
            for (Section section : sections) {
                result += section.adapter.getViewTypeCount();
            }
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // Child types start at 1. With showHeaders off and sections of 2 and 3 types, the first
        // section maps to 1..2 and the second to 3..5. With showHeaders on the shift stays at 1,
        // so every section reuses the same range. A position past the end returns -1.
        int currentShift = headerViewType + 1;
        for (Section section : sections) {
            int count = section.adapter.getCount();
            // Traced example: a section with a header and 3 items takes positions 0..3. Position 0
            // is the header, and position 2 maps to child position 1.
            if (count != 0) {
                if (position == 0 && section.hasHeader) {
                    return headerViewType;
                }
                if (section.hasHeader) {
                    count += 1;
                }
                if (position < count) {
                    int newPosition = section.hasHeader ? position - 1 : position;
                    return currentShift + section.adapter.getItemViewType(newPosition);
                }
                position -= count;
            }
            if (!showHeaders) {
                currentShift += section.adapter.getViewTypeCount();
            }
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected; child rows are enabled.
        return getItemViewType(position) != headerViewType;
    }

    @Override
    public int getCount() {
        // An empty section adds nothing, not even its header; for example, sections of 3 items
        // with a header, 0 with a header and 2 without give 4 + 0 + 2 = 6.
        int result = 0;
        for (Section section : sections) {
            int count = section.adapter.getCount();

            if (count == 0) {
                continue;
            }
            result += section.hasHeader ? count + 1 : count;
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        for (Section section : sections) {
            int count = section.adapter.getCount();
            if (count == 0) {
                continue;
            }
            if (position == 0 && section.hasHeader) {
                // A header position returns the Section object itself, so callers must check the
                // item's type.
                return section;
            }
            if (section.hasHeader) {
                count += 1;
            }
            if (position < count) {
                int newPosition = section.hasHeader ? position - 1 : position;
                return section.adapter.getItem(newPosition);
            }
            position -= count;
        }
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Only one observer is kept; a second registration replaces it for later addSection calls.
        this.observer = observer;
        for (Section section : sections) {
            section.adapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        this.observer = null;

        for (Section section : sections) {
            section.adapter.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Counts sections, empty ones included, so getHeaderView receives the section's index in
        // the sections list.
        int i = 0;
        for (Section section : sections) {
            int count = section.adapter.getCount();
            if (count != 0) {
                if (position == 0 && section.hasHeader) {
                    return getHeaderView(section.title, i, convertView, parent);
                }
                if (section.hasHeader) {
                    count += 1;
                }
                if (position < count) {
                    int newPosition = section.hasHeader ? position - 1 : position;
                    return section.adapter.getView(newPosition, convertView, parent);
                }
                position -= count;
            }
            i++;
        }
        return null;
    }

    /**
     * Receives the header title, its section index and a recycled view that may be null.
     */
    protected abstract View getHeaderView(String title, int index, View view, ViewGroup parent);

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever rows move.
        return position;
    }

    /**
     * Pairs a child adapter with its header title and with whether a header row is shown.
     */
    public static class Section {

        private final String title;
        protected final Adapter adapter;
        private final boolean hasHeader;

        public Section(String title, Adapter adapter, boolean hasHeader) {
            this.title = title;
            this.adapter = adapter;
            this.hasHeader = hasHeader;
        }

        public Section(String title, Adapter adapter) {
            this(title, adapter, true);
        }

        public Section(Adapter adapter) {
            // This form has an empty title and shows no header.
            this("", adapter, false);
        }

        public Section(Adapter adapter, boolean hasHeader) {
            this("", adapter, hasHeader);
        }
    }
}
