/*
 * Base for observers that register for a set of type strings, with empty invalidation, cleanup and
 * change callbacks for subclasses to override.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.HashSet;
import java.util.Set;

public abstract class ResourceObserver {

    private final Set<String> mTypes = new HashSet<>();

    /**
     * Types are stored in a set, so duplicates passed here collapse into one entry.
     */
    public ResourceObserver(String... types) {
        for (String t : types) {
            mTypes.add(t);
        }
    }

    /**
     * Returns the live set, so changes made by a caller alter this observer's types.
     */
    public Set<String> getObserverTypes() {
        return mTypes;
    }

    public void onInvalidated() {

    }

    public void onCleanedUp() {
    }

    public void onChanged() {
    }
}
