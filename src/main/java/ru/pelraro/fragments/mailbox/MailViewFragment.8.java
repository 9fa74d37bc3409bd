package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Parcelable;
import android.print.PrintDocumentAdapter;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.my.mail.R;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.ConfigurationProvider;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsSender;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.AbstractAccessDialogFragment;
import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialog;
import ru.pelraro.ctrl.dialogs.UndoListenerFabric;
import ru.pelraro.ctrl.dialogs.UndoListenerMailViewFabric;
import ru.pelraro.ctrl.dialogs.UnsubscribeCompleteDialog;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.DeleteAllConfirmDialog;
import ru.pelraro.fragments.adapter.AdStatisticsListener;
import ru.pelraro.fragments.adapter.AdsImpressionAdapter;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.MailViewAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.mailbox.actions.MailboxStateListener;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartPlateController;
import ru.pelraro.fragments.mailbox.plates.receipt.ReceiptViewDelegate;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EditOperationContextImpl;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.SimpleCallback;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.EditOperationFactory;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.ErrorSnackbarBuilder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.print.MailPrintRenderer;
import ru.pelraro.util.print.MailPrinter;
import ru.pelraro.util.print.PrintDocumentLoader;

@SuppressLint("ValidFragment")
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks,
        MailWebView.ActionModeListener, MailViewAdapter.Listener, SmartReplyAdapter.ReplyClickListener,
        LoadSmartReplyEvent.SmartReplyCallback, MailFooterState.MailFooterActions, MailboxStateListener,
        ThreadActionsListener, MailboxView, FooterContainer.FooterParent, ItemSelectionListener,
        CommandWithDelegate, BubblePopupWindow.b, LoadHeaderInfoEvent.Receiver {

    private static final Log log = Log.getLog(MailViewFragment.class);
    private static final int LOADER_ID_MAIL = 7;

    private PrintWebViewClient messageWebStateHolder;

    private CheckableImageView checkableImage;
    private ToggleButton toggleButton;

    private CommonDataManager dataManager;
    private MailApplication application;
    private PrintDocumentLoader loaderFactory;

    private CategoryViewModel categoryViewModel;
    private MenuVisibilityListener menuVisibilityListener;
    private ReceiptViewDelegate receiptViewDelegate;
    private AbandonedCartPlateController abandonedCartPlateController;
    @Nullable
    private AnalyticsEventListener analyticsListener;
    private HeaderInfo headerInfo;
    private MailViewAdapter adapter;

    private ViewGroup bannerContainer;
    private MailFooterView attachmentsHelper;

    private AdBannerHolder adBannerHolder;

    private FooterContainer<FooterSections> footerController;

    private AttachClickHolder stateHolder = new AttachClickHolder();

    private AttachInformation selectedAttach = null;

    private AdAdapterRegistry bannerTracker = new AdAdapterRegistry();
    private MailViewStateHolder viewStateHolder = new MailViewStateHolder();
    private boolean adsShown = false;

    private class CategoryPlateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MailViewFragment.this.changeCategory(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }

    private static class AdBannerHolder {
        @NonNull
        private final PublisherAdView adView;
        @NonNull
        private final ViewGroup container;

        /**
         * The container is inflated without a parent, so the ad view is added to a detached
         * container. The caller must attach getContainer() to the layout.
         */
        AdBannerHolder(@NonNull Context context, @NonNull PublisherAdView adView) {
            this.adView = adView;
            container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.google_dfp_banner_container, null);
            attachAdView();
        }

        private void attachAdView() {
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            adView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
            container.addView(adView);
        }

        ViewGroup getContainer() {
            return container;
        }

        PublisherAdView getAdView() {
            return adView;
        }
    }

    private class HeaderBannerTracker extends BannerViewTracker {
        HeaderBannerTracker(Context context, Advertising.Location location, AdStatisticsListener listener) {
            super(context, location, listener);
        }

        // Visible part of the banner container, clipped to the message container height
        @Override
        void calculateVisibleRect(BannersAdapter.BannerHolder holder, RectF rect) {
            // The result is the banner's top and bottom clipped to [0, container height]. For
            // example, with a container height of 1000, a banner container bottom of 1200 and an
            // item height of 300, the rect runs from y=900 to y=1000, so only 100px counts as
            // visible. With the bottom at -50, both edges clamp to 0 and the rect is empty.
            int height = MailViewFragment.this.messageContainer.getHeight();
            rect.set(MailViewFragment.this.bannerContainer.getLeft(),
                    Math.max(0, Math.min(MailViewFragment.this.bannerContainer.getBottom()
                            - holder.itemView.getHeight(), height)),
                    MailViewFragment.this.bannerContainer.getRight(),
                    Math.max(0, Math.min(MailViewFragment.this.bannerContainer.getBottom(), height)));
        }
    }

    private class FooterBannerTracker extends BannerViewTracker {
        FooterBannerTracker(Context context, Advertising.Location location, AdStatisticsListener listener) {
            super(context, location, listener);
        }

        @Override
        void calculateVisibleRect(BannersAdapter.BannerHolder holder, RectF rect) {
            // The footer owns the layout of its sections, so it computes the visible part of the
            // footer banner itself.
            MailViewFragment.this.footerController.calculateVisibleRect(holder.itemView, rect);
        }
    }

    private static class BannerScrollListener implements ScrollRegistry.OnScrollListener {
        @NonNull
        private AdsImpressionAdapter.ScrollObserver scrollObserver;

        BannerScrollListener(@NonNull AdsImpressionAdapter.ScrollObserver scrollObserver) {
            this.scrollObserver = scrollObserver;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int x, int y) {
            scrollObserver.onContentScrolled();
            // Returning LISTENING keeps this listener registered, so every scroll reports to the
            // observer, not just the first.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * This holds a single pending save target; each setter replaces the previous one. Nothing
     * happens if dispatchSave is called before any target has been set.
     */
    private class AttachSaveDispatcher {

        private SaveNameCallback target;

        void setBodyImageTarget(String attachPath) {
            target = new BodyImageSaveListener(attachPath);
        }

        void setAttachTarget(AttachInformation info) {
            target = new SaveAttachCallback(info);
        }

        void dispatchSave(String fileName) {
            if (target != null) {
                target.accept(fileName);
            }
        }
    }

    private class SaveAttachCallback implements SaveNameCallback {

        private final AttachInformation attachInformation;

        SaveAttachCallback(AttachInformation attachInformation) {
            this.attachInformation = attachInformation;
        }

        @Override
        public void accept(String fileName) {
            // The message id is read from messageContent when the save is dispatched, not when the
            // target was set.
            executeEvent(new SaveAttachEvent(MailViewFragment.this, attachInformation, messageContent.getId(),
                    accountEmail, fileName));
        }
    }

    private class BodyImageSaveListener implements SaveNameCallback {

        private final String attachPath;

        public BodyImageSaveListener(String attachPath) {
            this.attachPath = attachPath;
        }

        @Override
        public void accept(String fileName) {
            // fileName is treated as a directory here. The image is saved as attach.png inside it.
            executeEvent(new LoadBodyImageEvent(MailViewFragment.this, attachPath, fileName + "/attach.png"));
        }
    }

    private interface SaveNameCallback {
        void accept(String fileName);
    }

    /**
     * The evaluator is disabled when the banner has not been shown. Every value evaluates to
     * "banner".
     */
    static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {
        private final boolean disabled;

        @Override
        public String evaluate(Object data) {
            // data must be a String, or null; any other type fails this cast.
            return evaluateValue((String) data);
        }

        /**
         * beenShown is unboxed, so passing null throws.
         */
        BannerAnalyticsEvaluator(Boolean beenShown) {
            this.disabled = !beenShown;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public String evaluateValue(String data) {
            return "banner";
        }
    }

    /**
     * Attach clicks default to saving all attachments to the cloud. setAttachClickListener narrows
     * this to one attachment until resetClickListener is called.
     */
    private class AttachClickHolder {

        private final View.OnClickListener defaultClickListener = new ActionClickListener();

        private View.OnClickListener clickListener = defaultClickListener;

        View.OnClickListener getClickListener() {
            return clickListener;
        }

        void resetClickListener() {
            clickListener = defaultClickListener;
        }

        void setAttachClickListener(Attach attach) {
            clickListener = new AttachClickListener(attach);
        }
    }

    private class AttachClickListener implements View.OnClickListener {

        private final Attach attach;

        AttachClickListener(Attach attach) {
            this.attach = attach;
        }

        @Override
        public void onClick(View v) {
            // A listener built with a null attach does nothing on click.
            if (attach != null) {
                saveAttachToCloud(attach);
            }
        }
    }

    private class ActionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            saveAttachmentsToCloud();
        }
    }

    @Analytics
    private void archiveMail() {
        BaseAccessDialog dialog = MoveCompleteDialog.newInstance(500009L, createEditorFactory(),
                new MailsUndoStringProvider(1), createUndoFabric().getForFolder(500009L));
        dialog.setActionCode(EntityAction.ARCHIVE.getCode(EntityAction.Entity.MAIL));

        // commitAllowingStateLoss lets the dialog be added even after state was saved. In that
        // case the dialog can be lost on recreation instead of throwing.
        getFragmentManager().beginTransaction()
                .add(dialog, "MoveCompleteDialog").commitAllowingStateLoss();
        // When the fragment is detached, an AnalyticsAware placeholder stands in for the activity,
        // and the instanceof check below then skips sending. The action itself has already run by
        // that point, so it is never reported in that case.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        // params carries only Action and Thread. detailedParams also carries message_id and
        // account. LinkedHashMap keeps the keys in insertion order.
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Archive");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId2()));
        detailedParams.put("account", String.valueOf(getAccount()));
        // Events go out only when a real activity context was obtained above.
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsSender sender = AnalyticsTracker.getSender(context);
            sender.sendEvent("Message_Action", params);
            sender.sendDetailedEvent("Message_Action", detailedParams);
        }
    }

    private Context getAppContext() {
        return application;
    }

    @Analytics
    private void printMail() {
        // The mail content is selected asynchronously, so printing starts only in onSuccess. The
        // analytics below are sent right away, whether or not content is ever delivered.
        dataManager.selectMailContent(getMailMessageId2(), new SimpleCallback() {
            @Override
            protected Object getCallHandler() {
                return createListener();
            }

            protected DataManager.SelectMailContentListener createListener() {
                return new DataManager.SelectMailContentListener() {
                    @Override
                    public void onSuccess(MailMessageContent content) {
                        // getActivity() is read when the callback fires, not when printMail was
                        // called.
                        new MailPrinter(application, content).print(getActivity());
                    }
                };
            }
        });
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Print");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId2()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsSender sender = AnalyticsTracker.getSender(context);
            sender.sendEvent("Message_Action", params);
            sender.sendDetailedEvent("Message_Action", detailedParams);
        }
    }

    @Analytics
    public void unsubscribeFromMail() {
        AbstractAccessDialogFragment dialog = createUnsubscribeDialog(createEditorFactory());
        dialog.setActionCode(EntityAction.UNSUBSCRIBE.getCode(EntityAction.Entity.MAIL));

        getFragmentManager()
                .beginTransaction()
                .add(dialog, "UnsubscribeCompleteDialog")
                .commitAllowingStateLoss();

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Unsubscribe");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId2()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsSender sender = AnalyticsTracker.getSender(context);
            sender.sendEvent("Message_Action", params);
            sender.sendDetailedEvent("Message_Action", detailedParams);
        }
    }

    /**
     * The remove-after-spam confirmation is used only when both the configuration enables it and
     * the data manager supports the feature for this selection. Otherwise the plain unsubscribe
     * dialog is shown.
     */
    private AbstractAccessDialogFragment createUnsubscribeDialog(EditorFactory editorFactory) {
        if (shouldShowRemoveDialog() && isRemoveAfterSpamSupported(editorFactory)) {
            return DeleteAllConfirmDialog.newInstance(new EditOperationFactory(editorFactory).unsubscribe(),
                    getConfiguration().isRemoveAfterSpamNewslettersOnly(),
                    getConfiguration().isRemoveAfterSpamGrantedByDefault());
        } else {
            return UnsubscribeCompleteDialog.createWithFactory(editorFactory);
        }
    }

    private boolean shouldShowRemoveDialog() {
        return ConfigurationProvider.from(getContext())
                .getConfiguration()
                .shouldShowRemoveDialogFromMailView();
    }

    private boolean isRemoveAfterSpamSupported(EditorFactory editorFactory) {
        // Support depends on whether the editor factory's selection contains newsletters.
        return dataManager.isFeatureSupported(MailFeature.REMOVE_AFTER_SPAM, new MailFeature.RemoveAfterSpamParams(getContext(),
                editorFactory.hasNewsletters()));
    }

    private EditorFactory createEditorFactory() {
        // Thread editing targets the single thread id with the folder ids. Otherwise only this
        // message id is edited.
        if (isThreadEditing()) {
            EditOperationContextImpl editingContext
                    = new EditOperationContextImpl(getFolderIds(), isNewsletter());
            return new EditorFactory.ThreadEditorFactory(new String[]{getThreadId()}, editingContext);
        } else {
            EditOperationContextImpl editingContext
                    = new EditOperationContextImpl(isNewsletter());
            return new EditorFactory.MailsEditorFactory(getMailMessageId2(), editingContext);
        }
    }

    /**
     * This reads the field once into a local so the null check and the two calls see the same
     * object. It is false while header info has not loaded yet.
     */
    private boolean isThreadEditing() {
        HeaderInfo info = headerInfo;
        // Thread editing applies only when the header is not comparable with a single mail message
        // and does not hold multiple messages.
        return info != null && !info.isComparableWithMailMessage() && !info.hasMultipleMessages();
    }

    private boolean isExistingDirectory(File attachmentsDirectory) {
        return attachmentsDirectory.exists() && attachmentsDirectory.isDirectory();
    }

    /**
     * This prepares the storage directory, then renders the selected mail through
     * messageWebStateHolder. If the directory still does not exist, an error snackbar is shown
     * instead.
     */
    private void exportMailToFile() {
        File attachmentsDirectory = AttachStorageManager.from(getAppContext()).getStorageDirectory();
        if (!isExistingDirectory(attachmentsDirectory)) {
            // mkdir creates only the last path element. A failure is logged only, and the
            // existence check below decides what happens next.
            if (!attachmentsDirectory.mkdir()) {
                log.w("Cant create directory " + attachmentsDirectory);
            }
        }

        // The directory is checked again because mkdir may have failed, or something may have been
        // created there that is not a directory.
        if (isExistingDirectory(attachmentsDirectory)) {
            dataManager.selectMailContent(getMailMessageId2(), new SimpleCallback() {
                @Override
                protected Object getCallHandler() {
                    return createListener();
                }

                protected DataManager.SelectMailContentListener createListener() {
                    return new DataManager.SelectMailContentListener() {
                        @Override
                        public void onSuccess(MailMessageContent mailMessageContent) {
                            // Rendering uses messageWebStateHolder as it is when the content
                            // arrives.
                            new MailPrintRenderer(application, mailMessageContent).render(messageWebStateHolder);
                        }
                    };
                }
            });
        } else {
            String fileString = attachmentsDirectory.getAbsolutePath();
            log.e(fileString + " - directory not exist");
            String message = getAppContext().getString(R.string.directory_not_exist, fileString);
            ErrorSnackbarBuilder.from(getContext())
                    .error()
                    .message(message)
                    .build()
                    .show();
        }
    }

    private UndoListenerFabric createUndoFabric() {
        return new UndoListenerMailViewFabric();
    }

    private void initMailLoader() {
        getLoaderManager()
                .initLoader(LOADER_ID_MAIL, null, this);
    }

    private void restartMailLoader() {
        getLoaderManager()
                .restartLoader(LOADER_ID_MAIL, null, this);
    }

    /**
     * This is true once the mail loader has been created by initLoader or restartLoader.
     */
    private boolean isLoaderActive() {
        return getLoaderManager().getLoader(LOADER_ID_MAIL) != null;
    }

    /**
     * The PrintDocumentLoader is replaced first so that the restarted loader can use it.
     * restartLoader discards any loader started earlier under LOADER_ID_MAIL.
     */
    public void setPrintAdapter(PrintDocumentAdapter adapter) {
        loaderFactory = new PrintDocumentLoader(getActivity(), adapter);
        restartMailLoader();
    }

    public boolean hasMultipleRecipients() {
        // This is false when there is no mail content. It needs at least two recipients.
        return getMailContent() != null && getMailContent().getRecipientsCount() > 1;
    }

    /**
     * headerInfo must be set before this is called, since it is dereferenced without a check.
     * Outbox folders are also excluded, in addition to the listed ids.
     */
    private boolean isNotSystemFolder() {
        long folderId = headerInfo.getFolderId();
        return folderId != 950L
                && folderId != 500002L
                && folderId != 500001L
                && folderId != -1L
                && !MailBoxFolder.isOutbox(folderId);
    }

    @Keep
    private boolean isThreadEnabled() {
        return SettingsActivity.isThreadModeEnabled(getActivity());
    }

    private boolean isSmartReplyShown() {
        return footerController.containsItem(FooterSections.SMART_REPLY);
    }

    /**
     * The smart reply counts as viewed only if its section is in the footer, an analytics listener
     * exists, and the recorded "shown" event value equals the current message id. A "shown" event
     * from another message therefore does not count.
     */
    private boolean isSmartReplyViewed() {
        if (isSmartReplyShown() && analyticsListener != null) {
            Map<String, String> handledAnalyticsEvents = analyticsListener.getHandledAnalyticsEvents();
            String smartReplyShown = AnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN.getName();
            return handledAnalyticsEvents.containsKey(smartReplyShown)
                    && handledAnalyticsEvents.get(smartReplyShown).equals(headerInfo.getMailMessageId());
        } else {
            return false;
        }
    }

    @Analytics
    public void reply() {
        // Whether the smart reply was viewed is reported before the write screen starts, while the
        // footer state is still current.
        reportSmartReplyViewed(isSmartReplyViewed());

        Intent i = WriteActivity.createIntent(getString(R.string.action_reply));
        i.putExtra("reply_all", false);
        // Smart reply params are built with hasAttachments set to false.
        i.putExtra("extra_smart_reply_params", (Parcelable) createSmartReplyParams(false));
        i.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
        startActivity(i);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Reply");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId2()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsSender sender = AnalyticsTracker.getSender(context);
            sender.sendEvent("Message_Action", params);
            sender.sendDetailedEvent("Message_Action", detailedParams);
        }
    }

    @Analytics
    public void replyAll() {
        // This matches reply(): the viewed state is reported first, then the write screen opens.
        reportSmartReplyViewed(isSmartReplyViewed());

        Intent i = WriteActivity.createIntent(getString(R.string.action_reply));
        i.putExtra("reply_all", true);
        // Only reply-all passes the previous folder id to the write screen.
        i.putExtra("previous_folder", getFolderId2());
        i.putExtra("extra_smart_reply_params", (Parcelable) createSmartReplyParams(false));
        i.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
        startActivity(i);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("replyAll");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId2()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsSender sender = AnalyticsTracker.getSender(context);
            sender.sendEvent("Message_Action", params);
            sender.sendDetailedEvent("Message_Action", detailedParams);
        }
    }

    @Analytics
    private void reportSmartReplyViewed(boolean beenViewed) {
        // This follows the same detached-fragment rule as the message actions: nothing is sent
        // without an activity.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("beenViewed", String.valueOf(beenViewed));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.getSender(context).sendEvent("ReplyWithoutSmartReply_Action", params);
        }
    }

    @Analytics
    public void forward() {
        Intent i = WriteActivity.createIntent(getString(R.string.action_forward));
        i.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
        startActivity(i);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Forward");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId2()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsSender sender = AnalyticsTracker.getSender(context);
            sender.sendEvent("Message_Action", params);
            sender.sendDetailedEvent("Message_Action", detailedParams);
        }
    }

    @Analytics
    public void redirect() {
        Intent i = WriteActivity.createIntent(getString(R.string.action_redirect));
        i.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
        startActivity(i);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> detailedParams = new LinkedHashMap<>();
        String action = String.valueOf("Redirect");
        detailedParams.put("Action", action);
        params.put("Action", action);
        String thread = String.valueOf(isThreadEnabled());
        detailedParams.put("Thread", thread);
        params.put("Thread", thread);
        detailedParams.put("message_id", String.valueOf(getMailMessageId2()));
        detailedParams.put("account", String.valueOf(getAccount()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsSender sender = AnalyticsTracker.getSender(context);
            sender.sendEvent("Message_Action", params);
            sender.sendDetailedEvent("Message_Action", detailedParams);
        }
    }

    /**
     * New mail parameters carry only the current header info.
     */
    private NewMailParameters createNewMailParameters() {
        return new NewMailParameters.Builder()
                .setHeaderInfo(getHeaderInfo2())
                .build();
    }

    /**
     * Shown and viewed are evaluated at call time, from the current footer and analytics state.
     */
    private SmartReplyFragmentParams createSmartReplyParams(boolean hasAttachments) {
        return new SmartReplyFragmentParams.Builder()
                .setSmartReplyShown(isSmartReplyShown())
                .setSmartReplyViewed(isSmartReplyViewed())
                .setHasAttachments(hasAttachments)
                .build();
    }

}
