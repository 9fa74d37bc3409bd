/*
 * Picks one plate at construction time and handles the user's actions on it. Candidates are
 * permission plates, added while the matching permission is reported as granted, followed by the
 * configured plates. Each candidate gets default rules, and the first one whose rules all pass
 * becomes currentPlate and is rendered. show() checks the rules again and records an IMPRESSION,
 * or drops the plate and closes the view. The left, right and skip actions either open a child
 * plate or pass the plate's action to actionHandler, record POSTPONED, ACTION or ABANDONED, clear
 * the plate's state and close the view. Each of these paths also logs an analytics event.
 */
package ru.pelraro.presentation;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.config.ConfigurationStorages;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailapp.AppConfig;
import ru.pelraro.mailapp.markdown.profile.PermissionResolver;
import ru.pelraro.mailbox.content.Condition;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.content.PredefinedLegacyPlate;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.plates.ConditionRule;
import ru.pelraro.mailbox.content.plates.CounterRule;
import ru.pelraro.mailbox.content.plates.OnePlatePerDayRule;
import ru.pelraro.mailbox.content.plates.Period.DatePeriod;
import ru.pelraro.mailbox.content.plates.Period.VersionPeriod;
import ru.pelraro.mailbox.content.plates.ShowDaysSequenceRule;
import ru.pelraro.mailbox.content.plates.ShowRule;
import ru.pelraro.mailbox.content.plates.TutorialRule;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.utils.TimeUtils;

import static ru.pelraro.presentation.EventsAcceptor.Event.ABANDONED;
import static ru.pelraro.presentation.EventsAcceptor.Event.ACTION;
import static ru.pelraro.presentation.EventsAcceptor.Event.IMPRESSION;
import static ru.pelraro.presentation.EventsAcceptor.Event.LAUNCH;
import static ru.pelraro.presentation.EventsAcceptor.Event.POSTPONED;

public class PlatePresenterImpl implements PlatePresenter {

    private final View view;
    private final ConfigurationStorages storage;
    private final Context context;
    /**
     * Stays null when no candidate passed its rules, and is set to null again when show() rejects
     * the plate.
     */
    private Plate currentPlate;
    /**
     * Passed to each OnePlatePerDayRule. The test-only constructor lets a test inject its own
     * clock.
     */
    private final TimeUtils.TimeProvider clock;
    private final Plate.PlateActionHandler actionHandler;
    private final ActionListener actionListener;

    public PlatePresenterImpl(View view, ConfigurationRepository configurationProvider, ConfigurationStorages
            storage, Plate.PlateActionHandler actionHandler, ActionListener actionListener, Context context) {
        this(view, configurationProvider, storage, actionHandler, actionListener, new TimeUtils.TimeProvider(), context);
    }

    @VisibleForTesting
    PlatePresenterImpl(View view,
                       ConfigurationRepository configurationProvider,
                       ConfigurationStorages storage,
                       Plate.PlateActionHandler actionHandler,
                       ActionListener actionListener,
                       TimeUtils.TimeProvider clock,
                       Context context) {
        this.view = view;
        this.storage = storage;
        this.actionHandler = actionHandler;
        this.actionListener = actionListener;
        this.context = context;
        this.clock = clock;

        // The plate is picked and rendered inside the constructor, so the view must already accept
        // showPlate calls at this point.
        showFirstAvailablePlate(configurationProvider.getConfiguration());
    }

    @Override
    public void show() {
        if (currentPlate != null) {
            // Rules are checked again at show time, so a plate picked in the constructor can still
            // be dropped here. isPlateAllowed adds a permission check for permission plates.
            if (allRulesSatisfied(currentPlate.getShowRules()) && isPlateAllowed(currentPlate)) {
                // The IMPRESSION event feeds impression counters, such as the one getTimesShown
                // reads on permission plates.
                currentPlate.accept(IMPRESSION);
                trackShown();
            } else {
                currentPlate = null;
                view.close();
            }
        }
    }

    @Analytics
    private void trackShown() {
        CommonDataManager.from(getContext()).getAdsManager().tracker(currentPlate.getStatistics()).showOnScroll().requestSync();

        {
            //>>>>>>> Analytics section
            Context c = getContext();
            Map<String, String> attributes = new LinkedHashMap<>();
            // labelFor returns the plate label. If the plate is null it returns an empty string
            // and sets the evaluator's shown flag.
            final PlateLabelEvaluator labelEvaluator = new PlateLabelEvaluator(getPlate());
            attributes.put("panelName", String.valueOf(labelEvaluator.labelFor("")));
            final boolean shown = labelEvaluator.wasShown();
            attributes.put("viewCount", String.valueOf(getTimesShown()));
            boolean flag = shown;
            final boolean shown2 = flag;
            attributes.put("showSequenceIndex", String.valueOf(getShowSequenceIndex()));
            // Because flag and shown2 both copy shown, skipEvent is true only when there is no
            // current plate.
            boolean skipEvent = shown2 || flag;
            // The event is logged only when a plate exists and the application context is not
            // AnalyticsAware.
            if (!(c instanceof AnalyticsAware) && !skipEvent) {
                 AnalyticsTracker.from(c).logEvent("MessageListPanel_View", attributes);
            }
            //<<<<<<< Analytics section
        }
    }

    @Override
    @Analytics
    public void onLeftAction() {

        {
            //>>>>>>> Analytics section
            Context c = getContext();
            Map<String, String> attributes = new LinkedHashMap<>();
            // The analytics block runs before the null checks below, so it also runs when no plate
            // was picked; in that case it logs nothing.
            final PlateLabelEvaluator labelEvaluator = new PlateLabelEvaluator(getPlate());
            attributes.put("panelName", String.valueOf(labelEvaluator.labelFor("")));
            final boolean shown = labelEvaluator.wasShown();
            attributes.put("viewCount", String.valueOf(getTimesShown()));
            boolean flag = shown;
            final boolean shown2 = flag;
            attributes.put("showSequenceIndex", String.valueOf(getShowSequenceIndex()));
            boolean skipEvent = shown2 || flag;
            if (!(c instanceof AnalyticsAware) && !skipEvent) {
                 AnalyticsTracker.from(c).logEvent("MessageListPanel_action1_Action", attributes);
            }
            //<<<<<<< Analytics section
        }


        // Moving to a child plate only redraws the view. No event is recorded and the view stays
        // open.
        if (currentPlate != null && currentPlate.moveToLeftChild()) {
            showPlate();
        } else if (currentPlate != null) {
            // The left action counts as POSTPONED, which feeds the POSTPONED counter rule that
            // addDefaultRules adds or that the plate already has.
            actionHandler.onPlateAction(currentPlate, currentPlate.getLeftAction());
            currentPlate.accept(POSTPONED);
            currentPlate.clearState();
            view.close();
        }
    }

    @Override
    @Analytics
    public void onRightAction() {

        {
            //>>>>>>> Analytics section
            Context c = getContext();
            Map<String, String> attributes = new LinkedHashMap<>();
            final PlateLabelEvaluator labelEvaluator = new PlateLabelEvaluator(getPlate());
            attributes.put("panelName", String.valueOf(labelEvaluator.labelFor("")));
            final boolean shown = labelEvaluator.wasShown();
            attributes.put("viewCount", String.valueOf(getTimesShown()));
            boolean flag = shown;
            final boolean shown2 = flag;
            attributes.put("showSequenceIndex", String.valueOf(getShowSequenceIndex()));
            boolean skipEvent = shown2 || flag;
            if (!(c instanceof AnalyticsAware) && !skipEvent) {
                 AnalyticsTracker.from(c).logEvent("MessageListPanel_action2_Action", attributes);
            }
            //<<<<<<< Analytics section
        }


        if (currentPlate != null && currentPlate.moveToRightChild()) {
            showPlate();
        } else if (currentPlate != null) {
            // The right action is recorded as ACTION, unlike the left action, which is recorded as
            // POSTPONED.
            actionHandler.onPlateAction(currentPlate, currentPlate.getRightAction());
            currentPlate.accept(ACTION);
            currentPlate.clearState();
            view.close();
        }
    }

    private void showPlate() {
        // The presenter passes itself to the mapper along with the plate and context, so the view
        // model can call back into it.
        PlateViewModel viewModel = currentPlate.getViewModelMapper().map(currentPlate, this, context);
        view.showPlate(viewModel);
    }

    @Override
    @Analytics
    public void onSkipAction() {

        {
            //>>>>>>> Analytics section
            Context c = getContext();
            Map<String, String> attributes = new LinkedHashMap<>();
            final PlateLabelEvaluator labelEvaluator = new PlateLabelEvaluator(getPlate());
            attributes.put("panelName", String.valueOf(labelEvaluator.labelFor("")));
            final boolean shown = labelEvaluator.wasShown();
            attributes.put("viewCount", String.valueOf(getTimesShown()));
            boolean flag = shown;
            final boolean shown2 = flag;
            attributes.put("showSequenceIndex", String.valueOf(getShowSequenceIndex()));
            boolean skipEvent = shown2 || flag;
            if (!(c instanceof AnalyticsAware) && !skipEvent) {
                 AnalyticsTracker.from(c).logEvent("MessageListPanel_Skip_Action", attributes);
            }
            //<<<<<<< Analytics section
        }




        // Skipping closes the plate through its close action and records ABANDONED.
        actionHandler.onPlateAction(currentPlate, currentPlate.getCloseAction());
        currentPlate.accept(ABANDONED);
        currentPlate.clearState();
        view.close();
    }

    /**
     * Permission plates come first, so they win over configured plates. The loop stops at the
     * first plate whose rules all pass, so later plates never get default rules. If no plate
     * passes, currentPlate stays null and nothing is rendered.
     */
    private void showFirstAvailablePlate(Configuration configuration) {
        ArrayList<Plate> plates = new ArrayList<>();
        addPermissionPlates(plates);
        plates.addAll(configuration.getPlates());

        for (Plate plate : plates) {
            addDefaultRules(plate);
            if (allRulesSatisfied(plate.getShowRules())) {
                currentPlate = plate;
                currentPlate.clearState();
                showPlate();
                break;
            }
        }
    }

    /**
     * The POSTPONED and ABANDONED counters are added only when the plate lacks a CounterRule for
     * that event. Permission plates already have both, so for them only the daily and tutorial
     * rules can be added.
     */
    private void addDefaultRules(Plate plate) {
        addCounterRuleIfMissing(plate, POSTPONED, createPostponedCounter(plate.getId(), storage));
        addCounterRuleIfMissing(plate, ABANDONED, createAbandonedCounter(plate.getId(), storage));
        addOnePlatePerDayRule(plate);
        addTutorialRule(plate);
    }

    /**
     * Any existing OnePlatePerDayRule, whatever its settings, stops a second one from being added.
     */
    private void addOnePlatePerDayRule(Plate plate) {
        for (ShowRule rule : plate.getShowRules()) {
            if (rule instanceof OnePlatePerDayRule) {
                return;
            }
        }
        plate.addShowRules(Collections.singletonList(createOnePlatePerDayRule(plate.getId(), storage)));
    }

    private void addTutorialRule(Plate plate) {
        for (ShowRule rule : plate.getShowRules()) {
            if (rule instanceof TutorialRule) {
                return;
            }
        }
        plate.addShowRules(Collections.singletonList((ShowRule) new TutorialRule()));
    }

    /**
     * The storage plate goes before the contacts plate. Each is added only while actionListener
     * reports its permission as granted.
     */
    private void addPermissionPlates(List<Plate> plates) {
        if (actionListener.isPermissionGranted(Permission.WRITE_EXTERNAL_STORAGE)) {
            plates.add(createStoragePlate());
        }
        if (actionListener.isPermissionGranted(Permission.READ_CONTACTS)) {
            plates.add(createContactsPlate());
        }
    }

    /**
     * Plates of other types are always allowed. Permission plates are checked against the same
     * condition used in addPermissionPlates, evaluated again at show time.
     */
    private boolean isPlateAllowed(Plate plate) {
        switch (plate.getType()) {
            case PERMISSION_CONTACTS:
                return actionListener.isPermissionGranted(Permission.READ_CONTACTS);
            case PERMISSION_EXTERNAL_STORAGE:
                return actionListener.isPermissionGranted(Permission.WRITE_EXTERNAL_STORAGE);
            default:
                return true;
        }
    }

    /**
     * An empty rule list counts as satisfied. Checking stops at the first rule that fails.
     */
    private boolean allRulesSatisfied(List<ShowRule> showRules) {
        for (ShowRule rule : showRules) {
            if (!rule.canBeShown(context)) {
                return false;
            }
        }
        return true;
    }

    private void addCounterRuleIfMissing(Plate plate, EventsAcceptor.Event event, ShowRule rule) {
        if (!hasCounterRule(plate.getShowRules(), event)) {
            plate.addShowRules(Collections.singletonList(rule));
        }
    }

    private boolean hasCounterRule(List<ShowRule> showRules, EventsAcceptor.Event event) {
        for (ShowRule rule : showRules) {
            // Only a CounterRule for the same event counts, so a counter for another event does
            // not stop a default one from being added.
            if (rule instanceof CounterRule && ((CounterRule) rule).getEvent() == event) {
                return true;
            }
        }
        return false;
    }

    private ShowRule createAbandonedCounter(String id, ConfigurationStorages storage) {
        // Both storages are keyed by the plate id and the event name, so each plate and event pair
        // keeps its own counts.
        return new CounterRule(0, 0, ABANDONED, new DatePeriod(storage.getPersistentStorage(id, ABANDONED.name()), 1),
                storage.getInMemoryStorage(id, ABANDONED.name()));
    }

    private ShowRule createPostponedCounter(String id, ConfigurationStorages storage) {
        return new CounterRule(0, 0, POSTPONED, new DatePeriod(storage.getPersistentStorage(id, POSTPONED.name()), 1),
                storage.getInMemoryStorage(id, POSTPONED.name()));
    }

    private ShowRule createOnePlatePerDayRule(String id, ConfigurationStorages storage) {
        // Every plate shares one persistent store, under the key "_root" with an empty name, and
        // only the plate id passed to the rule tells plates apart.
        return new OnePlatePerDayRule(id, storage.getPersistentStorage("_root", ""), clock);
    }

    @Keep
    private int getTimesShown() {
        if (currentPlate == null) {
            return 0;
        }
        int impressionCounterValue = 0;
        for (ShowRule showRule : currentPlate.getShowRules()) {
            if (showRule instanceof CounterRule) {
                CounterRule counterRule = (CounterRule) showRule;
                if (counterRule.getEvent() == EventsAcceptor.Event.IMPRESSION) {
                    impressionCounterValue = counterRule.getPeriod().get();
                }
            }
        }
        return impressionCounterValue;
    }

    @Keep
    private int getShowSequenceIndex() {
        if (currentPlate == null) {
            return -1;
        }
        int showNumberIndex = -1;
        int currentDay = NetworkUtils.getDayOfSequence(context);
        for (ShowRule showRule : currentPlate.getShowRules()) {
            if (showRule instanceof ShowDaysSequenceRule) {
                ShowDaysSequenceRule sequenceRule = (ShowDaysSequenceRule) showRule;
                showNumberIndex = sequenceRule.getShowDaysSequence().getIndexWithinSequence(currentDay);
            }
        }
        return showNumberIndex;
    }

    @Keep
    public Context getContext() {
        // The application context is returned, so the AnalyticsAware check in the analytics blocks
        // tests the application object, not the screen that was passed in.
        return context.getApplicationContext();
    }

    @Keep
    private Plate getPlate() {
        return this.currentPlate;
    }

    /**
     * shown is set only when labelFor is called with a null plate. The analytics blocks use it to
     * skip logging when there is no current plate.
     */
    static class PlateLabelEvaluator implements AnalyticsEvaluator {
        private boolean shown;
        private final Plate plate;

        @Override
        public String evaluate(Object tag) {
            // The tag must be a String, or the cast throws.
            return labelFor((String) tag);
        }

        PlateLabelEvaluator(Plate plate) {
            this.plate = plate;
        }

        public String labelFor(String key) {
            if (plate == null) {
                shown = true;
                return "";
            }
            return plate.getLabel();
        }

        public boolean wasShown() {
            return shown;
        }
    }

    private Plate createContactsPlate() {
        return createPermissionPlate(PlateType.PERMISSION_CONTACTS, Permission.READ_CONTACTS);
    }

    private Plate createStoragePlate() {
        return createPermissionPlate(PlateType.PERMISSION_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE);
    }

    private Plate createPermissionPlate(PlateType plateType, Permission permission) {
        // The plate id is the type's string. Its counters are stored under the type's pref key
        // rather than the id, and the two share one value only if the pref key matches that
        // string.
        PredefinedLegacyPlate plate = new PredefinedLegacyPlate();
        plate.setTypeId(plateType);
        plate.setId(plateType.toString());
        // LAUNCH and IMPRESSION are counted per VersionPeriod, and ACTION, POSTPONED and ABANDONED
        // per DatePeriod. The ConditionRule requires the permission's resolved path to equal
        // "false".
        plate.addShowRules(Arrays.asList(
                createVersionCounter(plateType, 5, Integer.MAX_VALUE, LAUNCH),
                createVersionCounter(plateType, 0, AppConfig.maxRetries, IMPRESSION),
                createActionCounter(plateType, ACTION),
                createPermissionRule(permission),
                createActionCounter(plateType, POSTPONED),
                createActionCounter(plateType, ABANDONED)
        ));
        return plate;
    }

    private ShowRule createActionCounter(PlateType plateType, EventsAcceptor.Event event) {
        // This DatePeriod takes an extra argument compared with the one built for default
        // counters, and is keyed by the type's pref key and the event name.
        return new CounterRule(0, 0, event, new DatePeriod(storage.getPersistentStorage(plateType.getPrefKey(), event.name()), 1, 0),
                storage.getInMemoryStorage(plateType.getPrefKey(), event.name()));
    }

    private ShowRule createVersionCounter(PlateType plateType, int min, int max, EventsAcceptor.Event event) {
        return new CounterRule(min, max, event, new VersionPeriod(storage.getPersistentStorage(plateType.getPrefKey(), event.name())),
                storage.getInMemoryStorage(plateType.getPrefKey(), event.name()));
    }

    private ShowRule createPermissionRule(Permission permission) {
        // PermissionResolver maps the permission to the path the condition compares against the
        // string "false".
        Condition condition = new Condition(PermissionResolver.permissionToPath(permission), Condition.Clause.EQUAL, "false");
        return new ConditionRule(Collections.singletonList(condition));
    }
}
