/*
 * A confirmation for marking as spam whose message is passed as plain text. On confirm it opens a
 * follow-up dialog aimed at the same target fragment. That follow-up is either a delete-after-spam
 * confirmation or the address-book completion dialog, depending on whether the data manager
 * reports the REMOVE_AFTER_SPAM feature.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.fragments.DeleteAllConfirmDialog;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.impl.EditOperationFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MarkSpamAddressbookDialog")
public class MarkSpamAddressBookDialog extends RepeatDialogFragment {

    private static final Log LOG = Log.getLog(CheckSenderInAddressBookCompleteDialog.class);

    public static MarkSpamAddressBookDialog newInstance(String message,
                                                        EditorFactory editorFactory) {
        MarkSpamAddressBookDialog mMarkSpamAddressBookDialog = new MarkSpamAddressBookDialog();
        Bundle args = createArguments(R.string.mapp_mark_spam_dialog_title, message, editorFactory);
        mMarkSpamAddressBookDialog.setArguments(args);
        return mMarkSpamAddressBookDialog;
    }

    /**
     * Unlike dialogs that store a resource id, this stores the message text itself under
     * "message", and getMessageText returns it unchanged.
     */
    protected static Bundle createArguments(int id, String message, EditorFactory editorFactory) {
        Bundle arguments = RepeatDialogFragment.builder()
                .withTitle(id)
                .withEditorFactory(editorFactory)
                .build();
        arguments.putString("message", message);
        return arguments;
    }

    @Override
    protected String getMessageText() {
        return getArguments().getString("message");
    }

    @Override
    public boolean shouldShowCheckBox() {
        return false;
    }

    @Override
    protected void onConfirmHook() {
        // The follow-up reports to this dialog's target fragment with a request code derived from
        // the SPAM action and the current entity. commitAllowingStateLoss lets the add go through
        // even after the activity has saved its state.
        AbstractAccessDialogFragment completeDialogFragment = createCompleteDialog();
        completeDialogFragment.setTargetWithRequestCode(getTargetFragment(), EntityAction.SPAM.getCode(getEntity()));
        getFragmentManager().beginTransaction()
                .add(completeDialogFragment, "MarkSpamComplete")
                .commitAllowingStateLoss();
    }

    private AbstractAccessDialogFragment createCompleteDialog() {
        // The feature check receives whether the editor factory holds newsletters. When the
        // feature is supported, the configuration decides whether removal applies to newsletters
        // only and whether it is granted by default.
        if (getDataManager().isFeatureSupported(MailFeature.REMOVE_AFTER_SPAM, new MailFeature.RemoveAfterSpamParams(getContext(), getEditorFactory().hasNewsletters()))) {
            Configuration configuration = ConfigurationRepository.from(getContext()).getConfiguration();
            return DeleteAllConfirmDialog.newInstance(new EditOperationFactory(getEditorFactory()).spam(), configuration.isRemoveAfterSpamNewslettersOnly(), configuration.isRemoveAfterSpamGrantedByDefault());
        } else {
            return MarkSpamAddressBookCompleteDialog.newInstance(getEditorFactory());
        }
    }


}
