/*
 * Runs mail actions that arrive as intents, such as marking read, flagging, spam, moving,
 * archiving and replying, in a started service that cannot be bound. onStartCommand passes each
 * intent to handleIntent. handleIntent reads the account and mail ids, clears the related
 * notification and turns the action into an event. submitEvent records the event in eventWatcher
 * and hands it to the accessor, which later calls the event's access method. Access errors
 * reported to an event are forwarded to the service, which shows an error notification. When an
 * event completes, onEventFinished removes it, and the service stops itself once the watcher is
 * empty.
 */
package ru.pelraro.mailapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessEvent;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.DataManagerAccessProcessor;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FolderResolveProcessor;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.QuasiHashSetDetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.util.push.NotificationIntentFactory;

@LogConfig(logTag = "MailServiceImpl", logLevel = Level.D)
public class MailServiceImpl extends Service implements AccessibilityErrorDelegate, DataManagerAccessProcessor.Host, FolderResolveProcessor.Host {

    private static final Log logger = Log.getLog(MailServiceImpl.class);

    /**
     * Holds every submitted event that has not yet finished; the service stops itself only when
     * this watcher is empty, and onDestroy detaches it.
     */
    private final DetachableWatcher<MailServiceImpl> eventWatcher = new QuasiHashSetDetachableWatcher<>();
    /**
     * Latest start id from onStartCommand; Service.stopSelf(int) stops the service only if no
     * newer start has arrived since, so a late-finishing event cannot stop a service that was
     * started again.
     */
    private int lastStartId;
    private CommonDataManager dataManager;
    private SimpleAccessor accessor;
    /**
     * Set to true in onCreate once the accessor exists and to false in onDestroy; submitEvent
     * ignores events while it is false.
     */
    private boolean ready;

    /**
     * Account from the most recently handled intent. dismissNotification and the pin, permission
     * and accessibility error notifications read this field rather than an account carried by the
     * failing event.
     */
    private String account;
    private final DataManagerAccessProcessor accessProcessor = new DataManagerAccessProcessor();
    private final FolderResolveProcessor folderResolver = new FolderResolveProcessor();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so work arrives only through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reuses the application's data manager. Both processors get this service as host before
        // the accessor is built, so errors reported during the first access already have somewhere
        // to go.
        dataManager = ((MailApplication) getApplication()).getDataManager();
        accessProcessor.setHost(this);
        folderResolver.setHost(this);
        accessor = new SimpleAccessorWrapper(new SimpleAccessor(this, dataManager));
        ready = true;
    }

    @Override
    public DataManager getDataManager() {
        return getCommonDataManager();
    }

    /**
     * Starts an event at most once. The event is attached to the service and passed to
     * accessor.access as both arguments only when addOrThrow hands back this same instance; any
     * other returned instance leaves the new event unstarted.
     */
    void submitEvent(ServiceAccessEvent event) {
        // Before onCreate or after onDestroy, events are dropped silently, so no onEventFinished
        // call and no stop follow from them.
        if (!ready) {
            return;
        }
        if (eventWatcher.addOrThrow(event) == event) {
            event.onAttach(this);
            accessor.access(event, event);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Saved before the early return so that later stopSelf(lastStartId) calls refer to this
        // start.
        lastStartId = startId;
        // A null intent carries no action, so there is nothing to do and this start is stopped at
        // once.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        handleIntent(intent);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to deliver a null intent.
        return START_NOT_STICKY;
    }

    void handleIntent(Intent intent) {
        // The account must be set before dismissNotification, which reads the field. A missing or
        // empty account throws IllegalArgumentException before any notification is touched.
        account = getAccount(intent);
        dismissNotification(intent);
        String action = intent.getAction();
        logger.d("action = " + action);
        // Each action maps to one handler. Both mark-read actions end in the same unread-unset
        // event and differ only in the analytics they log.
        if ("ru.pelraro.mailapp.service.MARK_READ_MAIL".equals(action)) {
            markRead(account, getMails(intent));
        } else if ("ru.pelraro.mailapp.service.MARK_READ_MAIL_SINGLE".equals(action)) {
            markSingleRead(account, getSmartChoicesFlag(intent), getMails(intent));
        } else if ("ru.pelraro.mailapp.service.REMOVE_MAIL".equals(action)) {
            deleteMails(account, getSmartChoicesFlag(intent), getMails(intent));
        } else if ("ru.pelraro.mailapp.service.MARK_FLAG_MAIL".equals(action)) {
            markFlagged(account, getSmartChoicesFlag(intent), getMails(intent));
        } else if ("ru.pelraro.mailapp.service.MARK_SPAM_MAIL".equals(action)) {
            markSpam(account, getSmartChoicesFlag(intent), getMails(intent));
        } else if ("ru.pelraro.mailapp.service.ARCHIVE_MAIL".equals(action)) {
            archiveMails(account, getSmartChoicesFlag(intent), getMails(intent));
        } else if ("ru.pelraro.mailapp.service.REPLY_MAIL".equals(action)) {
            handleReply(intent, account);
        } else {
            // Unknown actions throw, and the exception propagates out of onStartCommand.
            throw new IllegalArgumentException("unknown action in intent " + action);
        }
    }

    /**
     * For a reply, only the smart-reply notification of the first mail id is closed; for every
     * other action, all the given message ids are cleared for the account.
     */
    private void dismissNotification(Intent intent) {
        String[] mails = intent.getStringArrayExtra("mails");
        if ("ru.pelraro.mailapp.service.REPLY_MAIL".equals(intent.getAction())) {
            NotificationHandler.from(getContext())
                    .closeNotificationWithSmartReply(account, mails[0]);
        } else {
            ClearNotificationParams params = new ClearNotificationParams.Builder(account)
                    .setMessageIds(mails)
                    .build();
            NotificationHandler.from(getContext())
                    .clearNotification(params);
        }
    }

    /**
     * Submits the same unread-unset event as markRead, then logs Push_Action with Action
     * MarkSingle and the smart-choices flag ("true", "false" or "none").
     */
    @Analytics
    public void markSingleRead(String account, String smartChoices, String... mails) {
        markUnread(account, mails);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkSingle"));
        params.put("hasSmartReplies", String.valueOf(smartChoices));
        // The tracker is called only when this instance is not AnalyticsAware; the same guard
        // follows every analytics block in this class.
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("Push_Action", params);
        }
    }

    /**
     * Submits a MarkOperation.UNREAD_UNSET event for the mails of the account; markRead and
     * markSingleRead both go through here.
     */
    private void markUnread(String account, String[] mails) {
        submitEvent(new MarkMailsEvent(this, account, MarkOperation.UNREAD_UNSET, mails));
    }

    /**
     * A reply needs exactly one mail id. Non-empty text is sent as a smart reply or as a plain
     * reply, depending on the notification extra.
     */
    private void handleReply(Intent intent, String account) {
        String[] mails = getMails(intent);
        String replyVoiceInput = getReplyText(intent);
        // Checked after the text is read but before anything is sent or opened, so an intent with
        // several ids sends nothing.
        if (mails.length != 1) {
            throw new IllegalArgumentException("Can reply only 1 message, mails.length=" + mails.length);
        }
        // Empty text with the smart-reply flag opens the compose screen. Empty text without the
        // flag sends nothing and logs nothing.
        if (!TextUtils.isEmpty(replyVoiceInput)) {
            String mailId = mails[0];
            if (isSmartReplyRequest(intent)) {
                sendSmartReply(account, mailId, replyVoiceInput);
            } else {
                replyMail(account, getSmartChoicesFlag(intent), mailId, replyVoiceInput);
            }
        } else if (intent.getBooleanExtra("extra_is_smart_reply_from_notification", false)) {
            // Opens the compose screen limited to this package, with the reply data copied from
            // the incoming intent. FLAG_ACTIVITY_NEW_TASK is needed because a service has no task
            // of its own to start an activity into.
            Intent replyIntent = WriteActivity
                    .createIntent(getString(R.string.action_reply))
                    .addCategory(Intent.CATEGORY_DEFAULT);
            replyIntent.setPackage(getPackageName());
            NotificationIntentFactory.copyDataForReply(intent, replyIntent);
            replyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(replyIntent);
        }
        // With empty text no event was submitted, so onEventFinished will not run for this intent.
        // The service therefore stops here, but only if no earlier events are still pending.
        if (TextUtils.isEmpty(replyVoiceInput) && eventWatcher.size() == 0) {
            stopSelf(lastStartId);
        }
    }

    public static boolean isSmartReplyRequest(Intent intent) {
        return intent.getBooleanExtra("extra_is_smart_reply_from_notification", false);
    }

    @Analytics
    private void sendSmartReply(String account, String mailId, String replyVoiceInput) {
        submitEvent(new SmartReplyEvent(this, getContext(), getCommonDataManager(), account, mailId, replyVoiceInput));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Click"));
        params.put("Type", String.valueOf("Send"));
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("SmartReplyPush_Action", params);
        }
    }

    /**
     * An empty or absent account throws IllegalArgumentException, aborting the whole intent.
     */
    String getAccount(Intent intent) {
        String account = intent.getStringExtra("account");
        if (TextUtils.isEmpty(account)) {
            throw new IllegalArgumentException("Empty account in intent " + intent);
        }
        return account;
    }

    /**
     * A null or zero-length array throws, so every handler that uses this receives at least one
     * id.
     */
    String[] getMails(Intent intent) {
        String[] mails = intent.getStringArrayExtra("mails");
        if (mails == null || mails.length == 0) {
            throw new IllegalArgumentException("Empty mails array in intent " + intent);
        }
        return mails;
    }

    /**
     * Reads the text entered into the notification's RemoteInput under extra_reply_msg. Returns an
     * empty string when the intent has no remote-input results or no such key, and handleReply
     * treats that as no text.
     */
    public static String getReplyText(Intent intent) {
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        if (input != null) {
            CharSequence sequence = input.getCharSequence("extra_reply_msg");
            if (sequence != null) {
                return sequence.toString();
            }
        }
        return "";
    }

    /**
     * Called from BaseServiceEvent.onCompleted. Once the last pending event is removed, the
     * service stops for the latest start id, so a start that arrived in the meantime keeps it
     * alive.
     */
    void onEventFinished(AccessEvent<MailServiceImpl> event) {
        eventWatcher.remove(event);
        if (eventWatcher.size() == 0) {
            stopSelf(lastStartId);
        }
    }

    public CommonDataManager getCommonDataManager() {
        return dataManager;
    }

    /**
     * Shared by deleteMails and archiveMails, which differ only in the target folder id.
     */
    private void moveMails(String account, long folder, String... mails) {
        submitEvent(new MoveMailsEvent(this, account, folder, mails));
    }

    @Analytics
    public void deleteMails(final String account, final String smartChoices, final String... mails) {
        // Deletion is done as a move into folder id 500002, not as a removal.
        moveMails(account, 500002L, mails);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Delete"));
        params.put("hasSmartReplies", String.valueOf(smartChoices));
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("Push_Action", params);
        }
    }

    @Analytics
    public void markRead(String account, String... mails) {
        markUnread(account, mails);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkRead"));
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("Push_Action", params);
        }
    }

    @Analytics
    public void markFlagged(final String account, final String smartChoices, final String... mails) {
        // Sets the flag on the mails through a MarkMailsEvent using MarkOperation.FLAG_SET.
        submitEvent(new MarkMailsEvent(this, account, MarkOperation.FLAG_SET, mails));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkFlag"));
        params.put("hasSmartReplies", String.valueOf(smartChoices));
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("Push_Action", params);
        }
    }

    @Analytics
    public void markSpam(final String account, final String smartChoices, final String... mails) {
        submitEvent(new MarkSpamEvent(this, account, mails));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkSpam"));
        params.put("hasSmartReplies", String.valueOf(smartChoices));
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("Push_Action", params);
        }
    }

    @Analytics
    public void archiveMails(final String account, final String smartChoices, final String... mails) {
        // Archiving is a move into folder id 500009.
        moveMails(account, 500009L, mails);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Archive"));
        params.put("hasSmartReplies", String.valueOf(smartChoices));
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("Push_Action", params);
        }
    }

    @Analytics
    public void replyMail(String account, String smartChoices, String mailId, String text) {
        // Plain reply path, used when the request is not a smart reply; ReplyEvent sends the text
        // through the data manager.
        submitEvent(new ReplyEvent(this, account, mailId, text));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Reply"));
        params.put("hasSmartReplies", String.valueOf(smartChoices));
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("Push_Action", params);
        }
    }

    /**
     * Shows a login-needed error notification. A null profile yields a null login, and the folder
     * id passed is 0; afterwards LoginRequired_Error is logged with an empty parameter map.
     */
    @Analytics
    @Override
    public void onAuthAccessDenied(AccessCallBack accessor, MailboxProfile profile) {
        logger.d("onAuthAccessDenied");
        String title = getString(R.string.notification_error_title);
        String text = getString(R.string.notification_error_need_login);
        String login = profile != null ? profile.getLogin() : null;
        NotificationHandler.from(this).showErrorNotification(title, text, login, 0L);
        Map<String, String> params = new LinkedHashMap<>();
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("LoginRequired_Error", params);
        }
    }

    @Analytics
    @Override
    public void onFolderAccessDenied(AccessCallBack accessor, MailBoxFolder folder) {
        logger.d("onFolderAccessDenied");
        String title = getString(R.string.notification_error_title);
        String text = getString(R.string.notification_error_need_open_folder);
        NotificationHandler.from(this).showErrorNotification(title, text, folder.getAccountName(), folder.getId());
        Map<String, String> params = new LinkedHashMap<>();
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("FolderPassRequired_Error", params);
        }
    }

    /**
     * Pin, permission and accessibility errors show a notification for the service's account field
     * with folder id 0 and log no analytics.
     */
    @Override
    public void onPinAccessDenied(AccessCallBack accessor) {
        logger.d("onPinAccessDenied");
        String title = getString(R.string.notification_error_title);
        String text = getString(R.string.pin_required);
        NotificationHandler.from(this).showErrorNotification(title, text, account, 0L);
    }

    @Override
    public void onPermissionDenied(AccessCallBack accessor, List<Permission> permissions) {
        logger.d("onPermissionDenied");
        String title = getString(R.string.notification_error_title);
        String text = getString(R.string.permission_required);
        NotificationHandler.from(this).showErrorNotification(title, text, account, 0L);
    }

    /**
     * Delegates to the access processor, whose host was set to this service in onCreate.
     */
    @Override
    public void onDataManagerNotReady(AccessCallBack accessCallBack, DataManager manager) {
        logger.w("Data manager not ready");
        accessProcessor.onDataManagerNotReady(accessCallBack, manager);
    }

    @Override
    public void onCannotResolveFolder(AccessCallBack accessCallBack, long folderId) {
        folderResolver.onCannotResolveFolder(folderId);
    }

    @Override
    public void onAccessibilityException(AccessCallBack accessCallBack) {
        logger.d("onFolderAccessDenied");
        String title = getString(R.string.notification_error_title);
        String text = getString(R.string.accessibility_error);
        NotificationHandler.from(this).showErrorNotification(title, text, account, 0L);
    }

    /**
     * Handled exactly like an accessibility exception.
     */
    @Override
    public void onActivityNotResumed(AccessCallBack accessCallBack) {
        onAccessibilityException(accessCallBack);
    }

    @Override
    public void onDestroy() {
        // Cleared first so that any submitEvent arriving during teardown is ignored; the watcher
        // is then detached from the pending events.
        ready = false;
        eventWatcher.detach();
        super.onDestroy();
    }

    /**
     * Returns "true" or "false" when the extra exists and "none" when it is absent, so analytics
     * can tell a missing flag from false. For example, an intent without the extra logs
     * hasSmartReplies=none.
     */
    public static String getSmartChoicesFlag(final Intent intent) {
        return intent.hasExtra("extra_has_smart_choices") ?
                String.valueOf(intent.getBooleanExtra("extra_has_smart_choices", false)) :
                "none";
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Base for this service's events. It acts as the data manager callback and completion
     * listener, reports completion to onEventFinished and forwards each access error to the
     * matching service method; while getService() returns null, every callback is dropped.
     */
    public static abstract class BaseServiceEvent extends ServiceAccessEvent implements DataManager.Callback<DataManager.OnCompleteListener>, DataManager.OnCompleteListener {

        private static final long serialVersionUID = 3207271937949135504L;

        public BaseServiceEvent(MailServiceImpl service) {
            super(service);
        }

        /**
         * Runs the data manager call with this event as its OnCompleteListener, so onCompleted
         * fires on this same event.
         */
        @Override
        public void handle(DataManager.Call<DataManager.OnCompleteListener> call) {
            call.call(this);
        }

        @Override
        public void onCompleted() {
            if (getService() != null) {
                getService().onEventFinished(this);
            }
        }

        @Override
        public void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile profile) {
            if (getService() != null) {
                getService().onAuthAccessDenied(accessCallBack, profile);
            }
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {
            if (getService() != null) {
                getService().onFolderAccessDenied(accessCallBack, folder);
            }
        }

        @Override
        public void onPinAccessDenied(AccessCallBack accessCallBack) {
            if (getService() != null) {
                getService().onPinAccessDenied(accessCallBack);
            }
        }

        @Override
        public void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> permissions) {
            if (getService() != null) {
                getService().onPermissionDenied(accessCallBack, permissions);
            }
        }

        @Override
        public void onAccessibilityException(AccessCallBack accessCallBack) {
            if (getService() != null) {
                getService().onAccessibilityException(accessCallBack);
            }
        }

        @Override
        public void onDataManagerNotReady(AccessCallBack accessCallBack, DataManager manager) {
            if (getService() != null) {
                getService().onDataManagerNotReady(accessCallBack, manager);
            }
        }

        /**
         * Routed to onAccessibilityException, the same handling the service gives its own
         * onActivityNotResumed.
         */
        @Override
        public void onActivityNotResumed(AccessCallBack accessCallBack) {
            if (getService() != null) {
                getService().onAccessibilityException(accessCallBack);
            }
        }

        @Override
        public void onCannotResolveFolder(AccessCallBack accessCallBack, long folderId) {
            if (getService() != null) {
                getService().onCannotResolveFolder(accessCallBack, folderId);
            }
        }
    }

    /**
     * Applies one MarkOperation to the given mail ids of an account.
     */
    static class MarkMailsEvent extends BaseServiceEvent {

        private static final long serialVersionUID = -4420548905855566467L;
        private final String mAccount;
        private final String[] mMails;
        private final MarkOperation mMethod;

        MarkMailsEvent(MailServiceImpl service, String account, MarkOperation method, String... mails) {
            super(service);
            this.mAccount = account;
            this.mMails = mails;
            this.mMethod = method;
        }

        /**
         * Builds an editor over the mail ids with an empty folder list, bound to a profile for the
         * account, with this event as completion listener and the given callback. It skips the
         * access check for the data manager's current folder, then applies the mark.
         */
        @Override
        public void access(AccessCallBackHolder callback) throws AccessibilityException {
            ((Editor) ((Editor) ((Editor) new EditorFactory.MailsEditorFactory(mMails, Collections.<MailBoxFolder>emptyList()).edit(getService()
                    .getCommonDataManager()).withCustomProfile(new MailboxProfile(mAccount, null)))
                    .withCompleteListener(this)
                    .withAccessCallBack(callback))
                    .withoutAccessCheck(getService().getCommonDataManager().getCurrentFolderId()))
                    .mark(mMethod);
        }
    }

    /**
     * Moves mail ids of an account into one folder id; equals and hashCode compare by value.
     */
    static class MoveMailsEvent extends BaseServiceEvent {

        private static final long serialVersionUID = -8883068541021731300L;
        private final String[] mMails;
        private final String mAccount;
        private final long mFolder;

        MoveMailsEvent(MailServiceImpl service, String account, long folder, String... mails) {
            super(service);
            mAccount = account;
            mFolder = folder;
            mMails = mails;
        }

        @Override
        public void access(AccessCallBackHolder callback) throws AccessibilityException {
            ((Editor) ((Editor) ((Editor) new EditorFactory.MailsEditorFactory(mMails, Collections.<MailBoxFolder>emptyList()).edit(getService()
                    .getCommonDataManager()).withCustomProfile(new MailboxProfile(mAccount, null)))
                    .withCompleteListener(this)
                    .withAccessCallBack(callback))
                    .withoutAccessCheck(getService().getCommonDataManager().getCurrentFolderId()))
                    .move(mFolder);
        }

        /**
         * Two moves are equal when folder, account (two nulls count as equal) and the mail arrays
         * match element by element. The same ids in a different order compare unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MoveMailsEvent)) return false;

            MoveMailsEvent that = (MoveMailsEvent) o;

            if (mFolder != that.mFolder) return false;
            if (mAccount != null ? !mAccount.equals(that.mAccount) : that.mAccount != null)
                return false;
            return Arrays.equals(mMails, that.mMails);

        }

        @Override
        public int hashCode() {
            int result = mAccount != null ? mAccount.hashCode() : 0;
            result = 31 * result + (int) (mFolder ^ (mFolder >>> 32));
            result = 31 * result + Arrays.hashCode(mMails);
            return result;
        }
    }

    /**
     * Marks the mails as spam. The builder calls run in a different order than in the other
     * events, but they set the same profile, listener, callback and access-check skip.
     */
    static class MarkSpamEvent extends BaseServiceEvent {

        private static final long serialVersionUID = -6677868099468523929L;
        private final String[] mMails;
        private final String mAccount;

        MarkSpamEvent(MailServiceImpl service, String account, String... mails) {
            super(service);
            mAccount = account;
            mMails = mails;
        }

        @Override
        public void access(AccessCallBackHolder callback) throws AccessibilityException {
            ((Editor) ((Editor) ((Editor) new EditorFactory.MailsEditorFactory(mMails, Collections.<MailBoxFolder>emptyList()).edit(getService()
                    .getCommonDataManager()).withCustomProfile(new MailboxProfile(mAccount, null)))
                    .withoutAccessCheck(getService().getCommonDataManager().getCurrentFolderId()))
                    .withAccessCallBack(callback))
                    .withCompleteListener(this)
                    .spam();
        }
    }

    /**
     * Sends reply text for one mail through the data manager's replyMailMessage, with this event
     * as completion listener.
     */
    static class ReplyEvent extends BaseServiceEvent {

        private static final long serialVersionUID = -1973671174357659153L;
        private final String mAccount;
        private final String mMailId;
        private final String mReplyVoiceInput;

        ReplyEvent(MailServiceImpl service, String account, String mailId, String voiceInput) {
            super(service);
            mAccount = account;
            mMailId = mailId;
            mReplyVoiceInput = voiceInput;
        }

        @Override
        public void access(AccessCallBackHolder callback) throws AccessibilityException {
            getService().getCommonDataManager().replyMailMessage(callback, mAccount, mMailId, mReplyVoiceInput, this);
        }

        /**
         * Equal when account, mail id and text all match, with nulls counting as equal; hashCode
         * combines the same three fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ReplyEvent)) return false;

            ReplyEvent that = (ReplyEvent) o;

            if (mAccount != null ? !mAccount.equals(that.mAccount) : that.mAccount != null)
                return false;
            if (mMailId != null ? !mMailId.equals(that.mMailId) : that.mMailId != null)
                return false;
            return mReplyVoiceInput != null ? mReplyVoiceInput.equals(that.mReplyVoiceInput) : that.mReplyVoiceInput == null;

        }

        @Override
        public int hashCode() {
            int result = mAccount != null ? mAccount.hashCode() : 0;
            result = 31 * result + (mMailId != null ? mMailId.hashCode() : 0);
            result = 31 * result + (mReplyVoiceInput != null ? mReplyVoiceInput.hashCode() : 0);
            return result;
        }
    }
}
