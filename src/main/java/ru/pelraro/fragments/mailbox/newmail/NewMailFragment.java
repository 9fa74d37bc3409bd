/*
 * Runs the compose screen: it builds the form, fills it once from the intent that opened it or
 * restores it from saved state, and turns it into SendMessagePersistParamsImpl queued through
 * CommonDataManager for sending or for drafts. fillFromIntent sets mSendMessageType,
 * mSendingModeMessageId, mDraftId and mQuoted, and may start an asynchronous load of the original
 * message. When the load succeeds, onOriginalMessageLoaded reads those same fields to decide on
 * recipients, the quote and attachments. mAttachments is the one list of files; each change to it
 * is followed by showAttachments, and createParams splits it when the letter is queued.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.adapter.ContactsAdapterFactory;
import ru.pelraro.fragments.mailbox.MailboxBaseFragment;
import ru.pelraro.fragments.mailbox.newmail.filepicker.AttachNavigator;
import ru.pelraro.fragments.mailbox.newmail.filepicker.AttachPicker;
import ru.pelraro.fragments.mailbox.newmail.filepicker.FilePicker;
import ru.pelraro.fragments.mailbox.newmail.filepicker.NavigatorImpl;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ContextualMailBoxFolder;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheEntryRemote;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.impl.SharedIntentParser;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.view.letterview.EditableLetterView;

/**
 * The compose form: recipients as bubbles, subject, text and attachments. The intent that opened
 * it fills it: a reply, reply all, forward or redirect of the message its NewMailParameters name
 * (loaded to quote it and to answer its senders), a share, a mailto: uri, a queued letter taken
 * back from sending (its text and files in NewMailParameters). Checked, then queued
 * through the data manager, as a letter of its SendMessageType or as a draft, and handed to
 * SendMailService. Attachments come from the sources NavigatorImpl opens.
 */
public class NewMailFragment extends MailboxBaseFragment implements AttachPicker {

    /**
     * These bundle keys are written in onSaveInstanceState and read back in onCreateView; changing
     * a key on only one side loses that piece of state when the fragment is recreated.
     */
    private static final String STATE_TO = "to";
    private static final String STATE_ATTACHMENTS = "attachments";
    private static final String STATE_TYPE = "send_message_type";
    private static final String STATE_MODE_MESSAGE_ID = "sending_mode_message_id";
    private static final String STATE_DRAFT_ID = "draft_id";

    private CompoundLetterView mTo;
    private EditText mSubject;
    private EditText mBody;
    private ViewGroup mAttachmentsView;
    /**
     * Holds local files added here and remote entries from a draft or a forwarded letter. A
     * restore replaces the whole list, showAttachments draws from it, and createParams splits it.
     */
    private ArrayList<MailAttacheEntry> mAttachments = new ArrayList<>();
    private AttachNavigator mNavigator;
    /**
     * Stays NEW_MAIL unless fillFromIntent or a restore changes it. It decides the subject prefix,
     * which recipients are taken over, whether the original is quoted, which attachments can be
     * removed and which are sent as server files.
     */
    private SendMessageType mSendMessageType = SendMessageType.NEW_MAIL;
    /**
     * The id of the letter being answered, forwarded or redirected; createParams sends it as the
     * sending mode id only when mDraftId is null.
     */
    private String mSendingModeMessageId;
    // The draft this letter was opened from: saved again it replaces it, sent it leaves Drafts.
    private String mDraftId;
    // The text already quotes the original (a letter taken back from sending).
    private boolean mQuoted;

    /**
     * Creates the views and wires their listeners, then restores any saved state here. Restoring
     * here is needed because onActivityCreated fills from the intent only when there is no saved
     * state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.write_activity, container, false);
        mTo = (CompoundLetterView) view.findViewById(R.id.to);
        mTo.getEditText().setHint(R.string.write_to_hint);
        // The hint belongs to the empty field: once To holds a bubble, the input after it shows none.
        mTo.setEditableLetterViewListener(new EditableLetterView.EditableLetterViewListener() {
            @Override
            public void onItemsChanged() {
                mTo.getEditText().setHint(mTo.getItemsCount() == 0 ? getString(R.string.write_to_hint) : null);
            }
        });
        mSubject = (EditText) view.findViewById(R.id.subject);
        mBody = (EditText) view.findViewById(R.id.body);
        mAttachmentsView = (ViewGroup) view.findViewById(R.id.attachments);
        // The navigator receives this fragment, which implements AttachPicker, so both the step
        // that opens a source and the data it returns come back through process.
        mNavigator = new NavigatorImpl(this, this);
        mTo.setAdapter(ContactsAdapterFactory.create(getContext(), null, ""));
        mTo.setFromEmailsListener(new FromEmailsListener(this));
        view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        view.findViewById(R.id.save_draft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reply or forward saved in drafts stays one: its type and the letter it answers go too.
                boolean answer = mSendMessageType == SendMessageType.REPLY || mSendMessageType == SendMessageType.REPLY_ALL
                        || mSendMessageType == SendMessageType.FORWARD;
                // Unlike send, this checks neither recipients nor addresses, so an empty or
                // half-written letter can still be saved; the recipients are copied into a new
                // list.
                queue(answer ? mSendMessageType : SendMessageType.DRAFT, true, new ArrayList<>(mTo.getEmails()));
            }
        });
        mTo.setAddListener(new CompoundLetterView.CompoundLetterViewAddListener() {
            @Override
            public void onAddClicked() {
                // The chosen contact comes back in onActivityResult under
                // SELECT_ADDRESS_FOR_TO_FIELD.
                startForResult(new Intent(getContext(), AddressBookActivity.class), RequestCode.SELECT_ADDRESS_FOR_TO_FIELD);
            }
        });
        view.findViewById(R.id.attach_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigator.attachFromFile();
            }
        });
        view.findViewById(R.id.attach_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null passes no earlier choices, so the gallery opens with nothing preselected.
                mNavigator.attachFromGallery(null);
            }
        });
        if (savedInstanceState != null) {
            // onSaveInstanceState writes this list every time, so any bundle that reaches this
            // point contains it.
            for (String email : savedInstanceState.getStringArrayList(STATE_TO)) {
                mTo.addItem(new EmailChipItem(email));
            }
            mSendMessageType = (SendMessageType) savedInstanceState.getSerializable(STATE_TYPE);
            mSendingModeMessageId = savedInstanceState.getString(STATE_MODE_MESSAGE_ID);
            mDraftId = savedInstanceState.getString(STATE_DRAFT_ID);
            // The list was stored as an ArrayList, so it comes back as one. The whole list is
            // replaced, and showAttachments then redraws it.
            mAttachments = (ArrayList<MailAttacheEntry>) savedInstanceState.getSerializable(STATE_ATTACHMENTS);
            showAttachments();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The intent is applied only on first creation. After recreation the bundle has already
        // restored the form, and applying the intent again would add its recipients and
        // attachments a second time.
        if (savedInstanceState == null) {
            ((WriteActivity) getActivity()).fillFromIntent(getActivity().getIntent());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_TO, mTo.getEmails());
        outState.putSerializable(STATE_TYPE, mSendMessageType);
        outState.putString(STATE_MODE_MESSAGE_ID, mSendingModeMessageId);
        outState.putString(STATE_DRAFT_ID, mDraftId);
        outState.putSerializable(STATE_ATTACHMENTS, mAttachments);
    }

    /**
     * The sources are read in a fixed order. Recipients accumulate from every source, while a
     * subject or body from a later source replaces an earlier one. For example, a mailto subject
     * "A" followed by EXTRA_SUBJECT "B" leaves "B". NewMailParameters are handled last, and only
     * one of their three branches runs.
     */
    public void fillFromIntent(Intent intent) {
        String[] emails = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (emails != null) {
            // The addresses are joined with commas so that Rfc822Tokenizer splits them as one
            // address list.
            addRecipients(TextUtils.join(",", emails));
        }
        Uri data = intent.getData();
        if (data != null && "mailto".equals(data.getScheme())) {
            // Parses the whole uri, which gives the recipients, subject and body of the mailto:
            // link.
            MailTo mailTo = MailTo.parse(data.toString());
            addRecipients(mailTo.getTo());
            setIfPresent(mSubject, mailTo.getSubject());
            setIfPresent(mBody, mailTo.getBody());
        }
        setIfPresent(mSubject, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        if (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // The parser may return null; in that case the share adds neither text nor files.
            NewMailParameters shared = SharedIntentParser.from(getContext()).parse(intent);
            if (shared != null) {
                setIfPresent(mBody, shared.getText());
                addAttachments(shared.getAttachments());
            }
        }
        NewMailParameters params = intent.getParcelableExtra("extra_new_mail_params");
        // For a draft, only mDraftId is set and the type stays NEW_MAIL. The recipients, subject,
        // body and files are filled in once the load completes.
        if (params != null && params.getHeaderInfo() != null && ContextualMailBoxFolder.isDraft(params.getHeaderInfo().getFolderId())) {
            mDraftId = params.getHeaderInfo().getMailMessageId();
            runAccessEvent(new LoadOriginalMessageEvent(this, mDraftId));
        } else if (params != null && params.getHeaderInfo() != null) {
            HeaderInfo header = params.getHeaderInfo();
            // This must run before createSubject, which chooses the Re:/Fwd: prefix from
            // mSendMessageType.
            mSendMessageType = getSendMessageType(intent);
            mSendingModeMessageId = header.getMailMessageId();
            mSubject.setText(createSubject(header.getSubject()));
            // The params text is set first; when the original loads, its quote is appended after
            // this text.
            setIfPresent(mBody, params.getText());
            runAccessEvent(new LoadOriginalMessageEvent(this, header.getMailMessageId()));
        } else if (params != null) {
            // A queued letter taken back from sending (SendMailService): its text and files, its type
            // with the letter it answers or forwards (also when it was being saved in drafts), or the
            // draft it leaves.
            SendMessageType type = (SendMessageType) intent.getSerializableExtra("extra_send_type");
            // && binds tighter than ||. NEW_MAIL, or DRAFT with reason DRAFT, restores a draft id.
            // Any other DRAFT changes nothing. Every other type restores the type and the letter
            // it answers. For example, REPLY with id "m1" sets mSendMessageType REPLY and
            // mSendingModeMessageId "m1".
            if (type == SendMessageType.NEW_MAIL
                    || type == SendMessageType.DRAFT && intent.getSerializableExtra("extra_send_reason") == SendMessageReason.DRAFT) {
                mDraftId = intent.getStringExtra("sending_message_id");
            } else if (type != SendMessageType.DRAFT) {
                mSendMessageType = type;
                mSendingModeMessageId = intent.getStringExtra("sending_message_id");
            }
            setIfPresent(mBody, params.getText());
            addAttachments(params.getAttachments());
            // mQuoted is set before the load starts, so onOriginalMessageLoaded adds only the
            // forwarded files and does not quote the text a second time.
            if (mSendMessageType == SendMessageType.FORWARD) {
                // The forwarded files are listed once the original loads; the text quotes it already.
                mQuoted = true;
                runAccessEvent(new LoadOriginalMessageEvent(this, mSendingModeMessageId));
            }
        }
    }

    /**
     * Actions are compared with string resources. Any other action is a reply, and it becomes
     * reply all only if the "reply_all" extra is true; the default is false.
     */
    private SendMessageType getSendMessageType(Intent intent) {
        if (getString(R.string.action_forward).equals(intent.getAction())) {
            return SendMessageType.FORWARD;
        }
        if (getString(R.string.action_redirect).equals(intent.getAction())) {
            return SendMessageType.REDIRECT;
        }
        return intent.getBooleanExtra("reply_all", false) ? SendMessageType.REPLY_ALL : SendMessageType.REPLY;
    }

    /**
     * The prefix check is case-sensitive and adds no second prefix. For REPLY, "Hi" becomes "Re:
     * Hi", "Re: Hi" stays as it is, null becomes "Re: ", and "RE: Hi" becomes "Re: RE: Hi".
     * REDIRECT and other types keep the subject unchanged.
     */
    private String createSubject(String subject) {
        String original = subject == null ? "" : subject;
        switch (mSendMessageType) {
            case REPLY:
            case REPLY_ALL:
                return original.startsWith("Re:") ? original : "Re: " + original;
            case FORWARD:
                return original.startsWith("Fwd:") ? original : "Fwd: " + original;
            default:
                return original;
        }
    }

    /**
     * The message answered or forwarded: its senders (and for reply all its other recipients, the
     * account's own address left out) become the recipients, its text the quote; a forward lists
     * the attachments that go with it. A draft fills the form with its own letter and files.
     */
    void onOriginalMessageLoaded(MailMessageContent content) {
        // The draft branch depends on mDraftId, which fillFromIntent sets before starting the
        // load. The draft's recipients are added to any already in To, not put in their place.
        if (mDraftId != null) {
            addRecipients(content.getTo());
            mSubject.setText(content.getSubject());
            mBody.setText(content.getBodyPlain());
            // The draft's files stay on the server, and go with the letter from there.
            for (Attach attach : content.getAttachList()) {
                mAttachments.add(new MailAttacheEntryRemote(attach));
            }
            showAttachments();
            return;
        }
        // The login may be null, in which case equalsIgnoreCase below never matches and no address
        // is left out.
        String login = getLogin();
        if (mSendMessageType == SendMessageType.REPLY || mSendMessageType == SendMessageType.REPLY_ALL) {
            // Reply-To is used when it is present; otherwise the reply goes to From.
            addRecipients(!TextUtils.isEmpty(content.getReplyTo()) ? content.getReplyTo() : content.getFrom());
        }
        if (mSendMessageType == SendMessageType.REPLY_ALL) {
            // A token is skipped when its address is empty, equals the login ignoring case, or is
            // already in To (an exact, case-sensitive match). For example, with From a@x already
            // added, To "a@x, me@x", CC "b@x" and login "me@x", only b@x is added.
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(content.getTo() + "," + content.getCC())) {
                if (!TextUtils.isEmpty(token.getAddress()) && !token.getAddress().equalsIgnoreCase(login)
                        && !mTo.getEmails().contains(token.getAddress())) {
                    mTo.addItem(new EmailChipItem(token.getAddress()));
                }
            }
        }
        // A redirect is never quoted, and mQuoted stops a second quote. The quote is appended
        // after whatever the body holds, following a newline.
        if (mSendMessageType != SendMessageType.REDIRECT && !mQuoted) {
            mBody.append("\n" + ReplyQuoteFormatter.format(getContext(), content, login));
        }
        if (mSendMessageType == SendMessageType.FORWARD) {
            // Kept with the files added here, so that the list redrawn after each one still shows them.
            for (Attach attach : content.getAttachList()) {
                mAttachments.add(new MailAttacheEntryRemote(attach));
            }
            showAttachments();
        }
    }

    /**
     * Only the address of each token is kept; a display name such as "Ann <a@x>" becomes "a@x".
     * Duplicates are not filtered out here.
     */
    private void addRecipients(String addresses) {
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(addresses)) {
            if (!TextUtils.isEmpty(token.getAddress())) {
                mTo.addItem(new EmailChipItem(token.getAddress()));
            }
        }
    }

    /**
     * Null or empty text leaves the field unchanged, so a later source without a value does not
     * wipe an earlier one.
     */
    private static void setIfPresent(EditText field, String value) {
        if (!TextUtils.isEmpty(value)) {
            field.setText(value);
        }
    }

    /**
     * Replaces all current recipients instead of adding to them.
     */
    public void setTo(String to) {
        mTo.clearRecipients();
        addRecipients(to);
    }

    /**
     * Sends once there is a recipient and every address is well formed.
     */
    void send() {
        // The error goes on the To input field. The loop stops at the first invalid address, so
        // only that one is reported.
        ArrayList<String> to = mTo.getEmails();
        if (to.isEmpty()) {
            mTo.getEditText().setError(getString(R.string.write_no_recipients));
            return;
        }
        for (String email : to) {
            if (!new EmailChipItem(email).isValid()) {
                mTo.getEditText().setError(getString(R.string.invalid_email, email));
                return;
            }
        }
        queue(mSendMessageType, false, to);
    }

    /**
     * If there is no mailbox context or profile, this returns without a message and nothing is
     * queued. The callback may arrive after the fragment has left its activity, which is why both
     * branches check getActivity.
     */
    private void queue(SendMessageType type, boolean draft, List<String> to) {
        MailboxContext mailboxContext = CommonDataManager.from(getContext()).getMailboxContext();
        if (mailboxContext == null || mailboxContext.getProfile() == null) {
            return;
        }
        // Recipients are joined with ", ", so ["a@x", "b@x"] becomes "a@x, b@x".
        final SendMessagePersistParamsImpl params = createParams(mailboxContext.getProfile().getLogin(), TextUtils.join(", ", to), type, draft);
        CommonDataManager.from(getContext()).addMessageToQueueForSending(params, new DataManager.Callback<DataManager.SendMessageListener>() {
            @Override
            public void handle(DataManager.Call<DataManager.SendMessageListener> call) {
                call.call(new DataManager.SendMessageListener() {
                    @Override
                    public void onSuccess(SendMessagePersistParamsImpl persistParams) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            // The service is started with the application context because the
                            // activity finishes on the next line.
                            SendMailService.startSending(activity.getApplicationContext(), persistParams);
                            activity.finish();
                        }
                    }

                    @Override
                    public void onError() {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.sending_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * The HTML body is the plain body run through Html.toHtml, which escapes it. Cc is always
     * empty.
     */
    SendMessagePersistParamsImpl createParams(String login, String to, SendMessageType type, boolean draft) {
        String subject = mSubject.getText().toString();
        String body = ((WriteActivity) getActivity()).createBody(mBody.getText().toString());
        SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
        params.setLogin(login);
        params.setFrom(login);
        params.setTo(to);
        params.setCc("");
        // With "blind copy to myself" on, a sent letter (not a draft) carries the account in bcc.
        params.setBcc(!draft && BaseSettingsActivity.isBlindCopyEnabled(getContext()) ? login : "");
        // Only an empty subject is replaced; a subject made only of spaces is sent as it is.
        params.setSubject(subject.isEmpty() ? getString(R.string.mailbox_mailmessage_empty_subject) : subject);
        params.setMessageBodyPlain(body);
        params.setMessageBodyHtml(Html.toHtml(new SpannableString(body)));
        // A zero send date means "now", not a scheduled time.
        params.setSendDate(0L);
        params.setTransactionCategory(MailItemTransactionCategory.NO_CATEGORIES);
        params.setSendMessageType(type);
        // Saved in drafts, a reply or forward, or a draft saved again (an edited draft, it replaces
        // the old one), has the reason DRAFT; sent, a letter from a draft names the draft it leaves.
        params.setSendMessageReason(draft && (type != SendMessageType.DRAFT || mDraftId != null) ? SendMessageReason.DRAFT : SendMessageReason.NEW_MAIL);
        // A draft id takes precedence, so a reply reopened from drafts names its draft here, not
        // the letter it answers.
        params.setSendingModeMessageId(mDraftId != null ? mDraftId : mSendingModeMessageId);
        // Files added here are read and sent; a draft's, already on the server, are named; a forward's
        // go with it by the forwarded letter's id.
        ArrayList<MailAttacheEntry> added = new ArrayList<>();
        ArrayList<MailAttacheEntry> onServer = new ArrayList<>();
        for (MailAttacheEntry entry : mAttachments) {
            if (entry.isLocal()) {
                added.add(entry);
            } else if (mSendMessageType != SendMessageType.FORWARD) {
                onServer.add(entry);
            }
        }
        params.saveAttachmentsEditorState(new AttachmentsEditor.State(null, null, added, null, onServer, null, null));
        return params;
    }

    /**
     * Returns null when there is no mailbox context or profile.
     */
    private String getLogin() {
        MailboxContext mailboxContext = CommonDataManager.from(getContext()).getMailboxContext();
        return mailboxContext != null && mailboxContext.getProfile() != null ? mailboxContext.getProfile().getLogin() : null;
    }

    /**
     * Given an action, this only runs it. Otherwise an "EXT_FILE_SET" list of paths is preferred
     * over a single data uri. If neither is present, nothing is added.
     */
    @Override
    public void process(@Nullable Intent data, @Nullable FilePicker.Action action) {
        if (action != null) {
            action.execute();
            return;
        }
        Serializable files = data == null ? null : data.getSerializableExtra("EXT_FILE_SET");
        if (files instanceof Iterable) {
            List<MailAttacheEntry> entries = new ArrayList<>();
            for (Object path : (Iterable<?>) files) {
                // Each element's string form is used as a path; for a missing file, File.length
                // gives 0, so that entry counts as 0 bytes.
                File file = new File(String.valueOf(path));
                entries.add(new MailAttacheEntryLocalFile(file.length(), file.getName(), Uri.fromFile(file)));
            }
            addAttachments(entries);
        } else if (data != null && data.getData() != null) {
            addAttachments(SharedIntentParser.from(getContext()).parse(data).getAttachments());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RequestCode code = RequestCode.from(requestCode);
        // Results from the three attach sources go back to the navigator, which hands them on to
        // process; results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK && (code == RequestCode.GET_ATTACH_FROM_FILE_BROWSER
                || code == RequestCode.GET_ATTACH_FROM_GALLERY_BROWSER || code == RequestCode.GET_ATTACH_FROM_ANOTHER_APP)) {
            mNavigator.attachIntent(data);
        } else if (resultCode == Activity.RESULT_OK && code == RequestCode.SELECT_ADDRESS_FOR_TO_FIELD) {
            // The address book hands back the chosen contact's address.
            mTo.addItem(new EmailChipItem(data.getStringExtra("contact_email")));
        }
    }

    /**
     * Adds the attachments unless they take the letter past the size the validator allows.
     */
    void addAttachments(List<MailAttacheEntry> entries) {
        long size = 0;
        for (MailAttacheEntry entry : mAttachments) {
            size += entry.getFileSizeInBytes();
        }
        for (MailAttacheEntry entry : entries) {
            size += entry.getFileSizeInBytes();
        }
        UserDataValidator.Result result = new AttachmentsSizeValidator().getValidationResult(size);
        if (result.isError()) {
            Toast.makeText(getContext(), result.getErrorMessage(getContext()), Toast.LENGTH_LONG).show();
            return;
        }
        mAttachments.addAll(entries);
        showAttachments();
    }

    private void showAttachments() {
        // Rows are rebuilt from scratch from mAttachments each time, so the list and the screen
        // cannot drift apart.
        mAttachmentsView.removeAllViews();
        for (final MailAttacheEntry entry : mAttachments) {
            // Only a forward's remote files are fixed in place; a draft's remote files, whose type
            // is NEW_MAIL, can still be removed.
            boolean forwarded = mSendMessageType == SendMessageType.FORWARD && !entry.isLocal();
            addAttachmentView(entry.getFullName(), entry.getFileSizeInBytes(), forwarded ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAttachments.remove(entry);
                    showAttachments();
                }
            });
        }
    }

    /**
     * @param removeListener null for an attachment that can't be removed (one of a forwarded
     *                       message)
     */
    private void addAttachmentView(String name, long size, @Nullable View.OnClickListener removeListener) {
        // The row is inflated against the container to get its layout params but not attached, and
        // addView attaches it.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.new_mail_attachment_item, mAttachmentsView, false);
        ((TextView) row.findViewById(R.id.title)).setText(name + " (" + Formatter.formatShortFileSize(getContext(), size) + ")");
        View remove = row.findViewById(R.id.remove);
        // GONE rather than INVISIBLE, so a fixed row leaves no empty space where the button would
        // be.
        remove.setVisibility(removeListener == null ? View.GONE : View.VISIBLE);
        remove.setOnClickListener(removeListener);
        mAttachmentsView.addView(row);
    }

    /**
     * Loads the message a reply, forward or redirect starts from, and hands it to the form.
     */
    private static class LoadOriginalMessageEvent extends FragmentAccessEvent<NewMailFragment, DataManager.GetMailMessageContentListener> {
        private static final long serialVersionUID = -3204561128411578413L;

        private final String mMessageId;

        LoadOriginalMessageEvent(NewMailFragment owner, String messageId) {
            super(owner);
            mMessageId = messageId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The result is delivered to the listener from getCallHandler.
            getDataManagerOrThrow().getMailMessage(holder, mMessageId, this, RequestInitiator.MANUAL);
        }

        @NonNull
        @Override
        protected DataManager.GetMailMessageContentListener getCallHandler(@NonNull final NewMailFragment owner) {
            return new DataManager.GetMailMessageContentListener() {
                @Override
                public void onSuccess(MailMessageContent content) {
                    owner.onOriginalMessageLoaded(content);
                    onEventComplete();
                }

                @Override
                public void onError() {
                    // On failure the form keeps only what the intent gave it: no quote, no
                    // recipients taken from the original and no forwarded files.
                    onEventComplete();
                }
            };
        }
    }
}
