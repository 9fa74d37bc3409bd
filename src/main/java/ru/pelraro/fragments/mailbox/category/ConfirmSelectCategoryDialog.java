/*
 * Dialog that confirms a transaction category choice, or its removal, for one message and reports
 * the outcome to its result receiver. Its arguments carry the message header, an optional category
 * and a view type. onCreate derives the message's current category model from the header, and
 * onCreateDialog builds the content through CategoryConfirmationViewModelConverter and logs a view
 * event. The Done button sets the cancelled field to true and the confirm button sets it to false.
 * On dismissal, onDialogDismissed turns that field into an analytics action, a result code and an
 * Intent that carries the category.
 */
package ru.pelraro.fragments.mailbox.category;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.fragments.adapter.metathreads.DrawableTintHelper;
import ru.pelraro.mailbox.content.Configuration.CategoryChangeBehavior;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;

public class ConfirmSelectCategoryDialog extends ResultReceiverDialog {
	/**
	 * Tri-state: null until a button is pressed, true after Done, false after the confirm button;
	 * read when the dialog is dismissed.
	 */
	private Boolean cancelled;
	/**
	 * Computed from the header in onCreate; used only for the analytics type value.
	 */
	private CategoryViewModel category;

	public static ConfirmSelectCategoryDialog newInstance(HeaderInfo headerInfo,
			@Nullable MailItemTransactionCategory itemCategory, CategoryChangeBehavior.ViewType viewType) {
		ConfirmSelectCategoryDialog dialog = new ConfirmSelectCategoryDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable("header_info", headerInfo);
		if (itemCategory != null) {
			// Left out when null, so getTransactionCategory later returns null and the converter
			// shows the removal wording.
			bundle.putSerializable("transaction_cat", itemCategory);
		}
		bundle.putSerializable("view_type", viewType);
		dialog.markCancelAfterConfigChange(bundle);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceSate) {
		super.onCreate(savedInstanceSate);
		// Must run before onCreateDialog, which reads getCategory() for the analytics type.
		category = CategoryViewModelFactory.create(getHeaderInfo(), getContext());
	}

	@NonNull
	@Override
	@Analytics
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogBuilder builder = new DialogBuilder(getActivity());
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendDefaultResult();
					}
				}).setView(isOnlyAttachedAndSaved());
		Dialog dialog = builder.create().getDialog();
		// When the fragment is not added, an AnalyticsAware wrapper is used instead, and the
		// instanceof check below then suppresses the event.
		ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("view_type", String.valueOf(getViewType()));
		CategoryActionEvaluator actionEvaluator = new CategoryActionEvaluator(getCategory());
		params.put("type", String.valueOf(actionEvaluator.evaluate("")));
		// The category evaluator alone decides whether the view event is skipped.
		boolean skipLog = actionEvaluator.abort();
		if (!(context instanceof AnalyticsAware) && !skipLog) {
			AnalyticsTracker.from(context).logEvent("AddCategoryAlert_AddFilterAlert_View", params);
		}
		return dialog;
	}

	@Keep
	public CategoryViewModel getCategory() {
		return category;
	}

	@Override
	protected void sendDefaultResult() {
		// After Done, onDialogDismissed reports the action as no and the result as
		// RESULT_CANCELED.
		cancelled = true;
	}

	@Override
	protected void sendCancelResult() {
		// After the confirm button, onDialogDismissed reports the action as ok and the result as
		// RESULT_OK.
		cancelled = false;
	}

	static class ConfirmResultEvaluator implements AnalyticsEvaluator {
		private Boolean cancelled;

		public ConfirmResultEvaluator(Boolean cancelled) {
			this.cancelled = cancelled;
		}

		@Override
		public String evaluate(Object o) {
			// Casts its argument to String, so any other type throws ClassCastException; the
			// callers here pass an empty string.
			return evaluate((String) o);
		}

		public String evaluate(String value) {
			// Maps null to void, true to no and false to ok.
			if (cancelled == null) {
				return "void";
			}
			return cancelled ? "no" : "ok";
		}

		public boolean abort() {
			// Never suppresses the event, so only the category evaluator can skip it.
			return false;
		}
	}

	@Override
	@Analytics
	protected void onDialogDismissed() {
		ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("view_type", String.valueOf(getViewType()));
		ConfirmResultEvaluator resultEvaluator = new ConfirmResultEvaluator(isCancelled());
		params.put("action", String.valueOf(resultEvaluator.evaluate("")));
		boolean skipLog = resultEvaluator.abort();
		CategoryActionEvaluator actionEvaluator = new CategoryActionEvaluator(getCategory());
		params.put("type", String.valueOf(actionEvaluator.evaluate("")));
		if (!skipLog) {
			// Abort flags only accumulate: once one evaluator asks to skip, a later one cannot
			// undo it.
			skipLog = actionEvaluator.abort();
		}
		if (!(context instanceof AnalyticsAware) && !skipLog) {
			AnalyticsTracker.from(context).logEvent("AddCategoryAlert_AddFilterAlert_Action", params);
		}
		// A null flag (dismissed without a button) and true both give RESULT_CANCELED; only false
		// gives RESULT_OK. The Intent always carries the argument category, which may be null.
		sendResult(cancelled == null || cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, isCancelAfterConfigChange());
	}

	@Override
	protected void onConfigChangeCancel() {
		// A cancel caused by a configuration change takes the same logging and result path as a
		// normal dismissal.
		onDialogDismissed();
	}

	@Keep
	public Boolean isCancelled() {
		return cancelled;
	}

	@NonNull
	private Intent isCancelAfterConfigChange() {
		Intent result = new Intent();
		result.putExtra("transaction_cat", getTransactionCategory());
		return result;
	}

	/**
	 * Inflates the confirmation layout and fills the icon, tint, texts and button label from the
	 * converter's model.
	 */
	private View isOnlyAttachedAndSaved() {
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.confirm_category_dialog, null);
		CategoryConfirmationViewModel viewModel = CategoryConfirmationViewModelConverter.create(getTransactionCategory(), getHeaderInfo(), getContext());
		ImageView imgCategory = (ImageView) dialogView.findViewById(R.id.category_icon);
		// mutate gives this drawable its own state, so tinting it does not change other drawables
		// loaded from the same resource.
		Drawable drawable = VectorDrawableCompat.create(getResources(), viewModel.getDrawableResId(), null).mutate();
		DrawableTintHelper.tint(drawable, getResources().getColor(viewModel.getColorRes()));
		imgCategory.setImageDrawable(drawable);
		TextView mainText = (TextView) dialogView.findViewById(R.id.main_text);
		mainText.setText(viewModel.getMainText());
		TextView description = (TextView) dialogView.findViewById(R.id.description);
		description.setText(viewModel.getConfirmationText());
		Button confirmButton = (Button) dialogView.findViewById(R.id.btn_confirm);
		confirmButton.setText(viewModel.getButtonText());
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is set to false before dismissing, so onDialogDismissed sees a
				// confirmed choice and reports RESULT_OK.
				sendCancelResult();
				dismissAllowingStateLoss();
			}
		});
		return dialogView;
	}

	private HeaderInfo getHeaderInfo() {
		return getArguments().getParcelable("header_info");
	}

	private MailItemTransactionCategory getTransactionCategory() {
		return (MailItemTransactionCategory) getArguments().getSerializable("transaction_cat");
	}

	@Keep
	public CategoryChangeBehavior.ViewType getViewType() {
		return (CategoryChangeBehavior.ViewType) getArguments().getSerializable("view_type");
	}
}
