/*
 * Presenter for the category picker: it builds the grouped list of choices, applies the user's
 * pick to the message and logs analytics. loadCategories stores a preset selection and hands the
 * view a map from type to models, highlighting any model equal to the preset. onCategorySelected
 * dispatches by type. The configuration's isAllowFilterCreation decides whether a transaction or
 * no-category choice is only passed to the view or applied at once through CommonDataManager. The
 * cancelled field stays null until onCategorySelected sets it false or onCancel sets it true, and
 * logAction reports that state.
 */
package ru.pelraro.fragments.mailbox.category;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.category.SelectCategoryPresenter.View.ViewModel;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.Configuration.CategoryChangeBehavior;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MetaThreadCategory;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.IsMetaThreadsEnabledForCurrentAccountEvaluator;

public class SelectCategoryPresenterImpl implements SelectCategoryPresenter {
	private final CategoryChangeBehavior.ViewType viewType;
	private View view;
	private HeaderInfo headerInfo;
	private Context context;
	private CategoryChangeBehavior changeBehavior;
	/**
	 * Null until the user picks (false) or cancels (true); read by logAction through isCancelled.
	 */
	private Boolean cancelled;
	/**
	 * The preset from loadCategories; every model built afterwards is compared with it by equals.
	 */
	private ViewModel selectedModel;

	public SelectCategoryPresenterImpl(@NonNull View view, Context context,
			HeaderInfo headerInfo, Configuration configuration, CategoryChangeBehavior.ViewType viewType) {
		this.view = view;
		this.context = context;
		this.headerInfo = headerInfo;
		changeBehavior = configuration.getCategoryChangeBehavior();
		this.viewType = viewType;
	}

	@Override
	public void loadCategories(ViewModel presetSelection) {
		// Stored before the map is built, because each model is highlighted by comparison with it.
		selectedModel = presetSelection;
		view.setCategories(buildCategoryMap());
	}

	private HashMap<ViewModel.Type, List<ViewModel>> buildCategoryMap() {
		HashMap<ViewModel.Type, List<ViewModel>> categoryMap = new HashMap<>();
		categoryMap.put(ViewModel.Type.METATHREAD, getMetaThreadModels());
		categoryMap.put(ViewModel.Type.TRANSACTION, getTransactionModels());
		// All three type keys are always present; the no-category group always holds exactly one
		// model, while the other two lists may be empty.
		categoryMap.put(ViewModel.Type.NO_CATEGORY, Collections.<ViewModel>singletonList(createNoCategoryModel()));
		return categoryMap;
	}

	private ViewModel createNoCategoryModel() {
		CategoryViewModel noCategoryModel = CategoryViewModel.noCategory(context);
		highlightIfSelected(noCategoryModel);
		return noCategoryModel;
	}

	private List<ViewModel> getTransactionModels() {
		// Fixed display order; a category whose transaction info is null is left out.
		List<MailItemTransactionCategory> transactionCategories = Arrays.asList(
				MailItemTransactionCategory.TRAVEL, MailItemTransactionCategory.EVENT,
				MailItemTransactionCategory.FINANCE, MailItemTransactionCategory.REGISTRATION,
				MailItemTransactionCategory.ORDER, MailItemTransactionCategory.FEES);
		ArrayList<ViewModel> transactionModels = new ArrayList<>();
		for (MailItemTransactionCategory category : transactionCategories) {
			MailItemTransactionCategory.TransactionInfo transactionInfo = category.getTransactionInfo();
			if (transactionInfo != null) {
				CategoryViewModel categoryViewModel = CategoryViewModel.from(category, transactionInfo, context);
				highlightIfSelected(categoryViewModel);
				transactionModels.add(categoryViewModel);
			}
		}
		return transactionModels;
	}

	private void highlightIfSelected(CategoryViewModel model) {
		// Matches on name resource and type; when selectedModel is null, equals returns false and
		// nothing is highlighted.
		if (model.equals(selectedModel)) {
			model.setHighlighted(true);
		}
	}

	private List<ViewModel> getMetaThreadModels() {
		// ids of the meta-thread categories offered for selection, in display order
		List<Long> categories = Arrays.asList(500013L, 500011L, 500012L);
		ArrayList<ViewModel> models = new ArrayList<>();
		Set<MetaThreadCategory> availableCategories = MetaThreadCategory.getAvailableCategories(context);
		for (Long categoryId : categories) {
			MetaThreadCategory category = MetaThreadCategory.from(categoryId);
			// An id is shown only if it maps to a category that is also in the available set; an
			// id missing from the set is skipped and the rest keep their order.
			if (category != null && availableCategories.contains(category)) {
				CategoryViewModel categoryViewModel = CategoryViewModel.from(category, context);
				highlightIfSelected(categoryViewModel);
				models.add(categoryViewModel);
			}
		}
		return models;
	}

	@Override
	public void onCategorySelected(ViewModel viewModel) {
		// Set before dispatch, so logAction treats any pick as ok.
		cancelled = false;
		CategoryViewModel model = (CategoryViewModel) viewModel;
		switch (viewModel.getType()) {
		case METATHREAD:
			applyMetaThreadCategory(model.getMetaThread());
			break;
		case TRANSACTION:
			applyTransactionCategory(model.getTransactionCategory());
			break;
		case NO_CATEGORY:
			onNoCategorySelected();
			break;
		default:
			throw new IllegalStateException("wrong cat");
		}
	}

	private void onNoCategorySelected() {
		// With filter creation allowed, the choice only goes to the view as a null transaction
		// category. Otherwise the message's category is dropped at once, the view is told null,
		// and the change is logged as no_category.
		if (changeBehavior.isAllowFilterCreation()) {
			view.onTransactionCategoryChosen((MailItemTransactionCategory) null);
		} else {
			view.onMetaThreadCategoryChosen((MetaThreadCategory) null);
			CommonDataManager.from(context).dropMailCategory(headerInfo.getMailMessageId(), false);
			logCategoryChange("no_category");
		}
	}

	private void applyTransactionCategory(MailItemTransactionCategory category) {
		if (changeBehavior.isAllowFilterCreation()) {
			view.onTransactionCategoryChosen(category);
		} else {
			// Without filter creation the change is applied to this message immediately and the
			// view receives a null meta-thread category.
			CommonDataManager.from(context).changeTransactionCategory(category, headerInfo.getMailMessageId(), false);
			view.onMetaThreadCategoryChosen((MetaThreadCategory) null);
		}
		// Relies on a non-null category, which holds for the TRANSACTION models built in
		// getTransactionModels.
		logCategoryChange(category.toString());
	}

	private void applyMetaThreadCategory(MetaThreadCategory metaThreadCategory) {
		view.onMetaThreadCategoryChosen(metaThreadCategory);
		// Meta-thread changes are always applied here; the filter-creation flag is passed through
		// as the third argument.
		CommonDataManager.from(context).changeMetaThreadCategory(metaThreadCategory.getCategoryInfo().getFolderId(),
				headerInfo.getMailMessageId(), changeBehavior.isAllowFilterCreation());
		logCategoryChange(metaThreadCategory.toString());
	}

	@Keep
	public CategoryViewModel getCurrentCategory() {
		// Rebuilt from the header on each call, so logging reflects the message's category at that
		// moment.
		return CategoryViewModelFactory.create(headerInfo, context);
	}

	@Override
	public void onCancel() {
		cancelled = true;
	}

	@Override
	@Analytics
	public void logAction() {
		Context context = getContext();
		Map<String, String> params = new LinkedHashMap<>();
		// This evaluator aborts when cancelled is false, so after a pick logAction logs nothing
		// and logCategoryChange supplies the event instead.
		PresenterResultEvaluator actionEvaluator = new PresenterResultEvaluator(isCancelled());
		params.put("action", String.valueOf(actionEvaluator.evaluate("")));
		boolean skipLog = actionEvaluator.abort();
		params.put("view_type", String.valueOf(getViewType()));
		IsMetaThreadsEnabledForCurrentAccountEvaluator metaThreadsEnabled = new IsMetaThreadsEnabledForCurrentAccountEvaluator(getContext());
		params.put("metathreads", String.valueOf(metaThreadsEnabled.evaluate("")));
		// Abort flags only accumulate: once one evaluator asks to skip, a later one cannot undo
		// it.
		if (!skipLog) {
			skipLog = metaThreadsEnabled.abort();
		}
		CategoryActionEvaluator categoryActionEvaluator = new CategoryActionEvaluator(getCurrentCategory());
		params.put("type", String.valueOf(categoryActionEvaluator.evaluate("")));
		if (!skipLog) {
			skipLog = categoryActionEvaluator.abort();
		}
		// An AnalyticsAware context also suppresses the event.
		if (!(context instanceof AnalyticsAware) && !skipLog) {
			AnalyticsTracker.from(context).logEvent("AddCategoryAlert_Action", params);
		}
	}

	@Keep
	public Context getContext() {
		return context;
	}

	@Keep
	public Boolean isCancelled() {
		return cancelled;
	}

	@Analytics
	private void logCategoryChange(String categoryName) {
		Context context = getContext();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("action", String.valueOf("add"));
		params.put("view_type", String.valueOf(getViewType()));
		IsMetaThreadsEnabledForCurrentAccountEvaluator accountEvaluator = new IsMetaThreadsEnabledForCurrentAccountEvaluator(getContext());
		params.put("metathreads", String.valueOf(accountEvaluator.evaluate("")));
		boolean skipLog = accountEvaluator.abort();
		CategoryActionEvaluator actionEvaluator = new CategoryActionEvaluator(getCurrentCategory());
		params.put("type", String.valueOf(actionEvaluator.evaluate("")));
		if (!skipLog) {
			skipLog = actionEvaluator.abort();
		}
		// Holds the picked category's toString, or no_category when the category was dropped.
		params.put("category", String.valueOf(categoryName));
		if (!(context instanceof AnalyticsAware) && !skipLog) {
			AnalyticsTracker.from(context).logEvent("AddCategoryAlert_Action", params);
		}
	}

	@Keep
	public CategoryChangeBehavior.ViewType getViewType() {
		return viewType;
	}

	static class PresenterResultEvaluator implements AnalyticsEvaluator {
		private Boolean cancelled;

		public PresenterResultEvaluator(Boolean cancelled) {
			this.cancelled = cancelled;
		}

		@Override
		public String evaluate(Object o) {
			return evaluate((String) o);
		}

		public String evaluate(String value) {
			// Maps null to void, true to cancel and false to ok.
			if (cancelled == null) {
				return "void";
			}
			return cancelled ? "cancel" : "ok";
		}

		public boolean abort() {
			// Skips only a picked result (false); a null or true result is logged.
			return cancelled != null && !cancelled;
		}
	}
}
