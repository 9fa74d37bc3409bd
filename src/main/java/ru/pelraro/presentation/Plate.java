/*
 * Describes a plate, a panel that carries its own show rules, text and image resources, button
 * labels, left, right and close actions, tracking data and optional custom info. A presenter adds
 * default rules through addShowRules and decides whether to show the plate by checking
 * getShowRules. The plate's events are recorded through EventsAcceptor.
 */
package ru.pelraro.presentation;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.adapter.PlatePendingAction;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.content.plates.ShowRule;

/**
 * This class represents a plate which could be shown on client
 */
public interface Plate extends EventsAcceptor {

    @NonNull
    String getId();

    @NonNull
    List<ShowRule> getShowRules();

    /**
     * The presenter uses this to add default counter, daily and tutorial rules to the list
     * returned by getShowRules.
     */
    void addShowRules(Collection<? extends ShowRule> rules);

    @NonNull
    PlateType getType();

    @NonNull
    PlateViewModelMapper getViewModelMapper();

    @NonNull
    String getPlateText(Context context);

    @StringRes
    int getPlateTextId();

    @DrawableRes
    int getPlateImgResId();

    @StringRes
    int getConfirmBtnTextId();

    @NonNull
    String getConfirmBtnText(Context context);

    @NonNull
    String getPostponeBtnText(Context context);

    @Nullable
    String getSocialShareType();

    boolean shouldAppendGetParams();

    @NonNull
    List<String> getDomains();

    PlatePendingAction getLeftAction();

    /**
     * When this returns true, the presenter redraws the plate instead of running getLeftAction and
     * closing.
     */
    boolean moveToLeftChild();

    /**
     * The presenter runs this action and records ACTION when moveToRightChild returns false.
     */
    PlatePendingAction getRightAction();

    boolean moveToRightChild();

    /**
     * The presenter uses this for the skip path and then records ABANDONED.
     */
    PlatePendingAction getCloseAction();

    /**
     * The presenter calls this when a plate is picked and after every action that closes it.
     */
    void clearState();

    @NonNull
    String getLabel();

    @Nullable
    String getImageUrl();

    @Nullable
    String getTrackingUrl();

    @Nullable
    CustomPlateInfo getCustomPlateInfo();

    @NonNull
    List<AdsStatistic> getStatistics();

    /**
     * Interface for action handling
     */
    interface PlateActionHandler {
        void onPlateAction(Plate plate, PlatePendingAction action);
    }
}
