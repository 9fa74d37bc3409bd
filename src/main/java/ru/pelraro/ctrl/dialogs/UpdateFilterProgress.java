/*
 * Progress dialog that saves changes to an existing mail filter and reports the outcome with
 * toasts. createWithParameters stores the filter parameters, the account login and the filter id
 * in the arguments, and UpdateFilterEvent reads them back in access and calls updateFilter on the
 * data manager. Both outcomes first dismiss the dialog and show any duplicate-filter warnings.
 * Success then returns RESULT_OK with the updated id, while error shows a failure toast and may
 * log an analytics event.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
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

public class UpdateFilterProgress extends BaseProgressDialog {

    public static BaseProgressDialog createWithParameters(String login, FilterParameters filterParameters, String id) {
        UpdateFilterProgress f = new UpdateFilterProgress();
        Bundle arguments = createArguments(0, R.string.filter_saving_progress);
        // These keys have to match the ones read back in UpdateFilterEvent.access.
        arguments.putSerializable("filter_parameters", filterParameters);
        arguments.putString("account_name", login);
        arguments.putString("filter_id", id);
        f.setArguments(arguments);
        return f;
    }

    @Override
    protected void createEvent() {
        runAccessEvent(new UpdateFilterEvent(this));
    }

    private void showAlreadyExistWarning(List<String> warnings) {
        // Null or empty warnings show nothing; otherwise the plural form follows the count and the
        // joined names fill the format, so two names give one toast that lists both.
        if (warnings != null && warnings.size() > 0) {
            String toShow = getResources().getQuantityString(R.plurals.filterAlreadyExist, warnings.size());
            Toast.makeText(getActivity(), String.format(toShow, ListFormatter.join(warnings)), Toast.LENGTH_LONG).show();
        }
    }

    private void onFilterUpdated(String id) {
        Toast.makeText(getActivity(), R.string.filter_has_been_changed, Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        // The id comes from the listener callback rather than from the "filter_id" argument.
        intent.putExtra("updated_filter_id", id);
        sendResult(Activity.RESULT_OK, intent);
    }

    @Analytics
    private void onFilterError(String error) {
        Toast.makeText(getActivity(), R.string.unable_to_change_filter, Toast.LENGTH_LONG).show();
        // When the fragment is detached, a new AnalyticsAware takes the place of the activity and
        // the instanceof check below skips logging; an attached activity that is itself
        // AnalyticsAware is skipped as well.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
        final Map<String, String> parameters = new LinkedHashMap<>();
        // String.valueOf turns a null error into the text "null" instead of failing.
        parameters.put("Error", String.valueOf(error));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("Settings_Filters_Error", parameters);
        }
    }

    private static class UpdateFilterEvent extends FilterDialogFragmentAccessEvent<UpdateFilterProgress, DataManager.UpdateFilterListener> {

        private static final long serialVersionUID = 3356667228099994405L;


        protected UpdateFilterEvent(UpdateFilterProgress fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            Bundle arguments = getOwnerOrThrow().getArguments();
            FilterParameters filterParameters = (FilterParameters) arguments.getSerializable("filter_parameters");
            String login = arguments.getString("account_name");
            String id = arguments.getString("filter_id");
            getDataManagerOrThrow().updateFilter(login, holder, filterParameters, id, this);
        }

        @NonNull
        @Override
        protected DataManager.UpdateFilterListener getCallHandler(@NonNull final UpdateFilterProgress progress) {
            return new DataManager.UpdateFilterListener() {
                @Override
                public void onSuccess(List<String> warnings, String id) {
                    dismissWithWarnings(warnings);
                    progress.onFilterUpdated(id);
                }

                @Override
                public void onError(List<String> warnings, String error) {
                    dismissWithWarnings(warnings);
                    progress.onFilterError(error);
                }

                // Used by both outcomes: the dialog is dismissed first, then the warning toast is
                // shown.
                private void dismissWithWarnings(List<String> warnings) {
                    progress.dismissAllowingStateLoss();
                    progress.showAlreadyExistWarning(warnings);
                }
            };
        }
    }

}
