/*
 * Adds message-view analytics to the mail reading screens. Subclasses supply the current header,
 * mail fragment, profile and launch source, and sendMessageViewAnalytics turns them into a short
 * and a detailed Message_View event. The current HeaderInfoState survives recreation through the
 * instance-state bundle and otherwise comes from the launching intent. A single listener object
 * deduplicates per-message fragment events by remembering, for each event name, the last message
 * id it sent. The fragment gets that listener on resume and loses it on pause. Folder refresh
 * requests become access events for the subclass's login.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.annotation.Keep;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.AnalyticEvent;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.event.RefreshFolderEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public abstract class ReadAnalyticsActivity extends AccessActivity implements FolderRefresher {
    /**
     * Created once per activity and kept across pause and resume, so its dedupe map persists while
     * the fragment's listener is removed and set again.
     */
    private final AnalyticsEventListener analyticsEventListener = new AnalyticsEventListener();
    private HeaderInfoState headerInfoState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved state takes precedence over the launch intent, so a restored activity keeps
            // the header it last had rather than the one it was started with; either source may
            // yield null.
            setCurrentHeaderState(savedInstanceState.<HeaderInfoState>getParcelable("current_header_state"));
        } else {
            setCurrentHeaderState(getIntent().<HeaderInfoState>getParcelableExtra("current_header_state"));
        }
        // Until the activity is set, onAnalyticsEvent drops every event.
        analyticsEventListener.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MailViewFragment mailFragment = getMailFragment();
        if(mailFragment != null) {
            // The listener is attached only between resume and pause; onPause hands the fragment
            // null instead.
            mailFragment.setAnalyticsEventListener(analyticsEventListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MailViewFragment mailFragment = getMailFragment();
        if(mailFragment != null) {
            mailFragment.setAnalyticsEventListener(null);
        }
    }

    public HeaderInfoState getCurrentHeaderState() {
        return headerInfoState;
    }

    public void setCurrentHeaderState(HeaderInfoState currentHeaderState) {
        this.headerInfoState = currentHeaderState;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("current_header_state", headerInfoState);
    }

    @Analytics
    protected void sendMessageViewAnalytics() {
        // Resetting drops the dedupe entry only when it belongs to another message, so scroll and
        // smart reply events fire again for a new mail but not twice for the same one. A null
        // current header gives a null message id.
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("message_id", getCurrentMailId());
        analyticsEventListener.resetAnalyticsEventState(AnalyticEvent.MESSAGE_VIEW_SCROLL, eventData);
        analyticsEventListener.resetAnalyticsEventState(AnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN, eventData);
        getMailFragment().setAnalyticsEventListener(analyticsEventListener);
        // Two ordered maps are filled side by side: calledData holds the fields for trackEvent,
        // and allData also carries message_id and account for logDetailedEvent. String.valueOf
        // turns a null value into the text "null".
        final Map<String, String> calledData = new LinkedHashMap<String, String>();
        final Map<String, String> allData = new LinkedHashMap<String, String>();
        final String fromPushString = String.valueOf(isLaunchFromPush());
        allData.put("fromPush", fromPushString);
        calledData.put("fromPush", fromPushString);
        // A new evaluator is needed for each call because its missing flag is set on a null header
        // and never cleared.
        CurrentHeaderEvaluator currentHeaderEvaluator = new CurrentHeaderEvaluator();
        String currentHeader = String.valueOf(currentHeaderEvaluator.evaluateHeader(getCurrentHeaderInfo()));
        allData.put("currentHeader", currentHeader);
        calledData.put("currentHeader", currentHeader);
        // Must be read after evaluateHeader, which is the only place the flag is set.
        final boolean headerMissing = currentHeaderEvaluator.isHeaderMissing();
        String currentHeaderRead = String.valueOf(isCurrentHeaderRead());
        allData.put("read", currentHeaderRead);
        calledData.put("read", currentHeaderRead);
        String currentMessageUrlName = String.valueOf(getTrustedUrlName());
        allData.put("messageType", currentMessageUrlName);
        calledData.put("messageType", currentMessageUrlName);
        allData.put("message_id", String.valueOf(getCurrentMailIdOrEmpty()));
        allData.put("account", String.valueOf(getCurrentAccount()));
        // With a missing header, folder and category take fixed values instead of calling
        // getMailFolderCategory or getMailCategory, both of which require a non-null header.
        String mailFolderCategory = headerMissing ? "other" : String.valueOf(getMailFolderCategory());
        allData.put("folder", mailFolderCategory);
        calledData.put("folder", mailFolderCategory);
        String mailCategory = headerMissing ? "notSpecified" : String.valueOf(getMailCategory());
        allData.put("category", mailCategory);
        calledData.put("category", mailCategory);
        String currentMessageCategory = String.valueOf(getCurrentMessageCategory());
        allData.put("mail_category", currentMessageCategory);
        calledData.put("mail_category", currentMessageCategory);
        // Nothing is sent while the current header is missing
        if(!((Object) this instanceof AnalyticsAware) && !headerMissing) {
            // Reached only when the concrete activity does not implement AnalyticsAware and a
            // header is present.
            AnalyticsTracker tracker = AnalyticsTracker.from(this);
            tracker.trackEvent("Message_View", calledData);
            tracker.logDetailedEvent("Message_View", allData);
        }
    }

    public String getCurrentMailId() {
        HeaderInfo headerInfo = getCurrentHeaderInfo();
        // Null when there is no current header; getCurrentMailIdOrEmpty maps that to an empty
        // string.
        return headerInfo == null ? null : headerInfo.getMailMessageId();
    }

    @Keep
    private String getCurrentMessageCategory() {
        // Stays empty when there is no header or the header's category has no transaction info.
        String result = "";
        HeaderInfo headerInfo = getCurrentHeaderInfo();
        if(headerInfo != null) {
            MailItemTransactionCategory.TransactionInfo transaction = headerInfo.getMailCategory().getTransactionInfo();
            if(transaction != null) {
                result = transaction.getAnalyticsName();
            }
        }
        return result;
    }

    @Keep
    public String getCurrentMailIdOrEmpty() {
        String currentMailId = getCurrentMailId();
        return currentMailId == null ? "" : currentMailId;
    }

    @Keep
    public String getCurrentAccount() {
        HeaderInfo headerInfo = getCurrentHeaderInfo();
        return headerInfo == null ? "" : headerInfo.getAccountName();
    }

    @Keep
    private String getMailFolderCategory() {
        // Precondition: the current header is non-null. With threads enabled for the active login,
        // a meta folder gives threadmetathread and any other folder gives thread. Otherwise an
        // incoming folder gives inbox, a meta folder gives metathread, and anything else stays
        // other.
        long folderId = getCurrentHeaderInfo().getFolderId();
        String result = "other";
        if(ThreadPreferenceActivity.isThreadsEnabled(getContext(), getProfile().getActiveLogin())) {
            result = MailBoxFolder.isMetaFolder(folderId) ? "threadmetathread" : "thread";
        } else {
            if(MailBoxFolder.isIncoming(folderId)) {
                result = "inbox";
            } else {
                if(MailBoxFolder.isMetaFolder(folderId)) {
                    result = "metathread";
                }
            }
        }
        return result;
    }

    @Keep
    private String getMailCategory() {
        long folderId = getCurrentHeaderInfo().getFolderId();
        // Checks run socials, discounts, mailings in that order and the first match wins; a folder
        // matching none stays notSpecified. Also requires a non-null current header.
        String result = "notSpecified";
        if(MailBoxFolder.isSocials(folderId)) {
            result = "social";
        } else {
            if(MailBoxFolder.isDiscounts(folderId)) {
                result = "discounts";
            } else {
                if(MailBoxFolder.isMailings(folderId)) {
                    result = "lists";
                }
            }
        }
        return result;
    }

    @Keep
    private String getTrustedUrlName() {
        MailViewFragment mailFragment = getMailFragment();
        // Null when the fragment or its content is not available yet; the caller records that as
        // "null".
        if(mailFragment != null && mailFragment.getMailContent() != null) {
            return mailFragment.getMailContent().getTrustedUrlName();
        }
        return null;
    }

    @Keep
    protected boolean isCurrentHeaderRead() {
        HeaderInfo headerInfo = getCurrentHeaderInfo();
        // A missing header counts as unread, so the event reports read=false.
        return headerInfo != null && !headerInfo.isNew();
    }

    protected abstract HeaderInfo getCurrentHeaderInfo();
    protected abstract MailViewFragment getMailFragment();
    protected abstract boolean isLaunchFromPush();
    protected abstract DataManager getProfile();
    protected abstract String getLogin();

    @Override
    public void refreshFolder(MailBoxFolder mailBoxFolder) {
        // The folder is wrapped with the owner and the subclass's login and started through the
        // inherited startAccessEvent.
        startAccessEvent(new RefreshFolderEvent(getOwner(), getLogin(), mailBoxFolder));
    }

    /**
     * Sends each fragment analytics event at most once per message: the map's keys are event
     * names, and each value is the message id last sent for that name.
     */
    private static class AnalyticsEventListener implements ru.pelraro.fragments.mailbox.AnalyticsEventListener {
        private static final long serialVersionUID = -6841933225888606617L;
        /**
         * Transient, so the activity reference is left out if the listener is serialized and has
         * to be set again with setActivity.
         */
        private transient ReadAnalyticsActivity activity;
        private Map<String, String> mHandledAnalyticsEvents = new HashMap<String, String>();

        @Override
        public void onAnalyticsEvent(AnalyticEvent event, Map<String, String> data) {
            String name = event.getName();
            String messageId = data.get("message_id");
            // Fires when an activity is set and the name is new or was last sent for another
            // message. Example: SCROLL for m1 fires and records m1, a second SCROLL for m1 is
            // dropped, and SCROLL for m2 fires and replaces m1.
            if(activity != null && (!mHandledAnalyticsEvents.containsKey(name) || !mHandledAnalyticsEvents.get(name).equals(messageId))) {
                mHandledAnalyticsEvents.put(name, messageId);
                event.sendEvent(activity);
            }
        }

        @Override
        public void resetAnalyticsEventState(AnalyticEvent event, Map<String, String> data) {
            String name = event.getName();
            if(mHandledAnalyticsEvents.containsKey(name) && !mHandledAnalyticsEvents.get(name).equals(data.get("message_id"))) {
                mHandledAnalyticsEvents.remove(name);
            }
        }

        @Override
        public Map<String, String> getHandledAnalyticsEvents() {
            // Returns the live map rather than a copy; setHandledAnalyticsEvents replaces it
            // wholesale.
            return mHandledAnalyticsEvents;
        }

        public ReadAnalyticsActivity getActivity() {
            return activity;
        }

        public void setActivity(ReadAnalyticsActivity activity) {
            this.activity = activity;
        }

        public void setHandledAnalyticsEvents(Map<String, String> handledAnalyticsEvents) {
            mHandledAnalyticsEvents = handledAnalyticsEvents;
        }
    }

    /**
     * Records whether the header it evaluated was null; each instance serves one evaluation,
     * because the flag only ever turns on.
     */
    public static class CurrentHeaderEvaluator implements AnalyticsEvaluator {

        private boolean headerMissing;

        @Override
        public String evaluate(Object target) {
            // A target that is not a HeaderInfo fails the cast with ClassCastException.
            return evaluateHeader((HeaderInfo) target);
        }

        public String evaluateHeader(HeaderInfo target) {
            if(target == null) {
                headerMissing = true;
                // Null yields an empty string and marks the header missing; any non-null header
                // yields the fixed text currentHeaderNotNull.
                return "";
            } else {
                return "currentHeaderNotNull";
            }
        }

        public boolean isHeaderMissing() {
            return headerMissing;
        }
    }
}
