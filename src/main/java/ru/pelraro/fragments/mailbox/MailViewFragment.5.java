package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.ConfigurationProvider;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.analytics.EmptyContext;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdsListener;
import ru.pelraro.fragments.adapter.AdsOverlay;
import ru.pelraro.fragments.adapter.AttachItem;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheMoney;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MetaContact;
import ru.pelraro.mailbox.content.MoneyToViewModelConverter;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.CastUtils;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.safeutils.SafePackageManager;

@LogConfig(logTag = "MailViewFragment", logLevel = Level.D)
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements
        LoaderManager.LoaderCallbacks,
        MailWebView.ActionModeListener,
        ru.pelraro.fragments.adapter.AttachesAdapter.AttachClickListener, SmartReplyAdapter.ReplyClickListener,
        LoadSmartReplyEvent.SmartReplyCallback, MailFooterState.MailFooterActions, MailboxStateListener, ThreadActionsListener, MailboxView, FooterParent, ItemSelectionListener, CommandWithDelegate, BubblePopupWindow.Listener, LoadHeaderInfoEvent.Receiver {

    private final static Log log = Log.getLog(MailViewFragment.class);
    private CheckableImageView favoriteButton;
    private CheckableImageView checkableImage;
    private HeaderInfo headerInfo;
    @Nullable
    private MailMessageContent messageContent;
    @Nullable
    private BannersContent banners;
    @Nullable
    private BannersContent secondBannersContent;
    private TextView attachCountLabel;
    private View adContainer;
    private MailWebView webView;
    private RecyclerView attachRecycler;
    private int attachCount;
    private Collection<Attach> attachments;
    private Collection<AttachLink> attachLinks;
    private Collection<AttachCloud> cloudAttachments;
    private Collection<AttachCloudStock> cloudStockAttachments;
    private Collection<AttachMoney> attachMoney = new ArrayList<AttachMoney>();
    private CategoryViewModel categoryViewModel;
    private String accountEmail;
    private ru.pelraro.fragments.adapter.AttachesAdapter adapter;
    private ProgressDialog dialog;
    private MailApplication application;
    private CommonDataManager dataManager;
    private View contentView;
    private boolean hasFooter;
    private boolean isSendable;
    private ContentHolder contentHolder;
    private Callbacks callbacks = new Callbacks();
    private AttachInformation selectedAttach = null;
    private boolean contentShown = false;

    private View.OnClickListener imagesOffListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestMessage(false);
        }
    };

    private ru.pelraro.fragments.adapter.AttachAdapter.ItemListener moneyClickListener = new ru.pelraro.fragments.adapter.AttachAdapter.ItemListener() {
        @Override
        public void onItemClick(int position) {
            MailAttacheMoney money = CastUtils.safeCast(adapter.getItem(position), MailAttacheMoney.class);
            showCancelTransactionDialog(money);
        }
    };

    private void updateAttachments() {
        // messageContent must be non-null here, and the getters are expected to return non-null
        // collections, since they are read without checks below.
        attachCount = messageContent.getAttachCount();
        attachments = messageContent.getAttachList(Attach.Disposition.ATTACHMENT);
        attachLinks = messageContent.getAttachLinksList();
        cloudAttachments = messageContent.getAttachmentsCloud();
        cloudStockAttachments = messageContent.getAttachmentsCloudStock();
        attachMoney = messageContent.getAttachMoney();
        // Taken from the sender, this value is passed as the account when an attachment is saved
        // through SaveAttachCallback.
        accountEmail = messageContent.getFrom();
        logAttachmentState();
        // Money attachments alone make the block visible even when attachCount is zero, because
        // hasAttachments also checks attachMoney.
        if (hasAttachments()) {
            attachRecycler.setVisibility(View.VISIBLE);
            // A new decoration is added every time this method runs, so calling it repeatedly on
            // one recycler stacks decorations.
            attachRecycler.setItemAnimator(new AttachItemAnimator());
            attachRecycler.addItemDecoration(new ru.pelraro.fragments.adapter.AttachItemDecoration(getActivity()));
            List<AttachItem> attaches = new ArrayList<AttachItem>();
            attaches.addAll(attachments);
            if (!attachLinks.isEmpty()) {
                attaches.addAll(attachLinks);
                // Links are fetched only when there is at least one link and the first one has no
                // file id, since hasAttachFileId inspects only the first link.
                if (!hasAttachFileId()) {
                    loadAttachLinks();
                }
            }
            // The refresh is requested at most once per fragment, because refreshMoneyAttaches
            // sets isSendable before it calls the data manager.
            if (shouldRefreshMoney()) {
                refreshMoneyAttaches();
            }
            attaches.addAll(cloudAttachments);
            attaches.addAll(cloudStockAttachments);
            // Money items go after all other items, and only into the adapter list, so that
            // attaches stays free of them and can be passed to the label helper as is.
            List<AttachItem> allItems = new ArrayList<AttachItem>();
            allItems.addAll(attaches);
            allItems.addAll(MoneyToViewModelConverter.convert(attachMoney));
            adapter = new ru.pelraro.fragments.adapter.AttachesAdapter(getActivity(), allItems, getHeaderInfo2().getAccountName(), this, moneyClickListener);
            attachRecycler.setAdapter(adapter);
            contentView.setVisibility(View.VISIBLE);
            // The count is files, links and cloud items plus money items, so for three files and
            // two money attachments it is 5, while attaches holds only the three files.
            attachCountLabel.setText(AttachmentHelper.getAttachmentsLabelText(getContext(), attaches.size() + attachMoney.size(), attaches));
        } else {
            attachRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * This is true only while there is money to show and no refresh has been sent yet, because
     * isSendable acts as the sent-once flag.
     */
    private boolean shouldRefreshMoney() {
        return !attachMoney.isEmpty() && !isSendable;
    }

    /**
     * Sets the flag first so that a later updateAttachments call does not request the same refresh
     * again.
     */
    private void refreshMoneyAttaches() {
        isSendable = true;
        dataManager.refreshMoneyAttaches(messageContent.getId(), messageContent.getFrom());
    }

    private boolean hasAttachments() {
        return attachCount > 0 || !attachMoney.isEmpty();
    }

    /**
     * Each collection may be null at this point, so every size is guarded and printed as null when
     * missing.
     */
    private void logAttachmentState() {
        StringBuilder logMessage = new StringBuilder("setAttachments: ");
        logMessage.append("mAttachCount = ").append(attachCount);
        if (attachments != null) {
            logMessage.append("mAttachments.size() = ").append(attachments.size());
        } else {
            logMessage.append("mAttachments = null");
        }
        logMessage.append("; ");
        if (attachLinks != null) {
            logMessage.append("mAttachLink.size() = ").append(attachLinks.size());
        } else {
            logMessage.append("mAttachLink = null");
        }
        logMessage.append("; ");
        if (cloudAttachments != null) {
            logMessage.append("mAttachsCloud.size() = ").append(cloudAttachments.size());
        } else {
            logMessage.append("mAttachsCloud = null");
        }

        if (cloudStockAttachments != null) {
            logMessage.append("mAttachCloudStock.size() = ").append(cloudStockAttachments.size());
        } else {
            logMessage.append("mAttachCloudStock = null");
        }
        logMessage.append("; ");
        logMessage.append("mFrom = ").append(accountEmail).append(";");
        log.d(logMessage.toString());
    }

    // Links count as resolved when the first one already carries a file id.
    private boolean hasAttachFileId() {
        Iterator<AttachLink> iterator = attachLinks.iterator();
        return iterator.hasNext() && (iterator.next().getFileId() != null);
    }

    /**
     * Without a link group id there is nothing to refresh, so no event is run.
     */
    private void loadAttachLinks() {
        if (messageContent.getAttachLinkGroupId() != null) {
            runEvent(new LoadAttachLinksEvent(this));
        }
    }

    @Override
    public void onRefresh2() {
        setState(State.LOADING_CONTENT);
    }

    @Override
    public void showMailContent(MailMessageContent messageContent, @Nullable BannersContent banners, @Nullable BannersContent secondBannersContent) {
        this.messageContent = messageContent;
        this.banners = banners;
        this.secondBannersContent = secondBannersContent;
        setState(State.LOADED_CONTENT_OK);
    }

    /**
     * Any call to this method ends in LOAD_ERROR, whatever the flag value; the flag is only stored
     * in hasFooter.
     */
    @Override
    public void setLoading(boolean visibility) {
        hasFooter = visibility;
        setState(State.LOAD_ERROR);
    }

    @Override
    public void onFolderAccessDenied() {
        setState(State.ACCESS_DENIED);
    }

    @Override
    public void onHeaderInfoUpdated(HeaderInfo headerInfo) {
        this.headerInfo = headerInfo;
        refreshContactState();
        // Both buttons exist only after the views are built, so updates that arrive earlier only
        // store the header and refresh the contact state.
        if (checkableImage != null && favoriteButton != null) {
            setActionsEnabled(this.headerInfo.isComparableWithMailMessage());
            setCheckedState(this.headerInfo.isNew());
            setFlagged(this.headerInfo.isFlagged());
        }
        if (isChangeCategoryDialogVisible()) {
            notifyChanged();
        }
        // getActivity() is not checked here, so this callback expects the fragment to be attached.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    @Analytics
    public void onImagesBlocked() {
        if (adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
        }
        if (webView != null) {
            webView.getSettings().setLoadsImagesAutomatically(false);
            webView.getSettings().setBlockNetworkImage(true);
        }
        // A detached fragment gets an EmptyContext, and the instanceof check below then skips
        // logging instead of using a missing activity.
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new EmptyContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        AnalyticsFlagEvaluator evaluator = new AnalyticsFlagEvaluator(getAdsPair());
        map.put("preference_state", String.valueOf(evaluator.evaluateValue("")));
        // The event is sent only when the fragment is attached and the evaluator built from
        // getAdsPair() is not disabled.
        boolean disabled = evaluator.isDisabled();
        if (!(activity instanceof EmptyContext) && !disabled) {
            AnalyticsLogger.from(activity).logEvent("Show_Images_Btn_Visible_Event", map);
        }
    }

    @Override
    public void onImagesUnblocked() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
        }
    }

    @Override
    public void reloadBody() {
        // The body is reloaded only once content has arrived, since messageContent is dereferenced
        // without a null check.
        if (state == State.LOADED_CONTENT_OK || state == State.RENDERED) {
            String html = MessageRenderJsBridge.appendScripts(getAppContext(), messageContent.getFormattedBodyHtml());
            loadHtmlBody(html);
        }
    }

    public boolean canUnsubscribe() {
        boolean isHeaderReady = !isThreadEditing();
        boolean featureSupported = dataManager.isFeatureSupported(MailFeature.UNSUBSCRIBE_MAIL, getContext());
        boolean msgContentGood = getMailContent() != null && getMailContent().getCategoriesMeta().contains(MailItemTransactionCategory.NEWS_LETTER);
        boolean isUnsubscribeFromFolder = isNotSystemFolder();
        log.d("canUnsubscribe : isHeaderReady = " + isHeaderReady
                + " featureSupported = " + featureSupported
                + " msgContentGood = " + msgContentGood + "getMailMessageContent() != null == " + getMailContent()
                + " isUnsubscribeFromFolder = " + isUnsubscribeFromFolder);
        return isHeaderReady && featureSupported && msgContentGood && isUnsubscribeFromFolder;
    }

    private boolean hasDkimWarning() {
        if (messageContent == null) {
            return false;
        }
        final Configuration.DKIMWarning dkimWarning = getConfiguration().getDkimWarning();
        // FAIL_ONLY warns only on an explicit FAIL. NOT_PASS warns on any known result other than
        // PASS, and a null result never warns.
        boolean failOnly = dkimWarning == Configuration.DKIMWarning.FAIL_ONLY && messageContent.getDkim() == MailMessageContent.Dkim.FAIL;
        boolean notPass = dkimWarning == Configuration.DKIMWarning.NOT_PASS && messageContent.getDkim() != null && messageContent.getDkim() != MailMessageContent.Dkim.PASS;
        return failOnly || notPass;
    }

    public boolean canAddContact() {
        // The footer needs four things: it must be shown or forced, adsLoading must be set, a
        // contact must be parsable from the message meta, and some app must handle contact insert
        // or edit.
        return isAddContactFooterShown() && adsLoading && getMetaContact() != null && hasContactApp();
    }

    private boolean isAddContactFooterShown() {
        if (BaseSettingsActivity.isAddContactFooterForced(getActivity())) {
            return true;
        }
        return getConfiguration().isAddContactFooterEnabled();
    }

    private Configuration getConfiguration() {
        return Locator.from(getContext()).locate(ConfigurationProvider.class).getConfiguration();
    }

    private boolean hasContactApp() {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        // The lookup result defaults to null, so a failed resolve counts as no contacts app.
        return (ResolveInfo) SafePackageManager.from(getActivity()).resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).withDefault(null).execute() != null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // addContact runs on any permission result, and it checks READ_CONTACTS again itself, so a
        // denied or unrelated request does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        addContact();
    }

    @Analytics
    public void onAddContactClick() {
        if (Permission.READ_CONTACTS.isGranted(getActivity())) {
            addContact();
        } else {
            newMailHelper.requestPermission(Permission.READ_CONTACTS);
        }
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new EmptyContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        // The permission request above is asynchronous, so this click event is logged before the
        // user answers.
        map.put("Action", String.valueOf("AddClick"));
        if (!(activity instanceof EmptyContext)) {
            AnalyticsLogger.from(activity).logEvent("AddContact_Dialogue_Action", map);
        }
    }

    @Analytics
    private void onContactAdded() {
        // Clearing adsLoading makes canAddContact false, which hides the footer after a successful
        // add.
        adsLoading = false;
        refreshContactState();
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new EmptyContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("AddSuccess"));
        if (!(activity instanceof EmptyContext)) {
            AnalyticsLogger.from(activity).logEvent("AddContact_Dialogue_Action", map);
        }
    }

    private void addContact() {
        MetaContact metaContact = getMetaContact();
        if (metaContact != null && Permission.READ_CONTACTS.isGranted(getActivity())) {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, metaContact.getEmail());
            if (!TextUtils.isEmpty(metaContact.getName())) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, metaContact.getName());
            }
            if (!TextUtils.isEmpty(metaContact.getPhone())) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, metaContact.getPhone());
            }
            // This extra asks the contacts editor to close after a save, so control returns here
            // with the result.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startForResult(intent, RequestCode.ADD_CONTACT);
        }
    }

    @Nullable
    private MetaContact getMetaContact() {
        MailMessageContent mailContent = getMailContent();
        // The parsed contact is cached and parsing is retried only while it is still null and
        // content is present, so an empty meta string leaves it null.
        if (metaContact == null && mailContent != null) {
            final String contactMeta = mailContent.getContactMeta();
            if (!TextUtils.isEmpty(contactMeta)) {
                metaContact = MetaContact.parse(contactMeta);
            }
        }
        return metaContact;
    }

    @Analytics
    private void trackBannerClick(BannersAdapter.AdBannerHolder holder) {
        trackAdsRequest(holder, Advertising.Location.MSG_BODY);
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new EmptyContext();
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (!(activity instanceof EmptyContext)) {
            AnalyticsLogger.from(activity).logEvent("ads_readmsg_Action", map);
        }
    }

    private void trackAdsRequest(BannersAdapter.AdBannerHolder holder, Advertising.Location location) {
        dataManager.getAdsManager().tracker(location)
                .trackAdsModels(holder.getBanner().getCurrentProvider())
                .open().requestSync();
    }

    @Override
    public boolean isActive() {
        return isActiveFragment();
    }

    private void setAttachLinks(Collection<AttachLink> attachLinks) {
        this.attachLinks = attachLinks;
    }

    private void setAttachMoney(Collection<AttachMoney> attachMoney) {
        this.attachMoney = attachMoney;
    }

    private void updateAttachmentsAdapter() {
        List<AttachItem> attaches = new ArrayList<AttachItem>();
        attaches.addAll(attachments);
        attaches.addAll(attachLinks);
        attaches.addAll(cloudAttachments);
        attaches.addAll(cloudStockAttachments);
        attaches.addAll(MoneyToViewModelConverter.convert(attachMoney));
        adapter.setItems(attaches);
    }

    private void showEmptyState() {
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        attachmentsView.setVisibility(View.GONE);
        extraContainerView.setVisibility(View.GONE);
        accessDeniedBlock.setVisibility(View.GONE);
        bodyContainerView.setVisibility(View.GONE);
    }

    void showContent() {
        if (webView != null) {
            errorView.setVisibility(View.GONE);
            if (hasAttachments()) {
                contentView.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.GONE);
            }
            webView.setVisibility(View.VISIBLE);
        }
    }

    protected void requestMessage(boolean showImages) {
        runEvent(new GetMessageEvent(this, headerInfo, showImages));
    }

    @Override
    public void onAttachClick(int position) {
        if (isAdded()) {
            // The cast assumes every clickable item is an AttachInformation, and money items have
            // their own listener.
            AttachInformation info = (AttachInformation) adapter.getItem(position);
            showAttachment(info, position);
        }
    }

    public void showAttachment(AttachInformation info, int position) {
        // Opening is blocked when there is not enough space for the file, and a storage dialog is
        // shown instead.
        if (hasEnoughSpace(headerInfo.getAccountName(), info, getAppContext())) {
            openAttachGallery(info, position);
        } else {
            showSdCardNotReadyDialog();
        }
    }

    @Override
    public void onAttachLongClick(int position) {
        if (isAdded()) {
            final AttachInformation info = (AttachInformation) adapter.getItem(position);
            runEvent(new ShowAttachDialogEvent(this, info));
        }
    }

    @Nullable
    public Attach findAttachByPartId(String filename) {
        final List<AttachItem> items = adapter.getItems();
        if (items != null) {
            log.d("Receipt view attachments size: " + items.size());
            for (int i = 0; i < items.size(); i++) {
                AttachItem item = items.get(i);
                // Only plain Attach items are matched, by part id. Links, cloud items and money
                // items are skipped, and the first match wins.
                if (item instanceof Attach && ((Attach) item).getPartId().equals(filename)) {
                    return (Attach) item;
                }
            }
        }
        return null;
    }

    private class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {

        @Override
        public void onMenuVisibilityChanged(boolean opened) {
            if (opened) {
                reportMenuOpened();
            }
        }

        @Analytics
        private void reportMenuOpened() {
            ContextWrapper activity;
            if (isAdded()) {
                activity = getActivity();
            } else {
                activity = new EmptyContext();
            }
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            if (!(activity instanceof EmptyContext)) {
                AnalyticsLogger.from(activity).logEvent("Message_OptionMenu_View", map);
            }
        }
    }

    private class BodyBannerTracker extends BannerTracker {

        BodyBannerTracker(Context context, Advertising.Location location, AdsListener listener) {
            super(context, location, listener);
        }

        // Keeps the banner bounds within the visible height of the message container.
        @Override
        void fillBannerRect(BannersAdapter.BannerHolder holder, RectF rect) {
            // Both the top and bottom edges are clamped into the range 0 to the container height.
            // For example, with height 800, banner bottom 900 and item height 200, the rect spans
            // 700 to 800.
            int height = messageContainer.getHeight();
            rect.set(bannerContainer.getLeft(),
                    Math.max(0, Math.min(bannerContainer.getBottom() - holder.itemView.getHeight(), height)),
                    bannerContainer.getRight(),
                    Math.max(0, Math.min(bannerContainer.getBottom(), height)));
        }
    }

    private static class BannerScrollListener implements ScrollRegistry.OnScrollListener {

        @NonNull
        private AdsOverlay.Releasable bannerCallback;

        BannerScrollListener(@NonNull AdsOverlay.Releasable bannerCallback) {
            this.bannerCallback = bannerCallback;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int dx, int dy) {
            // Any scroll releases the banner callback, and the listener stays registered so later
            // scrolls release it again.
            bannerCallback.release();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private class SaveAttachCallback implements SaveNameCallback {
        private final AttachInformation attachInformation;

        SaveAttachCallback(AttachInformation attachInformation) {
            this.attachInformation = attachInformation;
        }

        @Override
        public void accept(String name) {
            // messageContent and accountEmail are read when the name is accepted, not when the
            // callback is created.
            runEvent(new SaveAttachEvent(MailViewFragment.this, attachInformation, messageContent.getId(), accountEmail, name));
        }
    }

    private interface SaveNameCallback {
        void accept(String str);
    }

    static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {
        private final boolean disabled;

        @Override
        public String evaluate(Object value) {
            // The value must be a String, since it is cast without a check.
            return evaluateValue((String) value);
        }

        BannerAnalyticsEvaluator(Boolean bannersFlag) {
            // A null flag throws on unboxing, so callers must pass a non-null value.
            disabled = !bannersFlag;
        }

        public boolean isDisabled() {
            return this.disabled;
        }

        public String evaluateValue(String value) {
            // The input is ignored and the result is always "banner".
            return "banner";
        }
    }

    private final class ContentClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A click that arrives after the fragment is detached is ignored.
            if (getActivity() != null) {
                toggleRead();
            }
        }

    }

    private static class LoadAttachLinksEvent extends FragmentAccessEvent<MailViewFragment, DataManager.RefreshAttachLinksListener> {

        protected LoadAttachLinksEvent(MailViewFragment delegate) {
            super(delegate);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // It throws AccessibilityException when the owner or the data manager is no longer
            // available.
            getDataManagerOrThrow().refreshAttachLinks(accessCallBackHolder, getOwnerOrThrow().getMailContent(), this);
        }

        @NonNull
        @Override
        protected DataManager.RefreshAttachLinksListener getCallHandler(@NonNull final MailViewFragment fragment) {
            return new DataManager.RefreshAttachLinksListener() {
                @Override
                public void onSuccess(List<AttachLink> content) {
                    // On success the links are replaced and the adapter list is rebuilt from all
                    // current collections, including money.
                    fragment.setAttachLinks(content);
                    fragment.updateAttachmentsAdapter();
                }

                @Override
                public void onError() {
                }
            };
        }
    }
}
