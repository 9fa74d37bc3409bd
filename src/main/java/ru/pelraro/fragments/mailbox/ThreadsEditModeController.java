/*
 * Edit mode for the thread list. createEditorFactory turns each selected adapter id into a thread
 * id, taken from the listed thread or, when no thread is listed, from the letter's own thread. It
 * also notes whether any listed thread is a newsletter. After each action the overrides run the
 * parent's action, then log a "ThreadListEdit_Action" event with Action, Count and CountBucket,
 * unless the context is an AnalyticsAware or the count evaluator aborts. The rest supplies the
 * thread menu, the toolbar ids, the thread undo strings and thread mode.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.EditOperationContextImpl;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.MailsOperationCountEvaluator;

public class ThreadsEditModeController extends EditModeController {

	protected ThreadsEditModeController(MailsAbstractFragment messageFragment) {
		super(messageFragment);
	}

	/**
	 * This constructor lets subclasses, such as the wait variant, pass their own move-complete
	 * dialog factory.
	 */
	protected ThreadsEditModeController(MailsAbstractFragment messageFragment,
			MoveCompleteDialogAbstractFactory aMoveCompleteDialogFactory) {
		super(messageFragment,aMoveCompleteDialogFactory);
	}

	@Override
	protected EditorFactory createEditorFactory(String[] selectedItemsIds) {
		// Holds one thread id per selected id, at the same index.
		String[] threads = new String[selectedItemsIds.length];
        boolean containsNewsletter = false;
		for (int i = 0; i < selectedItemsIds.length; i++) {
			String selectedItemsId = selectedItemsIds[i];
			MailThreadRepresentation item = getFragment().getAdapter().findItem(MailThreadRepresentation.class, selectedItemsId);
			// A null here means the id belongs to a letter, and that second lookup must then
			// succeed, because its result is dereferenced.
			if (item == null) {
				// A letter listed on its own (its thread is not listed yet, as a pushed one's)
				// stands for its thread: the threads editor takes thread ids only.
				threads[i] = getFragment().getAdapter().findItem(MailMessage.class, selectedItemsId).getMailThreadId();
				continue;
			}
			threads[i] = item.getMailThread().getId();
            // Only listed threads are checked, because loose letters take the continue above. For
            // example, [thread t1 marked newsletter, loose letter m2] gives [t1's thread id, m2's
            // thread id] and true.
            if (!containsNewsletter && item.isNewsletter()) {
                containsNewsletter = true;
            }
		}
		// Only the newsletter flag goes into the context; unlike the mails controller, no folder
		// ids or folder list are passed.
		return new EditorFactory.ThreadEditorFactory(threads, new EditOperationContextImpl(containsNewsletter));
	}

	@Analytics
	@Override
	protected void onMarkNotSpam() {
		// The parent action runs first, so it happens whether or not anything is logged.
		super.onMarkNotSpam();
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("MarkNotSpam"));
        eventParams.put("Count", String.valueOf(getSelectedItemsCount()));
        // abort() is read after evaluate() on this one evaluator. For example, 4 selected threads
        // give Count "4" and CountBucket String.valueOf(evaluate(4)).
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(getSelectedItemsCount())));
        boolean abort = countEvaluator.abort();
		// Logs only if the context is not an AnalyticsAware and abort() was false.
		if (!(context instanceof AnalyticsAware) && !abort) {
            AnalyticsTracker.from(context).logEvent("ThreadListEdit_Action", eventParams);
		}
	}

    @Analytics
	@Override
	protected void onMarkSpam() {
		// Same flow, with Action "MarkSpam".
		super.onMarkSpam();
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("MarkSpam"));
        eventParams.put("Count", String.valueOf(getSelectedItemsCount()));
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(getSelectedItemsCount())));
        boolean abort = countEvaluator.abort();
		if (!(context instanceof AnalyticsAware) && !abort) {
            AnalyticsTracker.from(context).logEvent("ThreadListEdit_Action", eventParams);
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
            AnalyticsTracker.from(context).logEvent("ThreadListEdit_Action", eventParams);
		}
	}

	@Analytics
	@Override
	void logOperation(MarkOperation operation, EditorFactory editorFactory) {
		// super.logOperation runs first, then this method builds its own event.
		super.logOperation(operation, editorFactory);
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        // CountBucket and Count both use the factory count.
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(editorFactory.getCount())));
        // op holds the abort answer, and true suppresses the log; the keys go in as CountBucket,
        // Action, Count.
        boolean op = countEvaluator.abort();
        eventParams.put("Action", String.valueOf(operation.getNameForLogger()));
        eventParams.put("Count", String.valueOf(editorFactory.getCount()));
		if (!(context instanceof AnalyticsAware) && !op) {
            AnalyticsTracker.from(context).logEvent("ThreadListEdit_Action", eventParams);
		}
	}

    @Analytics
	@Override
	protected void onMove() {
		// Same flow with Action "Move", counting the selection after super.onMove() returns.
		super.onMove();
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("Move"));
        eventParams.put("Count", String.valueOf(getSelectedItemsCount()));
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(getSelectedItemsCount())));
        boolean abort = countEvaluator.abort();
		if (!(context instanceof AnalyticsAware) && !abort) {
            AnalyticsTracker.from(context).logEvent("ThreadListEdit_Action", eventParams);
		}		
	}

    @Analytics
	@Override
	protected void onMoveToBin() {
		// Same flow, with Action "MoveToBin".
		super.onMoveToBin();
		Context context = getContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("MoveToBin"));
        eventParams.put("Count", String.valueOf(getSelectedItemsCount()));
        MailsOperationCountEvaluator countEvaluator = new MailsOperationCountEvaluator();
        eventParams.put("CountBucket", String.valueOf(countEvaluator.evaluate(getSelectedItemsCount())));
        boolean abort = countEvaluator.abort();
		if (!(context instanceof AnalyticsAware) && !abort) {
            AnalyticsTracker.from(context).logEvent("ThreadListEdit_Action", eventParams);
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
            AnalyticsTracker.from(context).logEvent("ThreadListEdit_Action", eventParams);
		}
	}

	@Override
	protected UndoStringProvider createUndoStringProvider(int operationId) {
		// Thread undo strings for the given operation id.
		return new ThreadsUndoStringProvider(operationId);
	}

	@Override
	protected boolean isThreadMode() {
		// Both mail controllers return false here.
		return true;
	}

	@Override
	protected int getMenuResId() {
		// Thread menu; the ids below are its thread variants for the same roles that the mail
		// controller fills.
		return R.menu.threads_edit_mode;
	}

	@Override
	protected int getSubUnflagId() {
		return R.id.toolbar_thread_sub_action_unflag;
	}

	@Override
	protected int getSubFlagId() {
		return R.id.toolbar_thread_sub_action_flag;
	}

	@Override
	protected int getSubUnreadId() {
		return R.id.toolbar_thread_sub_action_unread;
	}

	@Override
	protected int getSubReadId() {
		return R.id.toolbar_thread_sub_action_read;
	}

	@Override
	public int getUnflagId() {
		return R.id.toolbar_thread_action_unflag;
	}

	@Override
	protected int getFlagId() {
		return R.id.toolbar_thread_action_flag;
	}

	@Override
	protected int getUnreadId() {
		return R.id.toolbar_thread_action_unread;
	}

	@Override
	protected int getReadId() {
		return R.id.toolbar_thread_action_read;
	}

	@Override
	protected int getArchiveId() {
		return R.id.toolbar_thread_action_archive;
	}

	@Override
	protected int getDeleteId() {
		return R.id.toolbar_thread_action_delete;
	}

	@Override
	protected int getUnspamId() {
		return R.id.toolbar_thread_action_unspam;
	}

	@Override
	protected int getSpamId() {
		return R.id.toolbar_thread_action_spam;
	}

	@Override
	protected int getMoveId() {
		return R.id.toolbar_thread_action_move;
	}

}
