package ru.pelraro.ui.writemail;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.ui.BaseMailActivity;

/**
 * The compose screen: recipients, subject and text, queued for sending through the data manager
 * and then handed to SendMailService. Started by an action (reply, forward, feedback, ...) or by
 * class; a mailto: uri and the standard share extras fill the fields.
 */
public class WriteActivity extends BaseMailActivity {

    private EditText mTo;
    private EditText mSubject;
    private EditText mBody;

    public static Intent createIntent(String action) {
        return new Intent(action);
    }

    public static Intent createIntent(Context context, Class<? extends WriteActivity> activityClass) {
        return new Intent(context, activityClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_activity);
        mTo = (EditText) findViewById(R.id.to);
        mSubject = (EditText) findViewById(R.id.subject);
        mBody = (EditText) findViewById(R.id.body);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Restored fields keep what the user typed; the intent fills them only the first time.
        if (savedInstanceState == null) {
            fillFromIntent(getIntent());
        }
    }

    protected void fillFromIntent(Intent intent) {
        String[] emails = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (emails != null) {
            mTo.setText(TextUtils.join(", ", emails));
        }
        Uri data = intent.getData();
        if (data != null && "mailto".equals(data.getScheme())) {
            MailTo mailTo = MailTo.parse(data.toString());
            mTo.setText(mailTo.getTo());
            setIfPresent(mSubject, mailTo.getSubject());
            setIfPresent(mBody, mailTo.getBody());
        }
        setIfPresent(mSubject, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            mBody.setText(text);
        }
    }

    private static void setIfPresent(EditText field, String value) {
        if (!TextUtils.isEmpty(value)) {
            field.setText(value);
        }
    }

    protected void setTo(String to) {
        mTo.setText(to);
    }

    protected String createBody(String text) {
        return text;
    }

    void send() {
        String to = mTo.getText().toString().trim();
        if (to.isEmpty()) {
            mTo.setError(getString(R.string.write_no_recipients));
            return;
        }
        MailboxContext mailboxContext = getDataManager().getMailboxContext();
        if (mailboxContext == null || mailboxContext.getProfile() == null) {
            return;
        }
        final SendMessagePersistParamsImpl params = createParams(mailboxContext.getProfile().getLogin(), to);
        getDataManager().addMessageToQueueForSending(params, new DataManager.Callback<DataManager.SendMessageListener>() {
            @Override
            public void handle(DataManager.Call<DataManager.SendMessageListener> call) {
                call.call(new DataManager.SendMessageListener() {
                    @Override
                    public void onSuccess(SendMessagePersistParamsImpl persistParams) {
                        SendMailService.startSending(getApplicationContext(), persistParams);
                        finish();
                    }

                    @Override
                    public void onError() {
                        Toast.makeText(getApplicationContext(), R.string.sending_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    SendMessagePersistParamsImpl createParams(String login, String to) {
        String subject = mSubject.getText().toString();
        String body = createBody(mBody.getText().toString());
        SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
        params.setLogin(login);
        params.setFrom(login);
        params.setTo(to);
        params.setCc("");
        params.setBcc("");
        params.setSubject(subject.isEmpty() ? getString(R.string.mailbox_mailmessage_empty_subject) : subject);
        params.setMessageBodyPlain(body);
        params.setMessageBodyHtml(Html.toHtml(new SpannableString(body)));
        // A zero send date means "now", not a scheduled time.
        params.setSendDate(0L);
        params.setTransactionCategory(MailItemTransactionCategory.NO_CATEGORIES);
        params.setSendMessageType(SendMessageType.NEW_MAIL);
        params.setSendMessageReason(SendMessageReason.NEW_MAIL);
        return params;
    }
}
