/*
 * Base dialog that returns results either to a target fragment through onActivityResult or, when
 * there is none, to an activity implementing DialogResultReceiver. Results are keyed by a
 * RequestCode that is kept in instance state. Lifecycle steps are recorded in an ordered history,
 * so a result can still reach a target fragment that is not added while the dialog has only been
 * attached and saved. During a configuration change the dialog can cancel and dismiss itself on
 * pause, and the dismissal hook is skipped in that case.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ResultReceiverDialog")
public class ResultReceiverDialog extends DialogFragment {

    private enum State {
        SAVE_STATE, RESTORE_STATE, ATTACH, DETACH
    }

    public interface DialogResultReceiver {
        void onDialogResult(RequestCode requestCode, int resultCode, Intent data);
    }

    private static final Log LOG = Log.getLog(ResultReceiverDialog.class);
    private DialogResultReceiver receiver;
    private RequestCode requestCode = RequestCode.UNKNOWN;
    private boolean isChangingConfig;

    /**
     * Insertion-ordered and free of duplicates: it is cleared and restarted with ATTACH on each
     * attach, then SAVE_STATE and DETACH are appended at most once each.
     */
    private final Set<String> stateHistory = new LinkedHashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation, onAttach runs before onCreate while the field is still UNKNOWN, so
            // the activity can only be bound here, once the saved code is restored.
            int requestCodeId = savedInstanceState.getInt("request_code", 0);
            requestCode = RequestCode.from(requestCodeId);
            // The activity is taken as receiver only when no target fragment is set and the code
            // is known, mirroring onAttach.
            if (receiver == null && getTargetFragment() == null
                    && getActivity() instanceof DialogResultReceiver && requestCode != RequestCode.UNKNOWN) {
                receiver = (DialogResultReceiver) getActivity();
            }
        }
    }

    private boolean isCancelAfterConfigChange() {
        Bundle arguments = getArguments();
        // Missing arguments mean the dialog survives configuration changes.
        return arguments != null
                && arguments.getBoolean("cancel_after_change_config", false);
    }

    protected void markCancelAfterConfigChange(Bundle bundle) {
        // Meant for a bundle that later becomes the arguments, because isCancelAfterConfigChange
        // reads the flag from getArguments().
        bundle.putBoolean("cancel_after_change_config", true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With a target fragment no receiver is bound; sendResult delivers to that fragment
        // instead.
        if (getTargetFragment() == null) {
            if (activity instanceof DialogResultReceiver && requestCode != RequestCode.UNKNOWN) {
                receiver = (DialogResultReceiver) activity;
            } else {
                LOG.w("You must call setTargetFragment(android.support.v4.app.Fragment fragment, " +
                        "RequestCode requestCode) or implement ResultReceiverDialog." +
                        "DialogResultReceiver and " + "call setRequestCode(RequestCode requestCode)", new Throwable());
            }
        }
        stateHistory.clear();
        stateHistory.add(State.ATTACH.toString());
        LOG.d("onAttach" + this);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        LOG.d("onViewStateRestored" + this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no result reaches an activity after detachment.
        receiver = null;
        stateHistory.add(State.DETACH.toString());
        LOG.d("onDetach" + this);
    }

    public void setRequestCode(RequestCode code) {
        requestCode = code;
    }

    public RequestCode getRequestCode() {
        return requestCode;
    }

    protected void sendCancelResult() {
        sendResultCode(Activity.RESULT_OK);
    }

    /**
     * Posts a canceled result, only when the fragment is shown as a dialog.
     */
    protected void sendDefaultResult() {
        if (getShowsDialog()) {
            sendResultCode(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public void onPause() {
        Activity activity = getActivity();
        //noinspection SimplifiableIfStatement
        if(activity == null) {
            isChangingConfig = false;
        } else {
            // Recomputed on each pause so onDismiss can tell a configuration-change dismissal from
            // any other; onResume clears it again.
            isChangingConfig = activity.isChangingConfigurations();
        }
        if (isChangingConfig && isCancelAfterConfigChange()) {
            onConfigChangeCancel();
            dismissAllowingStateLoss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isChangingConfig = false;
    }

    protected void onConfigChangeCancel() {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // While a configuration change is under way, onDialogDismissed is not called.
        if (!isChangingConfig) {
            onDialogDismissed();
        }
        super.onDismiss(dialog);
    }

    protected void onDialogDismissed() {
    }

    protected void sendResultCode(int code) {
        sendResult(code, new Intent());
    }

    protected void sendResult(int code, Intent data) {
        // fillResultIntent runs first, so subclass extras are present on both delivery paths.
        fillResultIntent(data, code);
        if (getTargetFragment() == null) {
            // Without a target fragment and without a receiver, the result is dropped.
            if (receiver != null) {
                receiver.onDialogResult(requestCode, code, data);
            }
        } else {
            // For example, the history [ATTACH, SAVE_STATE] allows delivery to a target that is
            // not added, while [ATTACH, SAVE_STATE, DETACH] does not.
            if (getTargetFragment().isAdded() || isOnlyAttachedAndSaved()) {
                LOG.d("sendResult" + this);
                // A copy of the history is attached under "state_meta_data_key".
                data.putExtra("state_meta_data_key", new ArrayList<String>(stateHistory));
                getTargetFragment().onActivityResult(getTargetRequestCode(), code, data);
            }
        }
    }

    /**
     * Adds the dialog's own extras to every result before it is delivered.
     */
    protected void fillResultIntent(Intent intent, int resultCode) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as its id; onCreate maps it back with RequestCode.from.
        outState.putInt("request_code", requestCode.id());
        stateHistory.add(State.SAVE_STATE.toString());
        LOG.d("onSaveInstanceState" + this);
    }

    protected DialogResultReceiver getResultReceiver() {
        return receiver;
    }

    public void setTargetFragment(Fragment fragment, RequestCode code) {
        // Passes code.id() as the target request code, which sendResult forwards through
        // getTargetRequestCode; the requestCode field is not changed here.
        setTargetFragment(fragment, code.id());
    }

    /**
     * Sets the target and keeps the request code too, so an activity receiver gets the same code
     * when there is no target fragment.
     */
    public void setTargetWithRequestCode(Fragment fragment, RequestCode code) {
        setRequestCode(code);
        setTargetFragment(fragment, code);
    }

    private boolean isOnlyAttachedAndSaved() {
        List<String> states = new ArrayList<>(stateHistory);
        return states.size() == 2 && states.get(0).equals(State.ATTACH.toString()) && states.get(1).equals(State.SAVE_STATE.toString());
    }
}
