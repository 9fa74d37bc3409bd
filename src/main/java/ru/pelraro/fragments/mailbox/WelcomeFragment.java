/*
 * Welcome screen that shows the account name taken from the hosting WelcomeActivity. Both of its
 * buttons close the activity: done sets RESULT_OK, and add account sets result code 2. An
 * ADD_ACCOUNT_FROM_CHOOSER activity result, whether OK or canceled, also finishes the activity
 * with RESULT_OK.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.WelcomeActivity;

public class WelcomeFragment extends MailboxBaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.welcome_fragment, container, false);

        TextView account = (TextView) content.findViewById(R.id.welcome_account);

        content.findViewById(R.id.welcome_done).setOnClickListener(new DoneClickListener());
        content.findViewById(R.id.welcome_add_account).setOnClickListener(new CancelClickListener());

        // The cast requires the host activity to be a WelcomeActivity.
        account.setText(((WelcomeActivity) getActivity()).getAccountName());

        return content;
    }

    private class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getActivity().setResult(Activity.RESULT_OK);
            finishActivity();
        }
    }

    private class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Result code 2 differs from both RESULT_OK (-1) and RESULT_CANCELED (0), so the
            // caller can tell this choice apart.
            getActivity().setResult(2);
            finishActivity();
        }
    }

    private void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void handleActivityResult(RequestCode requestCode, int resultCode, Intent intent) {
        // Base handling runs first, for every request code.
        super.handleActivityResult(requestCode, resultCode, intent);
        // Any other request code or result code leaves the activity open.
        if ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && requestCode == RequestCode.ADD_ACCOUNT_FROM_CHOOSER) {
            getActivity().setResult(Activity.RESULT_OK);
            finishActivity();
        }
    }

}
