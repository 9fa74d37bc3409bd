package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.my.mail.R;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.AnalyticsTracker2;
import ru.pelraro.ctrl.dialogs.AbstractListDialog;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.ctrl.dialogs.WebViewMenu;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.mailbox.BannerBinder;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.MessageAdapter;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.mailbox.actions.MailboxStateListener;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailapp.chrometabs.CustomTabLauncher;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.MarkNoSpamOperation;
import ru.pelraro.mailbox.content.impl.MoveTrashOperation;
import ru.pelraro.mailbox.content.impl.RemoveFromTrashOperation;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.attachmentsgallery.AttachIntentBuilder;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment
        implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener, MessageAdapter.Listener, SmartReplyAdapter.ReplyClickListener,
        LoadSmartReplyEvent.SmartReplyCallback, MailFooterState.MailFooterActions, MailboxStateListener, ThreadActionsListener, MailboxView, FooterController.FooterParent, ItemSelectionListener, CommandWithDelegate, BubblePopupWindow.ActionListener, LoadHeaderInfoEvent.Receiver {
    private CheckableImageView checkableImageView;
    private MailApplication application;
    private boolean flagged;
    private CategoryViewModel categoryViewModel;
    private HeaderInfo headerInfo;
    private ProgressDialog progressDialog;
    private StateKeeper stateKeeper = new StateKeeper();
    private AttachInformation pendingAttach = null;
    private ScrollRegistry scrollRegistry = new ScrollRegistry();
    private boolean handled = false;
    private AttachSaver attachSaver = new AttachSaver();

    private class PlateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showChangeCategoryDialog(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }

    private static class EmptyMailViewListener implements MailboxView {
        @Override
        public void showMailContent(MailMessageContent content, @Nullable BannersContent oldBanners, @Nullable BannersContent newBanners) {
        }

        @Override
        public void setLoading(boolean loading) {
        }

        @Override
        public void onFolderAccessDenied() {
        }

        @Override
        public void onRefresh() {
        }
    }

    private static class AdBannerHolder {
        @NonNull
        private final PublisherAdView adView;
        @NonNull
        private final ViewGroup adContainer;

        AdBannerHolder(@NonNull Context context, @NonNull PublisherAdView adView) {
            this.adView = adView;
            LayoutInflater inflater = LayoutInflater.from(context);
            adContainer = (ViewGroup) inflater.inflate(R.layout.google_dfp_banner_container, null);
            layoutAdView();
        }

        private void layoutAdView() {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(lp);
            adContainer.addView(adView);
        }

        ViewGroup getContainer() {
            return adContainer;
        }

        PublisherAdView getAdView() {
            return adView;
        }
    }

    private class BannerRectProvider extends BannerVisibilityTracker {
        BannerRectProvider(Context context, Advertising.Location location, ProviderBannerAdapter adapter) {
            super(context, location, adapter);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerHolder bannerHolder, RectF visibleRect) {
            // clamp the banner bounds to the visible part of the message container
            int maxDisplayHeight = messageContainer.getHeight();
            // Top of the banner, in container coordinates, is the container's bottom minus the
            // item height; e.g. bottom 900, item 250 gives top 650.
            int bannerTop = bannerContainer.getBottom() - bannerHolder.itemView.getHeight();
            // Both edges are clamped into [0, messageContainer height], so a banner scrolled
            // partly out reports only the part inside; e.g. height 800 with banner 650..900 yields
            // 650..800, and a banner fully below yields a zero-height rect at 800.
            int topCoordinate = Math.min(bannerTop, maxDisplayHeight);
            topCoordinate = Math.max(0, topCoordinate);
            int bannerBottom = bannerContainer.getBottom();
            int bottomCoordinate = Math.min(bannerBottom, maxDisplayHeight);
            bottomCoordinate = Math.max(0, bottomCoordinate);

            visibleRect.set(
                    bannerContainer.getLeft(),
                    topCoordinate,
                    bannerContainer.getRight(),
                    bottomCoordinate );
        }

    }

    private class BottomAdRectProvider extends BannerVisibilityTracker {
        BottomAdRectProvider(Context context, Advertising.Location location, ProviderBannerAdapter adapter) {
            super(context, location, adapter);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerHolder bannerHolder, RectF visibleRect) {
            // The bottom ad sits in the footer, so its visible bounds come from the footer
            // controller rather than the message container math used for the top banner.
            footerController.computeBounds(bannerHolder.itemView, visibleRect);
        }
    }

    private static class BannerScrollListener implements ScrollRegistry.OnScrollListener {
        @NonNull
        private BannerBinder.Releasable mBannerCallback;

        BannerScrollListener(@NonNull BannerBinder.Releasable callback) {
            mBannerCallback = callback;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer mailMessageContainer, int dx, int dy) {
            // Any scroll, in any direction or amount, releases the banner callback; the listener
            // keeps returning LISTENING so it stays registered for later scrolls.
            mBannerCallback.release();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private class SaveAttachCallback implements SaveNameCallback {

        private final AttachInformation attachInformation;

        SaveAttachCallback(AttachInformation attachInformation) {
            this.attachInformation = attachInformation;
        }

        @Override
        public void accept(String optionalName) {
            runAccessEvent(new SaveAttachEvent(MailViewFragment.this, attachInformation, messageContent.getId(), accountEmail, optionalName));
        }
    }

    private class BodyImageSaveListener implements SaveNameCallback {
        private final String attachPath;

        public BodyImageSaveListener(String attachPath) {
            this.attachPath = attachPath;
        }

        @Override
        public void accept(String newName) {
            // The chosen name is used as a directory, with the image stored as "attach.png" inside
            // it.
            runAccessEvent(new LoadBodyImageEvent(MailViewFragment.this, attachPath, newName + "/attach.png"));
        }
    }

    private static class LoadBodyImageEvent extends LoadImageEvent<MailViewFragment> {

        private static final long serialVersionUID = 858991321681457914L;
        private ActionOnAttach mAction = ActionOnAttach.NONE;

        LoadBodyImageEvent(MailViewFragment object, String attachPath, String targetPath) {
            // Reads the account from the fragment's header info at construction, so headerInfo
            // must already be loaded when the event is built.
            super(object, object.getHeaderInfo().getAccountName(), attachPath, targetPath);
        }

        void setAction(ActionOnAttach action) {
            mAction = action;
        }

        @Override
        void onSuccess(MailViewFragment getter, String attachPath, File file) {
            AttachIntentBuilder chooser = new AttachIntentBuilder(getter.getActivity(), "image/*");
            // With the default NONE action, perform decides the intent; startIntentSafely ignores
            // a null intent.
            getter.startIntentSafely(mAction.perform(chooser, file));
        }
    }

    static class AnalyticsFlagEvaluator implements AnalyticsEvaluator {

        private Pair<Boolean, String> evaluatedPair;
        private boolean hasFlag;

        @Override
        public String evaluate(Object o) {
            return evaluateValue((String) o);
        }

        public AnalyticsFlagEvaluator(Pair<Boolean, String> evaluatedPair) {
            this.evaluatedPair = evaluatedPair;
        }

        public String evaluateValue(String originalValue) {
            // Once a true pair is evaluated the flag stays set; a later false pair never clears
            // it.
            if (evaluatedPair.first) {
                hasFlag = true;
            }
            // The returned value is always the preset pair's string, whatever the original value
            // was.
            return evaluatedPair.second;
        }

        public boolean isFlagged() {
            return hasFlag;
        }
    }

    static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {

        private final boolean disabled;

        @Override
        public String evaluate(Object o) {
            return evaluateBanner((String) o);
        }

        BannerAnalyticsEvaluator(Boolean disabled) {
            // The stored flag is the inverse of the argument: passing true makes isDisabled()
            // return false.
            this.disabled = !disabled;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public String evaluateBanner(String originalValue) {
            // The original value is ignored; every banner event is reported with the fixed value
            // "banner".
            return "banner";
        }
    }

    private static boolean isWebUrl(@Nullable String url, int type) {
        // Null urls are rejected before the pattern match, which would otherwise throw.
        return url != null && isSpecialType(type) && Patterns.WEB_URL.matcher(url).matches();
    }

    @Nullable
    private static String extractMailto(String extra, int type) {
        // A plain email hit returns the extra unchanged; only mailto links need the scheme
        // stripped.
        boolean isMail = extra != null && type == WebView.HitTestResult.EMAIL_TYPE;
        if (isMail) {
            return extra;
        }
        if (isMailtoLink(extra, type)) {
            String url = MailWebViewClient.extractMailtoUrl(extra);
            return (url == null) ? null : url.substring("mailto:".length());
        }
        return null;
    }

    /**
     * Returns true for every handled menu id so the caller stops processing; unknown ids return
     * false.
     */
    public boolean handleMenuItem(WebViewMenu.Item item) {
        switch (item.getId()) {
            case R.id.action_image_open: {
                openImage(item.getExtra());
                return true;
            }
            case R.id.action_image_save: {
                AttachStorageManager attachStorageManager = AttachStorageManager.from(getAppContext());
                // Plain save, open and share all write to the same fixed "attach.png" slot in the
                // attaches dir, so each load overwrites the previous image.
                File toSlot = new File(attachStorageManager.getAttachesDir(), "attach.png");
                runAccessEvent(new LoadBodyImageEvent(this, item.getExtra(), toSlot.getAbsolutePath()));
                return true;
            }
            case R.id.action_image_save_as: {
                saveImageAs(item.getExtra());
                return true;
            }
            case R.id.action_image_share: {
                shareImage(item.getExtra());
                return true;
            }
            case R.id.action_link_open: {
                openLink(item.getExtra());
                return true;
            }
            case R.id.action_link_copy: {
                copyLink(item.getExtra());
                return true;
            }
            case R.id.action_link_share: {
                shareLink(item.getExtra());
                return true;
            }
            case R.id.action_email_send: {
                sendEmail(extractMailto(item.getExtra(), item.getType()));
                return true;
            }
            case R.id.action_email_find: {
                findEmail(extractMailto(item.getExtra(), item.getType()));
                return true;
            }
            case R.id.action_email_copy: {
                copyEmail(extractMailto(item.getExtra(), item.getType()));
                return true;
            }
        }
        return false;
    }

    private void saveImageAs(String src) {
        // The target src is remembered first because the file browser answers asynchronously and
        // the save happens in its callback.
        attachSaver.setBodyImageTarget(src);
        openFileBrowser();
    }

    private void openFileBrowser() {
        runAccessEvent(new OpenFileBrowserEvent(this));
    }

    /**
     * A missing handler or a denied launch shows an error snackbar instead of crashing the
     * fragment.
     */
    private void startIntentSafely(Intent intent) {
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                SnackbarFactory.create(getContext())
                        .error()
                        .setMessage(R.string.application_unavailable_to_open_this_file)
                        .show();
            }
        }
    }

    private void openImage(String extra) {
        AttachStorageManager attachStorageManager = AttachStorageManager.from(getAppContext());
        File toSlot = new File(attachStorageManager.getAttachesDir(), "attach.png");
        LoadBodyImageEvent event = new LoadBodyImageEvent(this, extra, toSlot.getAbsolutePath());
        event.setAction(ActionOnAttach.OPEN);
        runAccessEvent(event);
    }

    private void shareImage(String extra) {
        AttachStorageManager attachStorageManager = AttachStorageManager.from(getAppContext());
        File toSlot = new File(attachStorageManager.getAttachesDir(), "attach.png");
        LoadBodyImageEvent event = new LoadBodyImageEvent(this, extra, toSlot.getAbsolutePath());
        event.setAction(ActionOnAttach.SHARE);
        runAccessEvent(event);
    }

    private void copyLink(String link) {
        new CopyToClipboardListener(R.string.clipboard_label_url, link, R.string.copied_to_clipboard_toast_url).copyToClipboard(getActivity());
    }

    private void openLink(String link) {
        CustomTabLauncher.create(link).open(getActivity());
    }

    private void shareLink(String item) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, item);
        sendIntent.setType("text/plain");
        // Unlike startIntentSafely, this launch is not guarded, so a missing share target throws.
        startActivity(sendIntent);
    }


    @Override
    public void copyEmail(String email) {
        new CopyToClipboardListener(R.string.clipboard_label_email, email, R.string.copied_to_clipboard_toast_email).copyToClipboard(getActivity());
    }

    @Override
    public void sendEmail(String email) {
        Intent intent = WriteActivity.createIntent(Intent.ACTION_SEND)
                .setClass(getActivity(), SharingActivity.class)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setType("text/plain")
                .setPackage(getActivity().getPackageName())
                .putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startActivity(intent);
    }

    @Override
    public void findEmail(String email) {
        Intent search = new Intent(getActivity(), SearchActivity.class)
                .putExtra("extra_search_query", (Parcelable) MailboxSearch.createSearchForFrom(email))
                .putExtra("extra_search_type", SearchMailsFragment.SearchType.FROM.toString())
                .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(search);
    }

    @Analytics
    @Override
    public void trackMuteFromMenu(String address, boolean shouldMute) {
        runAccessEvent(new ChangeAddressMuteStateEvent(this, address, shouldMute));
        // When detached, a placeholder context is used so that the tracking call below is skipped
        // instead of touching a null activity.
        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("place", String.valueOf("menu"));
        data.put("mute", String.valueOf(shouldMute));
        // Events are sent only when a real activity was available.
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.get(context).trackEvent("ContactNotification_Action", data);
        }
    }

    @Analytics
    private void trackMuteFromDots(@Nullable String address, boolean shouldMute) {
        // An empty or null address skips the mute change, but the analytics event is still
        // reported.
        if (!TextUtils.isEmpty(address)) {
            runAccessEvent(new ChangeAddressMuteStateEvent(this, address, shouldMute));
        }
        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("place", String.valueOf("dots"));
        data.put("mute", String.valueOf(shouldMute));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.get(context).trackEvent("ContactNotification_Action", data);
        }
    }

    @Analytics
    public void showMoveToFolderDialog() {
        // Only headerInfo's current folder is passed as the source; headerInfo must be non-null
        // here.
        AbstractListDialog dialog = AbstractListDialog.newInstance(R.string.action_move_to_folder, createEditorFactory(), createUndoFabric(), new MailsUndoStringProvider(1), new WaitForActionDialogComplereFactory(), headerInfo.getFolderId(), 500014L);
        dialog.setRequestCode(RequestCode.MOVE_DIALOG);
        // commitAllowingStateLoss lets the dialog be shown even after state was saved, at the cost
        // of losing it on restore.
        getFragmentManager().beginTransaction().add(dialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();

        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        // "data" holds only action and thread for the event; "details" adds message id and account
        // for the detailed report.
        Map<String, String> details = new LinkedHashMap<>();
        String keyAction = "Action";
        String valueAction = "Move";
        details.put(keyAction, String.valueOf(valueAction));
        data.put(keyAction, String.valueOf(valueAction));
        String keyThread = "Thread";
        boolean valueThread = isThreadEnabled();
        details.put(keyThread, String.valueOf(valueThread));
        data.put(keyThread, String.valueOf(valueThread));
        String keyMessageId = "message_id";
        String valueMessageId = getMailMessageId();
        details.put(keyMessageId, String.valueOf(valueMessageId));
        String keyAccount = "account";
        String valueAccount = getAccount();
        details.put(keyAccount, String.valueOf(valueAccount));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker2 tracker2 = AnalyticsTracker.get(context);
            tracker2.trackEvent("Message_Action", data);
            tracker2.trackEventDetails("Message_Action", details);
        }
    }

    /**
     * The tags listed must match the tags under which each action dialog is added, e.g. "MarkSpam"
     * and "FOLDER_SELECTION_DIALOG" in this class.
     */
    public void removeActionDialogs() {
        removeFragmentByTag("MoveTrash");
        removeFragmentByTag("MoveFromTrash");
        removeFragmentByTag("MarkSpam");
        removeFragmentByTag("MarkNoSpam");
        removeFragmentByTag("MoveCompleteDialog");
        removeFragmentByTag("FOLDER_SELECTION_DIALOG");
        removeFragmentByTag("MarkSpamComplete");
        removeFragmentByTag("tag_selsec_emails_spinner");
        removeFragmentByTag("save_all_attaches_dialog");
    }

    private void removeFragmentByTag(String tag) {
        // A detached fragment has no fragment manager to search, so nothing is removed.
        Fragment fragment = isAdded() ? getFragmentManager().findFragmentByTag(tag) : null;
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            // Executes the removal immediately so a following dialog with the same tag is not
            // found as a stale duplicate.
            getFragmentManager().executePendingTransactions();
        }
    }

    private void deleteOrMoveToTrash() {
        // Messages outside the trash folder are moved there; inside trash they are deleted from it
        // instead.
        if (headerInfo.getFolderId() != 500002L) {
            moveToTrash();
        } else {
            deleteFromTrash();
        }
    }

    @Analytics
    private void deleteFromTrash() {
        MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
        WaitForActionDialogComplereFactory dialogFactory = new WaitForActionDialogComplereFactory();
        new RemoveFromTrashOperation.Builder()
                .setEditorFactory(createEditorFactory())
                .setProvider(provider)
                .setUndoListener(createUndoFabric().getForFolder(-1L))
                .setRequestCode(RequestCode.REMOVE_FROM_TRASH_DIALOG)
                .setDialogFactory(dialogFactory)
                .setDialogResultReceiver(getResultDialog())
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .build()
                .submit();

        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();
        String keyAction = "Action";
        String valueAction = "Delete";
        details.put(keyAction, String.valueOf(valueAction));
        data.put(keyAction, String.valueOf(valueAction));
        String keyThread = "Thread";
        boolean valueThread = isThreadEnabled();
        details.put(keyThread, String.valueOf(valueThread));
        data.put(keyThread, String.valueOf(valueThread));
        String keyMessageId = "message_id";
        String valueMessageId = getMailMessageId();
        details.put(keyMessageId, String.valueOf(valueMessageId));
        String keyAccount = "account";
        String valueAccount = getAccount();
        details.put(keyAccount, String.valueOf(valueAccount));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker2 tracker2 = AnalyticsTracker.get(context);
            tracker2.trackEvent("Message_Action", data);
            tracker2.trackEventDetails("Message_Action", details);
        }
    }

    @Analytics
    private void moveToTrash() {
        MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
        WaitForActionDialogComplereFactory dialogFactory = new WaitForActionDialogComplereFactory();
        new MoveTrashOperation.Builder()
                .setProvider(provider)
                .setUndoListener(createUndoFabric().getForFolder(500002L))
                .setEditorFactory(createEditorFactory())
                .setDialogResultReceiver(getResultDialog())
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .setRequestCode(RequestCode.REMOVE_DIALOG)
                .setDialogFactory(dialogFactory)
                .build()
                .submit();

        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();
        String keyAction = "Action";
        String valueAction = "MoveToBin";
        details.put(keyAction, String.valueOf(valueAction));
        data.put(keyAction, String.valueOf(valueAction));
        String keyThread = "Thread";
        boolean valueThread = isThreadEnabled();
        details.put(keyThread, String.valueOf(valueThread));
        data.put(keyThread, String.valueOf(valueThread));
        String keyMessageId = "message_id";
        String valueMessageId = getMailMessageId();
        details.put(keyMessageId, String.valueOf(valueMessageId));
        String keyAccount = "account";
        String valueAccount = getAccount();
        details.put(keyAccount, String.valueOf(valueAccount));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker2 tracker2 = AnalyticsTracker.get(context);
            tracker2.trackEvent("Message_Action", data);
            tracker2.trackEventDetails("Message_Action", details);
        }
    }

    @Analytics
    private void markAsSpam() {
        // The dialog decides whether to offer removal based on shouldShowRemoveDialog, and undo
        // targets the spam folder id.
        CheckSenderInAddressBookCompleteDialog dialog = CheckSenderInAddressBookCompleteDialog.newInstance(createEditorFactory(), shouldShowRemoveDialog(), new MailsUndoStringProvider(1), createUndoFabric().getForFolder(950L));
        dialog.setRequestCode(RequestCode.SPAM_DIALOG);
        // Added under the "MarkSpam" tag so removeActionDialogs can find and dismiss it.
        getFragmentManager().beginTransaction().add(dialog, "MarkSpam").commitAllowingStateLoss();

        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();
        String keyAction = "Action";
        String valueAction = "MarkSpam";
        details.put(keyAction, String.valueOf(valueAction));
        data.put(keyAction, String.valueOf(valueAction));
        String keyThread = "Thread";
        boolean valueThread = isThreadEnabled();
        details.put(keyThread, String.valueOf(valueThread));
        data.put(keyThread, String.valueOf(valueThread));
        String keyMessageId = "message_id";
        String valueMessageId = getMailMessageId();
        details.put(keyMessageId, String.valueOf(valueMessageId));
        String keyAccount = "account";
        String valueAccount = getAccount();
        details.put(keyAccount, String.valueOf(valueAccount));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker2 tracker2 = AnalyticsTracker.get(context);
            tracker2.trackEvent("Message_Action", data);
            tracker2.trackEventDetails("Message_Action", details);
        }
    }

    @Analytics
    private void markAsNotSpam() {
        MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
        new MarkNoSpamOperation.Builder()
                .setDialogResultReceiver(getResultDialog())
                .setEditorFactory(createEditorFactory())
                .setProvider(provider)
                .setUndoListener(createUndoFabric().getNotSpamListener())
                .setRequestCode(RequestCode.NO_SPAM_DIALOG)
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .build()
                .submit();

        Context context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> data = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();
        String keyAction = "Action";
        String valueAction = "MarkNotSpam";
        details.put(keyAction, String.valueOf(valueAction));
        data.put(keyAction, String.valueOf(valueAction));
        String keyThread = "Thread";
        boolean valueThread = isThreadEnabled();
        details.put(keyThread, String.valueOf(valueThread));
        data.put(keyThread, String.valueOf(valueThread));
        String keyMessageId = "message_id";
        String valueMessageId = getMailMessageId();
        details.put(keyMessageId, String.valueOf(valueMessageId));
        String keyAccount = "account";
        String valueAccount = getAccount();
        details.put(keyAccount, String.valueOf(valueAccount));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker2 tracker2 = AnalyticsTracker.get(context);
            tracker2.trackEvent("Message_Action", data);
            tracker2.trackEventDetails("Message_Action", details);
        }
    }
}
