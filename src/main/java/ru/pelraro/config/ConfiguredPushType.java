/*
 * Immutable value pairing a push type name with its action names; two instances are equal when
 * both the name and the actions match.
 */
package ru.pelraro.config;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * A push message type of the configuration with the actions its notification offers.
 */
public class ConfiguredPushType {

    private final String mName;
    private final List<String> mActions;

    public ConfiguredPushType(@NonNull String name, @NonNull List<String> actions) {
        mName = name;
        // The wrapper is a read-only view, so changes the caller makes to the passed list still
        // show through it.
        mActions = Collections.unmodifiableList(actions);
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public List<String> getActions() {
        return mActions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfiguredPushType that = (ConfiguredPushType) o;
        // List equality, so the same actions in a different order make the types unequal.
        return mName.equals(that.mName) && mActions.equals(that.mActions);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since it uses the same two fields.
        return 31 * mName.hashCode() + mActions.hashCode();
    }
}
