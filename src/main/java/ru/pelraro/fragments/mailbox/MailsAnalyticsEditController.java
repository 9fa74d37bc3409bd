/*
 * Adds analytics to the mail list edit mode. Each overridden action first runs the parent's
 * action, then logs a "SearchResultsListEdit_Action" event with Action, Count and CountBucket. In
 * those actions both numbers come from the selected item count. logOperation does the same for
 * mark operations, taking the count from the editor factory and the action name from the
 * operation. Logging is skipped when the context is an AnalyticsAware, or when the count
 * evaluator's abort() answers true after it has evaluated the count.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.impl.MailsOperationCountEvaluator;

public class MailsAnalyticsEditController extends MailsEditModeController {

	/**
	 * The constructor is protected, so instances come only from this package or from subclasses.
	 */
	protected MailsAnalyticsEditController(MailsAbstractFragment messageFragment) {
		super(messageFragment);
	}

	@Analytics
	@Override
	protected void onMarkNotSpam() {
		// super runs first, so the action happens whether or not the event is logged.
		super.onMarkNotSpam();
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("MarkNotSpam"));
        eventParams.put("Count", String.valueOf(getSelectedItemsCount()));
        // Each call gets a fresh evaluator, and abort() is read after evaluate() on that same
        // instance, so its answer belongs to this count.
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(getSelectedItemsCount())));
        boolean abort = countEvaluator.abort();
		// Both conditions must hold for the event to be logged. For example, with 5 items
		// selected, Count is "5" and CountBucket is String.valueOf(evaluate(5)), and the event is
		// sent only if abort() is false.
		if (!(context instanceof AnalyticsAware) && !abort) {
            AnalyticsTracker.from(context).logEvent("SearchResultsListEdit_Action", eventParams);
		}
	}

    @Analytics
	@Override
	protected void onMarkSpam() {
		// Same flow as onMarkNotSpam, with Action "MarkSpam".
		super.onMarkSpam();
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("MarkSpam"));
        eventParams.put("Count", String.valueOf(getSelectedItemsCount()));
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(getSelectedItemsCount())));
        boolean abort = countEvaluator.abort();
		if (!(context instanceof AnalyticsAware) && !abort) {
            AnalyticsTracker.from(context).logEvent("SearchResultsListEdit_Action", eventParams);
		}
	}

    @Analytics
	@Override
	protected void onArchive() {
		// Same flow, with Action "Archive".
		super.onArchive();
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("Archive"));
        eventParams.put("Count", String.valueOf(getSelectedItemsCount()));
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(getSelectedItemsCount())));
        boolean abort = countEvaluator.abort();
		if (!(context instanceof AnalyticsAware) && !abort) {
            AnalyticsTracker.from(context).logEvent("SearchResultsListEdit_Action", eventParams);
		}
	}

	/**
	 * CountBucket and Count both come from the editor factory.
	 */
	@Analytics
	@Override
	void logOperation(MarkOperation operation, EditorFactory editorFactory) {
		super.logOperation(operation, editorFactory);
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        // The bucket goes in before Action, so this map's key order is CountBucket, Action, Count,
        // unlike the other methods.
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(editorFactory.getCount())));
        // op holds the abort answer; when it is true the log is suppressed, as in the other
        // methods.
        boolean op = countEvaluator.abort();
        eventParams.put("Action", String.valueOf(operation.getNameForLogger()));
        eventParams.put("Count", String.valueOf(editorFactory.getCount()));
		if (!(context instanceof AnalyticsAware) && !op) {
            AnalyticsTracker.from(context).logEvent("SearchResultsListEdit_Action", eventParams);
		}
	}

    @Analytics
	@Override
	protected void onMove() {
		// Same flow with Action "Move"; the selected count is read only after super.onMove()
		// returns.
		super.onMove();
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("Move"));
        eventParams.put("Count", String.valueOf(getSelectedItemsCount()));
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(getSelectedItemsCount())));
        boolean abort = countEvaluator.abort();
		if (!(context instanceof AnalyticsAware) && !abort) {
            AnalyticsTracker.from(context).logEvent("SearchResultsListEdit_Action", eventParams);
		}		
	}

    @Analytics
	@Override
	protected void onMoveToBin() {
		// Same flow with Action "MoveToBin"; the count is read after super returns.
		super.onMoveToBin();
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("MoveToBin"));
        eventParams.put("Count", String.valueOf(getSelectedItemsCount()));
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(getSelectedItemsCount())));
        boolean abort = countEvaluator.abort();
		if (!(context instanceof AnalyticsAware) && !abort) {
            AnalyticsTracker.from(context).logEvent("SearchResultsListEdit_Action", eventParams);
		}
	}

    @Analytics
	@Override
	protected void onDelete() {
		// Same flow, with Action "Delete".
		super.onDelete();
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("Delete"));
        eventParams.put("Count", String.valueOf(getSelectedItemsCount()));
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(getSelectedItemsCount())));
        boolean abort = countEvaluator.abort();
		if (!(context instanceof AnalyticsAware) && !abort) {
            AnalyticsTracker.from(context).logEvent("SearchResultsListEdit_Action", eventParams);
		}
	}

	@Override
	protected boolean isThreadMode() {
		return false;
	}
}
