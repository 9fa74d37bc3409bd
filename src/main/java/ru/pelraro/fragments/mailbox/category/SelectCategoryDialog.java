/*
 * Shows a dialog that lists mail categories for one message header and reports the choice to the
 * target fragment. newInstance puts the header, an initial view model built from it and the view
 * type into the arguments. onCreate builds the presenter from those arguments and the stored
 * configuration. onCreateDialog builds the list, asks the presenter to load categories, and
 * forwards item clicks and cancel to it. The presenter calls back setCategories to fill the
 * adapter, and one of the chosen callbacks to close the dialog. A meta-thread choice is returned
 * at once, while a transaction choice opens a confirmation dialog.
 */
package ru.pelraro.fragments.mailbox.category;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.fragments.adapter.CompositeListAdapter;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MetaThreadCategory;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.ListDialog;

public class SelectCategoryDialog extends ResultReceiverDialog implements SelectCategoryPresenter.View {


    /**
     * Created in onCreate, which runs before onCreateDialog, so the presenter exists by the time
     * the dialog is built.
     */
    private SelectCategoryPresenter presenter;
    /**
     * Created in onCreateDialog; setCategories adds sections to it, so it must exist before
     * categories arrive.
     */
    private CompositeListAdapter adapter;

    public static SelectCategoryDialog newInstance(HeaderInfo headerInfo, Context context, Configuration.CategoryChangeBehavior.ViewType type) {
        SelectCategoryDialog selectCategoryDialog = new SelectCategoryDialog();
        Bundle arguments = new Bundle();
        // This view model is read back in onCreateDialog and passed to loadCategories.
        arguments.putSerializable(Arguments.HIG_CAT_EXTRA, CategoryViewModelFactory.create(headerInfo, context));
        arguments.putSerializable(Arguments.HEADER_INFO, headerInfo);
        // Stored under CANCEL_EXTRA and read back by getViewType.
        arguments.putSerializable(Arguments.CANCEL_EXTRA, type);
        // Receives the bundle before setArguments, so anything it writes becomes part of the
        // dialog's arguments.
        selectCategoryDialog.markCancelAfterConfigChange(arguments);
        selectCategoryDialog.setArguments(arguments);
        return selectCategoryDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SelectCategoryPresenterImpl(this, getContext(), getHeaderInfo(),
                ConfigurationRepository.from(getContext()).getConfiguration(), getViewType());
    }

    private Configuration.CategoryChangeBehavior.ViewType getViewType() {
        return (Configuration.CategoryChangeBehavior.ViewType) getArguments().getSerializable(Arguments.CANCEL_EXTRA);
    }

    @Override
    public void setCategories(Map<ViewModel.Type, List<ViewModel>> viewModelsMap) {
        // The METATHREAD entry must be present in the map, since a missing one fails at isEmpty.
        List<ViewModel> metaThreadViewModels = viewModelsMap.get(ViewModel.Type.METATHREAD);

        // Sections are added in this order: meta-thread (only when non-empty), transaction, then
        // no-category. The second Section argument is true for the transaction section only when a
        // meta-thread section comes before it, and it is always true for the no-category section.
        if (!metaThreadViewModels.isEmpty()) {
            adapter.addSection(new CompositeListAdapter.Section(new SelectCategoryAdapter(getContext(), metaThreadViewModels)));
        }
        adapter.addSection(new CompositeListAdapter.Section(
                new SelectCategoryAdapter(getContext(), viewModelsMap.get(ViewModel.Type.TRANSACTION)),
                !metaThreadViewModels.isEmpty()));
        adapter.addSection(new CompositeListAdapter.Section(
                new SelectCategoryAdapter(getContext(), viewModelsMap.get(ViewModel.Type.NO_CATEGORY)), true));

    }

    @Override
    public void onMetaThreadCategoryChosen(@Nullable MetaThreadCategory metaThreadCategory) {
        // The dialog closes before the result is sent. RESULT_OK carries the meta-thread category,
        // which may be null.
        dismissAllowingStateLoss();
        sendResult(Activity.RESULT_OK, createResultIntent(metaThreadCategory));
    }

    @Override
    public void onTransactionCategoryChosen(@Nullable MailItemTransactionCategory mailCategory) {
        dismissAllowingStateLoss();
        // A transaction choice is not applied here. A confirmation dialog is shown instead,
        // targeting the same fragment with CHANGE_CATEGORY_WITH_FILTER, and the target also
        // receives result code 8500 with the chosen category.
        ConfirmSelectCategoryDialog confirmSelectCategoryDialog = ConfirmSelectCategoryDialog.newInstance(getHeaderInfo(), mailCategory, getViewType());
        confirmSelectCategoryDialog.setTargetWithRequestCode(getTargetFragment(), RequestCode.CHANGE_CATEGORY_WITH_FILTER);
        confirmSelectCategoryDialog.show(getFragmentManager(), "confirm");
        sendResult(8500, createResultIntent(mailCategory));
    }

    private HeaderInfo getHeaderInfo() {
        return (HeaderInfo) getArguments().getSerializable(Arguments.HEADER_INFO);
    }

    @NonNull
    private Intent createResultIntent(Serializable category) {
        Intent intent = new Intent();
        intent.putExtra(SelectCategoryDialog.Arguments.RESULT_CATEGORY, category);
        return intent;
    }

    @Override
    protected void onDialogDismissed() {
        presenter.logAction();
    }

    @Override
    protected void onConfigChangeCancel() {
        presenter.logAction();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListDialog.DialogBuilder builder = new ListDialog.DialogBuilder(getActivity(), R.style.SelectCategoryDialog);
        // Built with the builder's context, so the rows use the SelectCategoryDialog style.
        adapter = createAdapter(builder.getContext());
        builder.setTitle(R.string.mail_category)
                .setAdapter(adapter, null)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The negative button only tells the presenter; the presenter decides what
                        // happens next.
                        presenter.onCancel();
                    }
                });
        // This runs after the adapter is created, so setCategories has an adapter to fill even if
        // the presenter calls it before loadCategories returns.
        presenter.loadCategories((ViewModel) getArguments().getSerializable(Arguments.HIG_CAT_EXTRA));

        ListDialog dialog = builder.create();
        // Removing the divider and using a transparent selector means a pressed row draws no
        // default list highlight.
        dialog.getListView().setDivider(null);
        dialog.getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the composite adapter across all its sections, and the item
                // found there is cast back to a view model.
                presenter.onCategorySelected((ViewModel) adapter.getItem(position));
            }
        });
        // The plain Dialog held by ListDialog is what the fragment shows.
        return dialog.getDialog();
    }

    private CompositeListAdapter createAdapter(Context context) {
        return new CategoryListAdapter(context);
    }

    /**
     * RESULT_CATEGORY keys the result intent, and the other three constants key the dialog's
     * argument bundle.
     */
    public static class Arguments {

        public static final String RESULT_CATEGORY = "extra_selected_category";
        public static final String HIG_CAT_EXTRA = "hig_cat";
        public static final String CANCEL_EXTRA = "view_type";
        public static final String HEADER_INFO = "header_info";
    }
}
