/*
 * Decides when the swipe and edit-mode hints may appear, combining the remote Configuration with
 * counters and flags kept in the default SharedPreferences. Every construction counts as a launch,
 * incrementing both launch counters. Showing the edit-mode hint resets the launch counter and
 * advances a stored status from NEVER_SHOWN to SHOWN_ONCE to SHOWN_TWICE, after which it is not
 * offered again. User interaction resets the no-interaction counter, while editModeTriggered lives
 * only in memory.
 */
package ru.pelraro.fragments.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.my.mail.R;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.fragments.tutorial.pulsarView.PulsarAnimationType;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.util.AppCounters;
import ru.pelraro.utils.Locator;

public class TutorialManager {

    private final Context context;
    /**
     * Set when the edit-mode hint is shown and cleared through setEditModeTriggered; never
     * persisted.
     */
    private boolean editModeTriggered;

    public TutorialManager(Context context) {
        this.context = context;
        // Constructing this class twice in one run counts two launches.
        initLaunchCounters();
    }

    public static TutorialManager getInstance(Context application) {
        return Locator.from(application).locate(TutorialManager.class);
    }

    public boolean shouldShowEditModeTutorial() {
        Configuration.EditModeTutorial editModeTutorial = getConfiguration().getEditModeTutorial();
        if (!editModeTutorial.isEnabled()) {
            return false;
        }
        EditModeTutorialStatus status = getEditModeStatus();
        boolean allow = false;
        // SHOWN_TWICE leaves allow false, so the hint is offered at most twice.
        switch (status) {
            case NEVER_SHOWN: {
                int appLaunches = getAppLaunches();
                int launchesWithoutInteractions = getLaunchesWithoutInteraction();
                // Both counters must exceed their thresholds; with thresholds 3 and 2, four
                // launches without interaction give 4 > 3 and 4 > 2, so it shows, while three
                // launches do not.
                allow = appLaunches > editModeTutorial.getLaunchesBeforeFirstShowing() && launchesWithoutInteractions > editModeTutorial.getLaunchesWithoutUserInteractionBeforeFirstShowing();
                break;
            }
            case SHOWN_ONCE: {
                int appLaunches = getAppLaunches();
                int launchesWithoutInteractions = getLaunchesWithoutInteraction();
                allow = appLaunches > editModeTutorial.getLaunchesBeforeSecondShowing() && launchesWithoutInteractions > editModeTutorial.getLaunchesWithoutUserInteractionBeforeSecondShowing();
                break;
            }
        }
        return allow;
    }

    void onEditModeTutorialShown() {
        editModeTriggered = true;
        // Only the app-launch counter restarts, so the second showing waits for new launches past
        // its own threshold while the no-interaction count keeps growing.
        resetAppLaunches();
        EditModeTutorialStatus status = getEditModeStatus();
        switch (status) {
            case NEVER_SHOWN: {
                setEditModeStatus(EditModeTutorialStatus.SHOWN_ONCE);
                break;
            }
            case SHOWN_ONCE: {
                setEditModeStatus(EditModeTutorialStatus.SHOWN_TWICE);
                break;
            }
        }
    }

    boolean shouldShowQuickActionsTutorial() {
        Configuration.QuickActionsTutorial quickActionsTutorial = getConfiguration().getQuickActionsTutorial();
        if (!quickActionsTutorial.isEnabled()) {
            return false;
        }
        // Uses the AppCounters launch counter, separate from common_app_launches; a start counter
        // of 5 allows the hint from the fifth launch on.
        boolean swipeOnboardingTutorial = AppCounters.getLaunchCounter(context) >= quickActionsTutorial.getStartCounter();
        if (!swipeOnboardingTutorial) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true until setQuickActionsTutorialEnabled(false) is called once the hint is
        // shown.
        return preferences.getBoolean("tutorial_quick_actions_key", true);
    }

    void setQuickActionsTutorialEnabled(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tutorial_quick_actions_key", value).apply();
    }

    boolean isAvatarsEnabled() {
        final Resources resources = context.getResources();
        boolean defaultValue = resources.getBoolean(R.bool.prefs_appearance_avatar_default_value);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefs_key_appearance_avatar", defaultValue);
    }

    TutorialDesignType getDesignType() {
        Configuration.QuickActionsTutorial quickActionsTutorial = getConfiguration().getQuickActionsTutorial();
        return toDesignType(quickActionsTutorial.getDesignName());
    }

    EditModeTutorialType getEditModeType() {
        Configuration.EditModeTutorial editModeTutorial = getConfiguration().getEditModeTutorial();
        return toEditModeType(editModeTutorial);
    }

    PulsarAnimationType createEditModeAnimation() {
        Configuration.EditModeTutorialList listTutorialConfiguration = getConfiguration().getEditModeTutorial().getListConfiguration();
        int color = ContextCompat.getColor(context, R.color.contrast_primary);
        // ICON gives the icon animation; PULSAR, and any other type, a circle in the contrast
        // colour.
        switch (listTutorialConfiguration.getEditModeTutorialAnimationType()) {
            case ICON: {
                return new PulsarAnimationType.IconAnimationType();
            }
            case PULSAR: {
                return new PulsarAnimationType.CircleColorAnimationType(color);
            }
        }
        return new PulsarAnimationType.CircleColorAnimationType(color);
    }


    public void onUserInteraction() {
        resetLaunchesWithoutInteraction();
    }

    private Configuration getConfiguration() {
        ConfigurationRepository configurationProvider = ConfigurationRepository.from(context);
        return configurationProvider.getConfiguration();
    }

    private TutorialDesignType toDesignType(Configuration.QuickActionsTutorial.DesignName designName) {
        switch (designName) {
            case SMALL_SWIPE_WITH_BACKGROUND:
                return TutorialDesignType.SMALL_SWIPE_WITH_BACKGROUND;
            case MIDDLE_SWIPE_WITH_BACKGROUND:
                return TutorialDesignType.MIDDLE_SWIPE_WITH_BACKGROUND;
            case MIDDLE_SWIPE_WITHOUT_BACKGROUND:
                return TutorialDesignType.MIDDLE_SWIPE_WITHOUT_BACKGROUND;
        }
        // Names not matched above fall back to the small design.
        return TutorialDesignType.SMALL_SWIPE_WITH_BACKGROUND;
    }

    private EditModeTutorialType toEditModeType(Configuration.EditModeTutorial editModeTutorial) {
        switch (editModeTutorial.getEditModeTutorialType()) {
            case SLIDE:
                return EditModeTutorialType.SLIDE;
            case LIST:
                return EditModeTutorialType.LIST;
        }
        // Types not matched above fall back to SLIDE.
        return EditModeTutorialType.SLIDE;
    }

    private EditModeTutorialStatus getEditModeStatus() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as NEVER_SHOWN; a stored name that matches no constant makes valueOf
        // throw.
        return EditModeTutorialStatus.valueOf(sharedPreferences.getString("tutorial_edit_menu_status_key", EditModeTutorialStatus.NEVER_SHOWN.name()));
    }

    void setEditModeStatus(EditModeTutorialStatus status) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("tutorial_edit_menu_status_key", status.name()).apply();
    }

    private void initLaunchCounters() {
        incrementAppLaunches();
        incrementLaunchesWithoutInteraction();
    }

    private int getAppLaunches() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("common_app_launches", 0);
    }

    private void incrementAppLaunches() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read-modify-write with apply, which updates the in-memory value at once and writes to
        // disk in the background.
        int launches = sharedPreferences.getInt("common_app_launches", 0);
        sharedPreferences.edit().putInt("common_app_launches", launches + 1).apply();
    }

    private void resetAppLaunches() {
        // Removing the key makes the next read return the default 0.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("common_app_launches").apply();
    }

    private int getLaunchesWithoutInteraction() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("app_launches_without_user_interaction", 0);
    }

    private void incrementLaunchesWithoutInteraction() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int launches = sharedPreferences.getInt("app_launches_without_user_interaction", 0);
        sharedPreferences.edit().putInt("app_launches_without_user_interaction", launches + 1).apply();
    }

    private void resetLaunchesWithoutInteraction() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("app_launches_without_user_interaction").apply();
    }

    public boolean isEditModeTriggered() {
        return editModeTriggered;
    }

    public void setEditModeTriggered(boolean editModeTriggered) {
        this.editModeTriggered = editModeTriggered;
    }

    public enum EditModeTutorialType {
        SLIDE, LIST
    }

    public enum EditModeTutorialStatus {
        NEVER_SHOWN, SHOWN_ONCE, SHOWN_TWICE
    }
}
