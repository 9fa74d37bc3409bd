/*
 * Gives plates a common identity, formed from an upper-cased id plus a type id, and a set of show
 * rules. The rules combine the stored list with rules that the plate type's shown checker computes
 * again on every call. Events passed to accept go to each rule in that combined list. Statistics
 * are kept in one list, and setStatistics replaces its whole contents. Most display details, such
 * as the view-model mapper, come from the type that is rebuilt from the stored type id.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mailbox.content.plates.ShowRule;
import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.presentation.Plate;
import ru.pelraro.presentation.PlateViewModelMapper;
import ru.pelraro.utils.CollectionHelpers;

public abstract class BasePlate implements Plate {

    /**
     * Holds only the rules added through addShowRules; getOriginRules returns this list without
     * the computed rules.
     */
    protected final List<ShowRule> mShowRules = new ArrayList<>();

    protected String mTypeId;
    protected String mId;

    protected List<AdsStatistic> mStatistics = new ArrayList<>();

    @Override
    @NonNull
    public List<ShowRule> getShowRules() {
        // The stored rules are combined with rules the type's checker computes now for this plate,
        // so the computed part follows the plate's current state and is never stored.
        return CollectionHelpers.combine(mShowRules, getType().getShownChecker().check(this));
    }

    @Override
    public void addShowRules(Collection<? extends ShowRule> showRules) {
        mShowRules.addAll(showRules);
    }

    @VisibleForTesting
    public List<ShowRule> getOriginRules() {
        return mShowRules;
    }

    @Override
    public PlateType getType() {
        // The type is rebuilt from the stored string on each call, so setTypeId must have run
        // first.
        return PlateType.create(mTypeId);
    }

    public void setTypeId(PlateType type) {
        mTypeId = type.toString();
    }

    protected String getTypeId() {
        return mTypeId;
    }

    public void setId(String id) {
        // Upper-casing with a fixed locale makes "abc" and "ABC" the same id "ABC" whatever the
        // device's default locale is.
        mId = id.toUpperCase(Locale.ENGLISH);
    }

    @Override
    public String getId() {
        return mId;
    }

    @NonNull
    @Override
    public List<String> getDomains() {
        return Collections.emptyList();
    }

    @Override
    public List<AdsStatistic> getStatistics() {
        return mStatistics;
    }

    public void setStatistics(List<AdsStatistic> statistics) {
        // Copies the elements into the existing list instead of keeping the caller's list, so
        // later changes to the argument do not affect this plate.
        mStatistics.clear();
        mStatistics.addAll(statistics);
    }

    @Override
    @NonNull
    public PlateViewModelMapper getViewModelMapper() {
        return getType().getViewModelMapper();
    }

    @Nullable
    @Override
    public String getSocialShareType() {
        return null;
    }

    @Override
    public final void accept(EventsAcceptor.Event event) {
        // Iterates the combined list, so both stored and computed rules receive the event.
        for (ShowRule showRule : getShowRules()) {
            showRule.accept(event);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so two different subclasses are never equal even when they share
        // an id and type.
        if (o == null || getClass() != o.getClass()) return false;

        BasePlate basePlate = (BasePlate) o;

        // Both the id and the type id must be set, because equals and hashCode call methods on
        // them.
        if (!mId.equals(basePlate.mId)) return false;
        return mTypeId.equals(basePlate.mTypeId);
    }

    @Override
    public int hashCode() {
        int result = mId.hashCode();
        result = 31 * result + mTypeId.hashCode();
        return result;
    }

    @Override
    public int getConfirmBtnTextId() {
        return 0;
    }

    @Override
    public int getPlateTextId() {
        return 0;
    }
}
