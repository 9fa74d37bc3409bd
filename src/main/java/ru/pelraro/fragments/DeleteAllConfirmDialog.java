/*
 * Shows a non-cancelable dialog that confirms an edit operation and can add an extra removal step,
 * offered through a checkbox row that appears only after counts arrive. The presenter built in
 * onCreate drives the dialog through the ConfirmView callbacks. showSpamWarning and showCounts
 * fill the texts, and the result callbacks send a result code and dismiss. contentHolder links the
 * presenter to saved state and to the host activity's accessor between onAttach and onDetach. On
 * recreation the saved texts are applied again instead of restarting the presenter, and each view,
 * tap and checkbox change logs an analytics event keyed by the operation name.
 */
package ru.pelraro.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.StubContext;
import ru.pelraro.ctrl.dialogs.AbstractAccessDialogFragment;
import ru.pelraro.fragments.mailbox.AccessEventHandler;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.EditOperation;
import ru.pelraro.presentation.OperationConfirmPresenter;
import ru.pelraro.presentation.OperationConfirmPresenterImpl;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.ActivityLocator;

public class DeleteAllConfirmDialog extends AbstractAccessDialogFragment implements OperationConfirmPresenter.ConfirmView {

	/**
	 * @param operation editOperation
	 * @return a new DeleteAllConfirmDialog
	 */
	public static DeleteAllConfirmDialog newInstance(EditOperation operation, boolean isNewslettersOnly, boolean removeAllByDefault) {
		DeleteAllConfirmDialog dialog = new DeleteAllConfirmDialog();
		Bundle args = new Bundle();
		// The arguments are kept in a Bundle so they survive recreation, and the three getters
		// below read them back under the same keys.
		args.putSerializable("edit_operation", operation);
		args.putBoolean("newsletters_only", isNewslettersOnly);
		args.putBoolean("remove_by_default", removeAllByDefault);
		dialog.setArguments(args);
		return dialog;
	}

	private TextView confirmationView;
	private CheckBox removeCheckBox;
	private TextView removeTextView;
	private View removeLayout;
	private ProgressBar progressBar;

	private String confirmationText;
	private String removeText;

	/**
	 * Its lifecycle runs as follows: it is attached to the presenter in onCreate, gets an accessor
	 * in onAttach, loses it in onDetach, and is detached in onDestroy.
	 */
	private final AccessEventHandler contentHolder = new AccessEventHandler();

	private OperationConfirmPresenter presenter;

	private EditOperation getEditOperation() {
		return (EditOperation) getArguments().getSerializable("edit_operation");
	}

	private boolean getNewslettersOnly() {
		return getArguments().getBoolean("newsletters_only");
	}

	private boolean getRemoveByDefault() {
		return getArguments().getBoolean("remove_by_default");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		// Back press and outside touches cannot close the dialog, so it ends only through the
		// buttons or the presenter's callbacks.
		setCancelable(false);
		// The presenter is built here, before onCreateView, because the view listeners and
		// presenter.start() there need it.
		presenter = new OperationConfirmPresenterImpl(CommonDataManager.from(getContext()), this, getEditOperation(), contentHolder, createDelegate(), getNewslettersOnly());
		contentHolder.attach(presenter, savedInstanceState);
	}

	@Override
	@Nullable
	@Analytics
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.operation_confirm_dialog, container, true);
		progressBar = (ProgressBar) view.findViewById(R.id.remove_progress);
		removeTextView = (TextView) view.findViewById(R.id.remove_text);
		removeCheckBox = (CheckBox) view.findViewById(R.id.remove_checkbox);
		removeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Analytics
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				ContextWrapper activity;
				// When the fragment is not added, a StubContext stands in and the event is
				// skipped, so nothing is logged without an activity. The same pattern repeats for
				// every event in this class.
				if (isAdded()) {
					activity = getActivity();
				} else {
					activity = new StubContext();
				}
				// The key is read after the state has changed, so checking the box with operation
				// name Op logs "OpDeleteAll_Checked_Action".
				String event = getCheckedAnalyticsKey() + "_Action";
				LinkedHashMap<String, String> params = new LinkedHashMap<>();
				if (!(activity instanceof StubContext)) {
					AnalyticsTracker.from(activity).logEvent(event, params);
				}
			}
		});
		removeLayout = view.findViewById(R.id.remove_layout);
		removeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping anywhere on the row toggles the checkbox, which fires the listener above
				// and its event.
				removeCheckBox.toggle();
			}
		});
		TextView removeNewslettersText = (TextView) view.findViewById(R.id.remove_newsletters_text);
		removeNewslettersText.setVisibility(getNewslettersOnly() ? View.VISIBLE : View.GONE);

		Button confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Analytics
			@Override
			public void onClick(View view) {
				// The presenter gets true only while the removal row is visible, so a box checked
				// by default counts only after the counts have shown the row.
				presenter.onConfirm(isDeleteAllChecked());
				ContextWrapper activity;
				if (isAdded()) {
					activity = getActivity();
				} else {
					activity = new StubContext();
				}
				String event = getConfirmAnalyticsKey() + "_Action";
				LinkedHashMap<String, String> params = new LinkedHashMap<>();
				if (!(activity instanceof StubContext)) {
					AnalyticsTracker.from(activity).logEvent(event, params);
				}
			}
		});

		Button closeButton = (Button) view.findViewById(R.id.btn_cancel);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Analytics
			@Override
			public void onClick(View view) {
				presenter.onCancel();
				ContextWrapper activity;
				if (isAdded()) {
					activity = getActivity();
				} else {
					activity = new StubContext();
				}
				String event = getCancelAnalyticsKey() + "_Action";
				LinkedHashMap<String, String> params = new LinkedHashMap<>();
				if (!(activity instanceof StubContext)) {
					AnalyticsTracker.from(activity).logEvent(event, params);
				}
			}
		});

		confirmationView = (TextView) view.findViewById(R.id.confirmation_text);
		ImageView imageView = (ImageView) view.findViewById(R.id.dialog_icon);

		// mutate() gives this view its own drawable state. When there is no context or no
		// drawable, the icon view is hidden.
		Drawable dialogIcon = getContext() != null ? getContext().getDrawable(R.drawable.ic_unsubscribe_mailing) : null;
		if (dialogIcon != null) {
			imageView.setImageDrawable(dialogIcon.mutate());
		} else {
			imageView.setVisibility(View.GONE);
		}

		// The first creation starts the presenter, applies the default checkbox state and shows
		// placeholder text with zero counts. A restore re-applies the saved texts, and
		// setRemoveText then also fades the progress bar and reveals the row.
		if (savedInstanceState == null) {
			presenter.start();
			removeCheckBox.setChecked(getRemoveByDefault());
			removeTextView.setText(buildRemoveText(0, 0));
		} else {
			// A text saved as null comes back as "" here, and the setters ignore it, so the view
			// keeps its current text.
			setConfirmationText(savedInstanceState.getString("confirmation_text", ""));
			setRemoveText(savedInstanceState.getString("remove_text", ""));
		}

		ContextWrapper activity;
		if (isAdded()) {
			activity = getActivity();
		} else {
			activity = new StubContext();
		}
		// For operation name Op this logs "OpDeleteAll_Show_View" once per view creation.
		String event = getViewAnalyticsKey() + "_View";
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		if (!(activity instanceof StubContext)) {
			AnalyticsTracker.from(activity).logEvent(event, params);
		}
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		// A missing request code is derived from the target request code before super.onAttach
		// runs.
		if (getRequestCode() == RequestCode.UNKNOWN) {
			int targetCode = getTargetRequestCode();
			setRequestCode(RequestCode.from(targetCode));
		}
		super.onAttach(activity);
		BaseMailActivity accessor = ActivityLocator.locate(activity, BaseMailActivity.class);
		contentHolder.setAccessor(accessor.getSimpleAccessor());
	}

	@Override
	public void onDetach() {
		// The accessor is cleared before super.onDetach so contentHolder drops it once the
		// activity is gone.
		contentHolder.clearAccessor();
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		contentHolder.detach();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// contentHolder writes its state into the same bundle, next to the two texts that
		// onCreateView reads back.
		contentHolder.save(outState);
		outState.putString("confirmation_text", confirmationText);
		outState.putString("remove_text", removeText);
		super.onSaveInstanceState(outState);
	}

	private boolean isDeleteAllChecked() {
		// removeLayout becomes visible only through showRemoveLayout, after setRemoveText has
		// received a non-empty text.
		return removeLayout.getVisibility() == View.VISIBLE && removeCheckBox.isChecked();
	}

	@Override
	public void showSpamWarning(String[] addresses) {
		// The addresses are joined and wrapped in one bold tag, so the inputs "one" and "two" give
		// "<b>one, two</b>", which setConfirmationText then renders as HTML.
		String list = "<b>" + TextUtils.join(", ", addresses) + "</b>";
		setConfirmationText(getString(R.string.messages_will_move_to_spam, list));
	}

	public void setConfirmationText(String text) {
		// Null or empty text is ignored. Otherwise the raw HTML is stored for onSaveInstanceState,
		// and the Spanned form is rendered with the mode flag on N and later or with the
		// one-argument form on older releases.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		confirmationText = text;
		Spanned spanned;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
		} else {
			spanned = Html.fromHtml(text);
		}
		confirmationView.setText(spanned);
	}

	@Override
	public void showCounts(int sendersCount, int messagesCount) {
		// The arguments are swapped on purpose to match buildRemoveText's order of messages first,
		// then senders.
		setRemoveText(buildRemoveText(messagesCount, sendersCount));
	}

	private String buildRemoveText(int messagesCount, int sendersCount) {
		// messagesCount both picks the plural form and fills the format, while sendersCount only
		// picks the form of its phrase, so 3 messages from 2 senders use the plural forms for 3
		// and 2.
		String messagesPlurals = getResources().getQuantityString(R.plurals.message, messagesCount);
		String sendersPlurals = getResources().getQuantityString(R.plurals.from_sender, sendersCount);
		return getString(R.string.remove_messages_from_recipients, messagesCount, messagesPlurals, sendersPlurals);
	}

	private void setRemoveText(String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		removeText = text;
		removeTextView.setText(text);
		// The row fades in only after the progress bar's fade-out ends, so the two never show at
		// the same time.
		hideProgress(new Runnable() {
			public void run() {
				showRemoveLayout();
			}
		});
	}

	private void hideProgress(@Nullable final Runnable callback) {
		// INVISIBLE rather than GONE keeps the bar's space in the layout, and the callback runs
		// only when the animation end is reached.
		progressBar.animate().alpha(0f).setDuration(getAnimDuration()).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				progressBar.setVisibility(View.INVISIBLE);
				if (callback != null) {
					callback.run();
				}
			}
		});
	}

	private void showRemoveLayout() {
		removeLayout.setVisibility(View.VISIBLE);
		// The alpha is reset to 0 first so the row fades in from fully transparent, even when it
		// was already visible.
		removeLayout.setAlpha(0f);
		removeLayout.animate().alpha(1f).setDuration(getAnimDuration());
	}

	private int getAnimDuration() {
		return getResources().getInteger(R.integer.config_dialog_anim_duration);
	}

	@Override
	public void isCancelAfterConfigChange() {
		// dismissAllowingStateLoss lets this run even after the state has been saved.
		sendResultCode(Activity.RESULT_CANCELED);
		dismissAllowingStateLoss();
	}

	@Override
	public void isOnlyAttachedAndSaved() {
		Intent data = new Intent();
		// The result carries the operation's editor factory so the receiver of the result can
		// continue with the operation.
		data.putExtra("editor_factory", getEditOperation().getEditorFactory());
		sendResult(Activity.RESULT_OK, data);
		dismissAllowingStateLoss();
	}

	@Override
	public void onOperationFailed() {
		SnackbarFactory.from(getContext()).builder().error().message(getString(R.string.operation_unsuccess)).shortDuration().show();
		// After the error snackbar, a failure goes through the same path as a cancel.
		isCancelAfterConfigChange();
	}

	@Override
	public void onOperationDone() {
		// Only the progress bar is hidden here, and no callback runs, so the removal row does not
		// appear from this path.
		hideProgress(null);
	}

	public String getViewAnalyticsKey() {
		return buildAnalyticsKey("Show");
	}

	public String getCancelAnalyticsKey() {
		return buildAnalyticsKey("Cancel");
	}

	public String getConfirmAnalyticsKey() {
		// This reads the checkbox alone: "Delete" when it is checked, "OriginOperationOnly" when
		// it is not.
		return buildAnalyticsKey(removeCheckBox.isChecked() ? "Delete" : "OriginOperationOnly");
	}

	public String getCheckedAnalyticsKey() {
		return buildAnalyticsKey(removeCheckBox.isChecked() ? "Checked" : "Unchecked");
	}

	public String buildAnalyticsKey(String postfix) {
		// With operation name Op and postfix "Cancel" this gives "OpDeleteAll_Cancel", and the
		// caller appends "_Action" or "_View".
		return String.format("%sDeleteAll_%s", getEditOperation().getName(), postfix);
	}
}
