package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.Filter;

/**
 * In-memory copy of the stored mail filters, filled by row id from the DAO cache; reads return the
 * filters of the account last set with {@link #setAccountName}.
 */
public class FiltersCache implements DoubledObjectCache.Mirror<Filter, Integer> {

    private final Map<Integer, Filter> mFilters = new HashMap<>();
    private String mAccountName;

    @Override
    public synchronized void put(Integer rowId, Filter filter) {
        mFilters.put(rowId, filter);
    }

    @Override
    public synchronized void remove(Integer rowId) {
        mFilters.remove(rowId);
    }

    @Override
    public synchronized void clear() {
        mFilters.clear();
    }

    public synchronized void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    /**
     * The account's filters in their natural order; none before an account is set.
     */
    public synchronized List<Filter> getAll() {
        List<Filter> result = new ArrayList<>();
        for (Filter filter : mFilters.values()) {
            if (mAccountName != null && mAccountName.equals(filter.getAccountName())) {
                result.add(filter);
            }
        }
        Collections.sort(result);
        return result;
    }
}
