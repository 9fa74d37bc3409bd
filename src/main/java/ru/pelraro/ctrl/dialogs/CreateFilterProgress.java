/*
 * Saves a new filter for an account while an untitled progress dialog is shown. newInstance puts
 * the filter parameters and the login into the arguments, and CreateFilterEvent reads them back
 * when the data manager is accessed. On success the dialog closes, reports filters that already
 * exist and sends RESULT_OK to its target. On either error it closes, shows a failure toast and
 * logs the error, and sends no result code.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.utils.strings.ListFormatter;

/**
 * Progress dialog that creates a new filter; RESULT_OK goes to the target once it is created.
 */
public class CreateFilterProgress extends BaseProgressDialog {

    public static BaseProgressDialog newInstance(FilterParameters filterParameters, String login) {
        CreateFilterProgress f = new CreateFilterProgress();
        // A title of 0 leaves the dialog untitled.
        Bundle arguments = createArguments(0, R.string.filter_saving_progress);
        arguments.putSerializable("filter_parameters", filterParameters);
        arguments.putString("account_name", login);
        f.setArguments(arguments);
        return f;
    }

    @Override
    protected void createEvent() {
        runAccessEvent(new CreateFilterEvent(this));
    }

    private void showAlreadyExistWarning(List<String> warnings) {
        if (warnings != null && warnings.size() > 0) {
            // The plural form is chosen by the count, so one existing filter and several existing
            // filters get different wording.
            String toShow = getResources().getQuantityString(R.plurals.filterAlreadyExist, warnings.size());
            Toast.makeText(getActivity(), String.format(toShow, ListFormatter.join(warnings)), Toast.LENGTH_LONG).show();
        }
    }

    @Analytics
    private void onFilterError(String error) {
        Toast.makeText(getActivity(), R.string.unable_to_create_filter, Toast.LENGTH_LONG).show();
        // When the dialog is no longer added, a bare AnalyticsAware is used instead, which the
        // check below turns into no logging at all.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
        final Map<String, String> parameters = new LinkedHashMap<>();
        // String.valueOf turns a null error, as passed by the no-argument onError, into the text
        // "null".
        parameters.put("Error", String.valueOf(error));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("Settings_Filters_Error", parameters);
        }
    }

    private static class CreateFilterEvent extends FilterDialogFragmentAccessEvent<CreateFilterProgress, DataManager.CreateFilterListener> {

        private static final long serialVersionUID = 1L;

        protected CreateFilterEvent(CreateFilterProgress fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            Bundle arguments = getOwnerOrThrow().getArguments();
            // These values are read inside access rather than kept in the event, so they come from
            // the current owner's arguments.
            FilterParameters filterParameters = (FilterParameters) arguments.getSerializable("filter_parameters");
            String login = arguments.getString("account_name");
            getDataManagerOrThrow().createFilter(login, holder, filterParameters, this);
        }

        @NonNull
        @Override
        protected DataManager.CreateFilterListener getCallHandler(@NonNull final CreateFilterProgress progress) {
            return new DataManager.CreateFilterListener() {
                @Override
                public void onSuccess(List<String> warnings) {
                    progress.dismissAllowingStateLoss();
                    // Warnings are reported even on success; a null or empty list shows nothing.
                    progress.showAlreadyExistWarning(warnings);
                    progress.sendResultCode(Activity.RESULT_OK);
                }

                @Override
                public void onError() {
                    progress.dismissAllowingStateLoss();
                    progress.onFilterError(null);
                }

                @Override
                public void onError(List<String> warnings, String errorMessage) {
                    progress.dismissAllowingStateLoss();
                    progress.showAlreadyExistWarning(warnings);
                    progress.onFilterError(errorMessage);
                }
            };
        }
    }
}
