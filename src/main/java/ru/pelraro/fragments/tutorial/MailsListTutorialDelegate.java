/*
 * Drives the mail list's hints: a swipe hint placed on the second visible row, and an edit-mode
 * hint shown either as a slide over the top row's avatar through the host's
 * SlideTutorialController or as a pulsing circle added to the top row. The fragment calls
 * attachHost, then restoreState (which builds the TutorialPresenter from the host's state
 * checker), registerAdapterObserver and setMailsList, and later checkTutorials. saveState and
 * release need restoreState to have run first. The presenter and the adapter observer call back
 * into the TutorialView methods, and the shared fields pulsarView and quickActionsTutorial record
 * which hints are currently attached.
 */
package ru.pelraro.fragments.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.MailList;
import ru.pelraro.fragments.mailbox.EmptyViewDecoration;
import ru.pelraro.fragments.mailbox.MailsFragment;
import ru.pelraro.fragments.mailbox.ViewFactory;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.tutorial.TutorialPresenter.TutorialView;
import ru.pelraro.fragments.tutorial.pulsarView.PulsarCircleView;
import ru.pelraro.fragments.tutorial.pulsarView.PulsarAnimationType;
import ru.pelraro.fragments.tutorial.state.TutorialStateChecker;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.fragments.view.quickactions.QuickActionsTutorialView;
import ru.pelraro.ui.SlideTutorialController;
import ru.pelraro.ui.TutorialAwareActivity;
import ru.pelraro.ui.TutorialComponentsProvider;
import ru.pelraro.utils.Locator;

/**
 * The observer receives this object as host, state checker and view, and the presenter receives it
 * twice next to the UI host's state checker.
 */
public class MailsListTutorialDelegate implements TutorialStateChecker, TutorialView, TutorialHost, EmptyViewDecoration.AnimationListener {

    private final MailsFragment fragment;
    /**
     * Set by attachHost and cleared by detachHost; the slide methods do nothing while it is null.
     */
    @Nullable
    private SlideTutorialController avatarController;

    /**
     * The swipe hint view, non-null from its creation in showDesign until removal, whether or not
     * it has a parent; isTutorialRestored reports exactly this.
     */
    @Nullable
    private QuickActionsTutorialView quickActionsTutorial;
    /**
     * The pulsing circle in the top row; non-null means the list hint exists, including during its
     * fade-out.
     */
    @Nullable
    private PulsarCircleView pulsarView;
    @Nullable
    private EmptyViewDecoration mailsList;
    /**
     * Captured by attachHost and handed to the presenter in createTutorialController, so
     * attachHost must run before restoreState.
     */
    @Nullable
    private TutorialStateChecker tutorialHost;

    /**
     * The observer reaches this delegate only through weak references, so registering it does not
     * keep the delegate alive.
     */
    private WeakAdapterObserver adapterObserver;

    private final TutorialManager tutorialManager;
    private TutorialPresenter tutorialController;
    @Nullable
    private ScrollListener scrollListener;
    /**
     * Reported by isShowing; cleared whenever the slide or list hint is built and set by showSlide
     * and showList, and hideAll rebuilds the list hint while it is set.
     */
    private boolean editTutorialShown;
    /**
     * With threshold 1 the swipe hint is removed once the first visible adapter position is 2 or
     * more, for example after scrolling so that row 2 is at the top.
     */
    private final ScrollCallback scrollCallback = new ScrollCallback() {
        @Override
        public void onScrollThresholdReached() {
            hideSwipeTutorialIfShown();
        }

        @Override
        public int getScrollThreshold() {
            return 1;
        }
    };
    /**
     * Cleared by pauseScrollTutorial; while false, checkTutorials neither shows nor ends a hint.
     */
    private boolean scrollEnabled = true;
    /**
     * Read from the saved bundle; saveState always writes true, so any recreation from a bundle
     * suppresses the swipe view event.
     */
    private boolean wasOrientationChanged = false;
    /**
     * Set when a row in tutorial mode is bound, so the hide and action swipe events are logged
     * only after a Show event.
     */
    private boolean swipeTutorialActive = false;
    /**
     * Kept across recreation in the bundle; makes the edit-mode view event one-shot and gates
     * showSlide and showList.
     */
    private boolean wasEditModeTutorialShown = false;

    public MailsListTutorialDelegate(MailsFragment fragment) {
        this.fragment = fragment;
        Context context = this.fragment.getContext();
        // The manager comes from the Locator, so its in-memory editModeTriggered flag is read and
        // written through that shared instance.
        tutorialManager = TutorialManager.getInstance(context);
    }

    public void attachHost(TutorialComponentsProvider uiHost) {
        tutorialHost = uiHost.getTutorialStateChecker();
        avatarController = uiHost.getSlideTutorialController();
    }

    public void restoreState(@Nullable Bundle saved) {
        // A new presenter is built on every call, with or without saved state.
        tutorialController = createTutorialController();
        if (saved != null) {
            wasOrientationChanged = saved.getBoolean("was_changed_screen_orientation");
            wasEditModeTutorialShown = saved.getBoolean("was_tutorial_edit_mode_shown");
        }
    }

    public void registerAdapterObserver(View view, Bundle saved) {
        // The view and saved arguments are not used; the RecyclerView must already have its
        // adapter.
        adapterObserver = new WeakAdapterObserver(this, this, this);
        getRecyclerView().getAdapter().registerAdapterDataObserver(adapterObserver);
    }

    public void saveState(Bundle outState) {
        // Despite the method name, this is the step that writes the presenter's state into
        // outState.
        tutorialController.restore(outState);
        // Always true, so a delegate restored from this bundle treats itself as recreated.
        outState.putBoolean("was_changed_screen_orientation", true);
        outState.putBoolean("was_tutorial_edit_mode_shown", wasEditModeTutorialShown);
    }

    public void pauseScrollTutorial() {
        scrollEnabled = false;
    }

    public void resumeScrollTutorial() {
        scrollEnabled = true;
    }

    public void release() {
        // Drops only this object's reference; the adapter's registration of the observer is left
        // as is.
        adapterObserver = null;
        tutorialController.reset();
    }

    public void detachHost() {
        tutorialHost = null;
        avatarController = null;
    }

    @Override
    public boolean isShowing() {
        return editTutorialShown;
    }

    @Override
    public void showEditMode(TutorialManager.EditModeTutorialType type) {
        // LIST adds the pulsar to the top row and SLIDE animates the avatar through the host
        // controller; either way the view event is logged at most once per saved state.
        switch (type) {
            case LIST:
                showListTutorial();
                break;
            case SLIDE:
                showSlideTutorial();
                break;
        }
        trackEditModeTutorialView(type);
    }

    @Override
    public void hideEditMode(TutorialManager.EditModeTutorialType type) {
        // LIST goes through hideAll, which rebuilds or reactivates the pulsar rather than removing
        // it; SLIDE hides the avatar animation.
        switch (type) {
            case LIST:
                hideAll();
                break;
            case SLIDE:
                hideSlideTutorial();
                break;
        }
    }

    /**
     * Needs a host controller and a fully visible, tagged top row with an avatar or checkbox;
     * without these coordinates nothing is shown and the activity is not notified.
     */
    public void showSlideTutorial() {
        if (avatarController != null) {
            AvatarParams params = getAvatarParams();
            editTutorialShown = false;
            if (params != null) {
                notifyActivityTutorialShown();
                avatarController.show(params);
            }
        }
    }

    public void hideSlideTutorial() {
        if (avatarController != null) {
            // Recomputes the avatar position, so the hide is skipped when the top row is no longer
            // fully visible at the top.
            AvatarParams params = getAvatarParams();
            if (params != null) {
                avatarController.hide(params);
            }
        }
    }

    @Override
    public void showSlide() {
        // Restores the slide only after an edit-mode hint was shown in this saved state, for
        // example after rotation.
        if (avatarController != null && wasEditModeTutorialShown) {
            editTutorialShown = true;
            avatarController.restore();
        }
    }

    public void setMailsList(@NonNull EmptyViewDecoration mailsList) {
        this.mailsList = mailsList;
        // The RecyclerView must be a MailList for the header cast below to succeed.
        RecyclerView recyclerView = getRecyclerView();
        ((MailList) recyclerView).addTutorialHeader(mailsList.getTutorialHeader(recyclerView));
    }

    public void showListTutorial() {
        // Only adapter position 0, fully visible, qualifies; findTopQuickActionView returns null
        // otherwise.
        QuickActionView quickActionView = findTopQuickActionView(0);
        if (quickActionView != null && quickActionView.getTag(R.id.tutorial_tag_key) != null) {
            // The activity is notified even when mailsList is null and no pulsar is added.
            notifyActivityTutorialShown();
            AvatarParams params = createAvatarParams(quickActionView);
            if (mailsList != null) {
                // The earlier pulsar is stopped and detached first, so at most one is attached at
                // a time.
                if (pulsarView != null) {
                    pulsarView.setPulseActive(false);
                    ((ViewGroup) pulsarView.getParent()).removeView(pulsarView);
                }
                pulsarView = new PulsarCircleView(fragment.getContext());
                quickActionView.setTutorialView(this);
                quickActionView.addView(pulsarView);
                PulsarAnimationType animation = tutorialManager.createEditModeAnimation();
                pulsarView.startAnimation(animation, params);
                quickActionView.invalidate();
                // mailsList then reports header animation frames to onAnimationUpdate and uses
                // this object as its tutorial step.
                mailsList.setAnimationListener(this);
                mailsList.setTutorialStep(this);
                editTutorialShown = false;
            }
        }
    }

    @Override
    public void hideAll() {
        if (editTutorialShown) {
            showListTutorial();
        } else {
            QuickActionView quickActionView = findTopQuickActionView(0);
            if (quickActionView != null && quickActionView.getTag(R.id.tutorial_tag_key) != null) {
                if (quickActionView.hasListTutorial()) {
                    setPulsarActive(true);
                } else {
                    showListTutorial();
                }
            }
        }
    }

    @Override
    public void showList() {
        // Returns only when editTutorialShown is set while no edit-mode hint was shown in this
        // state; with both flags false it proceeds.
        if (!(!editTutorialShown || wasEditModeTutorialShown)) {
            return;
        }
        editTutorialShown = true;
        if (mailsList != null) {
            mailsList.resetTutorial();
        }
        final QuickActionView listTutorialView = getListTutorialView();
        if (listTutorialView != null && pulsarView != null) {
            listTutorialView.setTutorialView((TutorialView) null);
            // pulsarView is nulled only after the 100 ms fade ends. Until then isStateAvailable
            // still reports true.
            pulsarView.animate().setDuration(100).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    listTutorialView.removeView(pulsarView);
                    pulsarView = null;
                }
            });
        }
    }

    @Override
    public void setVisible(final boolean animate) {
        if (mailsList != null) {
            mailsList.resetTutorial();
        }
        final QuickActionView listTutorialView = getListTutorialView();
        if (listTutorialView != null && pulsarView != null) {
            listTutorialView.setTutorialView((TutorialView) null);
            pulsarView.animate().setDuration(100).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    listTutorialView.removeView(pulsarView);
                    pulsarView = null;
                    tutorialManager.setEditModeTriggered(false);
                    if (animate) {
                        onEditModeTutorialClosed();
                    }
                }
            });
        }
    }

    /**
     * The header animation moves the rows, so the row holding the pulsar is redrawn on each frame.
     */
    @Override
    public void onAnimationUpdate() {
        QuickActionView listTutorialView = getListTutorialView();
        if (listTutorialView != null) {
            listTutorialView.invalidate();
        }
    }

    public void setPulsarActive(boolean active) {
        if (pulsarView != null) {
            pulsarView.setPulseActive(active);
        }
    }

    @Override
    public void showDesign(TutorialDesignType type) {
        QuickActionView quickActionView = findQuickActionView(1);
        if (quickActionView != null) {
            if (quickActionView.isInTutorialMode()) {
                tutorialManager.setQuickActionsTutorialEnabled(false);
                return;
            }
            hideSwipeTutorialIfShown();
            scrollListener = new ScrollListener(scrollCallback);
            getRecyclerView().addOnScrollListener(scrollListener);
            notifyActivityTutorialShown();
            if (!isTutorialRestored()) {
                quickActionsTutorial = createSwipeTutorialView();
                quickActionsTutorial.setDesignType(type);
                quickActionsTutorial.setCallback(this);
            }
            quickActionView.setTutorialView(this);
            quickActionView.prepareTutorial();
            quickActionView.addView(quickActionsTutorial);
            // Clearing the preference makes shouldShowQuickActionsTutorial false from then on, so
            // the hint is offered once per enabling.
            tutorialManager.setQuickActionsTutorialEnabled(false);
            // Skipped after recreation from a bundle, so one showing is logged once.
            if (!wasOrientationChanged) {
                trackSwipeView();
            }
        }
    }

    @Override
    public void showSlideList() {
        QuickActionView quickActionView = findQuickActionView(1);
        if (quickActionView != null && !quickActionView.isInTutorialMode()) {
            QuickActionView view = getSwipeTutorialView();
            if (view != null) {
                // Read before removeSwipeTutorial nulls the field.
                TutorialDesignType type = quickActionsTutorial.getDesignType();
                removeSwipeTutorial(view);
                showDesign(type);
            }
        }
    }

    @Override
    public void hideSlideList() {
        getRecyclerView().removeOnScrollListener(scrollListener);

        // Unlike removeSwipeTutorial, this fades the hint over 100 ms and nulls the field only
        // when the fade ends, so isTutorialRestored stays true until then.
        final QuickActionView view = getSwipeTutorialView();
        if (view != null) {
            view.setTutorialView((TutorialView) null);
            quickActionsTutorial.cancelAnimation();
            quickActionsTutorial.animate().setDuration(100).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.removeView(quickActionsTutorial);
                    quickActionsTutorial = null;
                }
            });
        }
    }

    private void hideSwipeTutorialIfShown() {
        QuickActionView swipeTutorialView = getSwipeTutorialView();
        if (swipeTutorialView != null) {
            removeSwipeTutorial(swipeTutorialView);
        }
    }

    /**
     * Removes the hint at once, in this order: stop scroll tracking, detach the callback, cancel
     * the hint's animation, clear the row, drop the view and leave tutorial mode. Both callers
     * reach it only while quickActionsTutorial has this parent.
     */
    private void removeSwipeTutorial(@NonNull QuickActionView parent) {
        getRecyclerView().removeOnScrollListener(scrollListener);
        parent.setTutorialView((TutorialView) null);
        quickActionsTutorial.cancelAnimation();
        parent.clearTutorial();
        parent.removeView(quickActionsTutorial);
        quickActionsTutorial = null;
        parent.setTutorialMode(false);
    }

    @Override
    public boolean isTutorialRestored() {
        return quickActionsTutorial != null;
    }

    @Override
    public boolean isStateAvailable() {
        return pulsarView != null;
    }

    public void checkTutorials() {
        // At least three adapter items are needed; with two, no hint is shown, and a triggered
        // edit mode is ended through onTutorialAction.
        int listItemCount = getListItemCount();
        boolean draggingEnabled = listItemCount > 2;
        boolean isEnabled = tutorialManager.isAvatarsEnabled();
        if (isEnabled && scrollEnabled && draggingEnabled) {
            tutorialController.show();
            if (isStateAvailable()) {
                hideAll();
                // The circle pulses only while the list is scrolled to the very top, offset 0.
                setPulsarActive(getRecyclerView().computeVerticalScrollOffset() == 0);
                return;
            }
            return;
        }
        // Reached only when a show condition failed; with scrolling paused but the other
        // conditions true, nothing happens here.
        if (tutorialManager.isEditModeTriggered() && (!draggingEnabled || !isEnabled)) {
            tutorialController.onTutorialAction();
        }
    }

    public void onViewHolderBound(QuickActionsAdapter.QuickActionItem quickActionItem) {
        // Each bind of a row in tutorial mode logs a Show event and arms the hide and action
        // events.
        if ((quickActionItem.itemView instanceof QuickActionView) && ((QuickActionView) quickActionItem.itemView).isInTutorialMode()) {
            swipeTutorialActive = true;
            trackSwipeShown();
        }
    }

    public void onSwipeTutorialDetached() {
        // Logs HideNoAction once per showing; the next tutorial-mode bind re-arms it.
        if (swipeTutorialActive) {
            swipeTutorialActive = false;
            trackSwipeHidden();
        }
    }

    public void onSwipeTutorialAction(String action) {
        if (swipeTutorialActive) {
            trackSwipeAction(action);
        }
    }

    /**
     * Logs at most once per saved state, choosing the event by the hint type shown first.
     */
    private void trackEditModeTutorialView(TutorialManager.EditModeTutorialType type) {
        if (!wasEditModeTutorialShown) {
            wasEditModeTutorialShown = true;
            switch (type) {
                case LIST:
                    trackMultiSelectView();
                    break;
                case SLIDE:
                    trackMultiSelectSlideView();
                    break;
            }
        }
    }

    public void onEditModeTutorialClosed() {
        trackMultiSelectAction("Close");
    }

    /**
     * Each track method builds an insertion-ordered parameter map and logs through
     * AnalyticsTracker only when the context is not AnalyticsAware; the swipe Action events share
     * one event name and differ by the Action value.
     */
    @Analytics
    private void trackMultiSelectAction(String action) {
        Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf(action));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MultiSelectTutorial_Action", eventParams);
        }
    }

    @Analytics
    private void trackMultiSelectView() {
        Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MultiSelectTutorial_View", eventParams);
        }
    }

    @Analytics
    private void trackMultiSelectSlideView() {
        Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MultiSelectTutorialSlide_View", eventParams);
        }
    }

    @Analytics
    private void trackSwipeAction(String action) {
        Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf(action));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("SwipeTutorial_Action", eventParams);
        }
    }

    @Analytics
    private void trackSwipeView() {
        Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("SwipeTutorial_View", eventParams);
        }
    }

    @Analytics
    private void trackSwipeShown() {
        Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("Show"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("SwipeTutorial_Action", eventParams);
        }
    }

    @Analytics
    private void trackSwipeHidden() {
        Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("HideNoAction"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("SwipeTutorial_Action", eventParams);
        }
    }

    private int getListItemCount() {
        // Counts adapter items, not visible rows.
        return fragment.getMailsAdapter().getItemCount();
    }

    @Keep
    private Context getContext() {
        return fragment.getContext();
    }

    @Nullable
    private QuickActionView getSwipeTutorialView() {
        // Returns the row holding the swipe hint, or null when the hint is absent or currently has
        // no parent.
        if (isTutorialRestored()) {
            return (QuickActionView) quickActionsTutorial.getParent();
        }
        return null;
    }

    @Nullable
    private QuickActionView getListTutorialView() {
        // Returns the row holding the pulsar, or null when there is none; during the fade this is
        // still the old row.
        if (isStateAvailable()) {
            return (QuickActionView) pulsarView.getParent();
        }
        return null;
    }

    private RecyclerView getRecyclerView() {
        return fragment.getRecyclerView();
    }

    private TutorialPresenter createTutorialController() {
        // Uses tutorialHost as captured by attachHost; before attachHost the presenter receives
        // null there.
        return Locator.from(fragment.getContext()).locate(ViewFactory.class).createTutorial(this, tutorialHost, this);
    }

    @NonNull
    private QuickActionsTutorialView createSwipeTutorialView() {
        return QuickActionsTutorialView.inflate(LayoutInflater.from(fragment.getContext()));
    }

    @Nullable
    public AvatarParams getAvatarParams() {
        // Returns null unless the top row is fully visible at position 0, tagged for the tutorial
        // and holds a checkbox or icon view.
        AvatarsSize size = BaseSettingsActivity.isBigAvatars(fragment.getContext()) ? AvatarsSize.LARGE : AvatarsSize.SMALL;
        QuickActionView firstQuickActionView = findTopQuickActionView(0);
        if (firstQuickActionView == null) {
            return null;
        }
        if (firstQuickActionView.getTag(R.id.tutorial_tag_key) != null) {
            Point avatarPosition = getAvatarPosition(firstQuickActionView);
            return avatarPosition != null ? new AvatarParams(avatarPosition, size) : null;
        }
        return null;
    }

    private AvatarParams createAvatarParams(QuickActionView quickActionView) {
        AvatarParams params;
        // Unlike getAvatarParams, this passes a null position through when the row has neither
        // view.
        AvatarsSize size = BaseSettingsActivity.isBigAvatars(fragment.getContext()) ? AvatarsSize.LARGE : AvatarsSize.SMALL;
        Point avatarPosition = getAvatarPosition(quickActionView);
        params = new AvatarParams(avatarPosition, size);
        return params;
    }

    @Nullable
    private QuickActionView findQuickActionView(int position) {
        // position is an offset from the first visible item and also sets the minimum child count;
        // for example, 1 needs two attached children and returns the row after the first visible
        // one.
        LinearLayoutManager layoutManager = fragment.getLayoutManager();
        if (layoutManager != null && layoutManager.getChildCount() > position) {
            View targetChild = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition() + position);
            if (targetChild instanceof QuickActionView) {
                return (QuickActionView) targetChild;
            }
            return null;
        }
        return null;
    }

    @Nullable
    public QuickActionView findTopQuickActionView(int position) {
        LinearLayoutManager layoutManager = fragment.getLayoutManager();
        if (layoutManager != null && layoutManager.getChildCount() > position) {
            final int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            final View firstView = layoutManager.findViewByPosition(0);
            if (firstCompletelyVisibleItemPosition != 0 || !(firstView instanceof QuickActionView)) {
                return null;
            }
            return (QuickActionView) firstView;
        }
        return null;
    }

    @Nullable
    private Point getAvatarPosition(QuickActionView quickActionView) {
        // The checkbox is preferred over the icon because ids are tried in order.
        View avatarView = findFirstViewById(quickActionView, R.id.checkbox, R.id.icon);
        if (avatarView != null) {
            // For example, an avatar at window (48, 320) inside a list at (0, 200) gives (48,
            // 120).
            int[] containerCoordinates = new int[2];
            int[] coordinates = new int[2];
            getRecyclerView().getLocationInWindow(containerCoordinates);
            avatarView.getLocationInWindow(coordinates);
            // Avatar position relative to the list
            return new Point(coordinates[0] - containerCoordinates[0], coordinates[1] - containerCoordinates[1]);
        }
        return null;
    }

    @Nullable
    private View findFirstViewById(@NonNull View parent, @IdRes int... idList) {
        View v = null;
        for (int id : idList) {
            v = parent.findViewById(id);
            if (v != null) {
                break;
            }
        }
        return v;
    }

    private void notifyActivityTutorialShown() {
        // The host activity must implement TutorialAwareActivity; with no activity, as in a
        // detached fragment, nothing is called.
        TutorialAwareActivity activity = (TutorialAwareActivity) fragment.getActivity();
        if (activity != null) {
            activity.onTutorialShown();
        }
    }

    /**
     * The adapter holds this observer strongly and it holds the delegate only weakly; each
     * callback does nothing once a reference is cleared.
     */
    private static class WeakAdapterObserver extends RecyclerView.AdapterDataObserver {
        private final WeakReference<TutorialHost> hostRef;
        private final WeakReference<TutorialStateChecker> checkerRef;
        private final WeakReference<TutorialView> viewRef;


        private WeakAdapterObserver(TutorialHost host, TutorialStateChecker checker, TutorialView view) {
            hostRef = new WeakReference<>(host);
            checkerRef = new WeakReference<>(checker);
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onChanged() {
            final TutorialHost fragment = hostRef.get();
            final TutorialStateChecker checker = checkerRef.get();
            final TutorialView tutorialView = viewRef.get();
            // On every data change the swipe hint is moved first, then the pulsar is refreshed.
            if (fragment != null && tutorialView != null && fragment.isTutorialRestored()) {
                tutorialView.showSlideList();
            }
            if (checker != null && tutorialView != null && checker.isStateAvailable()) {
                tutorialView.hideAll();
            }
        }
    }

    public static class ScrollListener extends RecyclerView.OnScrollListener {

        private final ScrollCallback callback;

        public ScrollListener(ScrollCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int position = layoutManager.findFirstVisibleItemPosition();
            if (position > callback.getScrollThreshold()) {
                callback.onScrollThresholdReached();
            }
        }
    }

    /**
     * Supplies the position threshold and the action for ScrollListener.
     */
    interface ScrollCallback {
        void onScrollThresholdReached();

        int getScrollThreshold();
    }
}
