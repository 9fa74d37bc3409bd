package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.my.mail.R;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.ConfigurationProvider;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.ctrl.dialogs.ResultDialogFragment;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdsOverlay;
import ru.pelraro.fragments.adapter.AttachAdapter;
import ru.pelraro.fragments.adapter.AttachCancelHelper;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.MailItemsAdapter;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.mailbox.actions.MailboxStateListener;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.mailbox.newmail.FromEmailsListener;
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartPlateController;
import ru.pelraro.fragments.mailbox.plates.receipt.ReceiptViewDelegate;
import ru.pelraro.fragments.utils.ExpandCollapseAnimator;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailapp.chrometabs.CustomTabLauncher;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.MailAttacheMoney;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MetaContact;
import ru.pelraro.mailbox.content.NotificationPromoPlate;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.CancelMoneyTransactionDialog;
import ru.pelraro.ui.MailViewActionsListener;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.actionbar.ActionBarHelper;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.view.ViewHelper;
import ru.pelraro.utils.ActivityLocator;
import ru.pelraro.utils.Locator;
import ru.pelraro.view.letterview.LetterView;

@SuppressLint("ValidFragment")
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks,
		MailWebView.ActionModeListener, MailItemsAdapter.Callback, SmartReplyAdapter.ReplyClickListener, LoadSmartReplyEvent.SmartReplyCallback,
		MailFooterState.MailFooterActions, MailboxStateListener, ThreadActionsListener,
		MailboxView, FooterContainer.FooterParent, ItemSelectionListener, CommandWithDelegate,
		BubblePopupWindow.Listener, LoadHeaderInfoEvent.Receiver {

	private static final Log LOG = Log.getLog(MailViewFragment.class);
	private boolean isPrimaryFragment;
	private PrintWebViewClient messageWebStateHolder;
	private CheckableImageView checkableImage;
	private CheckableImageView favoriteButton;
	private boolean isSendable;
	private LetterView fromLetterView;
	private LetterView toLetterView;
	private LetterView ccLetterView;
	private View ccAddrBlock;
	private View ccDivider;
	private View hiddenBlock;
	private View messageHeaderBlock;
	private View accessDeniedBlock;
	private View contentView;
	private View optimizationProgressView;
	private View errorView;
	private ToggleButton muteToggle;
	private TextView attachCountLabel;
	private LinearLayout attachContainer;
	private View commandsPanel;
	private MailViewActionsListener actionsListener;
	private View readMsgAdBlock;
	private ViewGroup footerContainerView;
	private ViewStateHolder attachLoader;
	private CommonDataManager dataManager;
	private LinearLayout bannerLayout;
	private RelativeLayout fromAddrBlockContainer;
	private MailApplication application;
	private ExpandCollapseAnimator expandCollapseAnimator;
	private ActionBarHelper actionBarHelper;
	private ActionBarHelper.VisibilityChecker scrollChecker;
	private ViewHelper viewHelper;
	private MetaContact metaContact;
	private boolean isRestored;
	private boolean contentLoaded;
	private CategoryViewModel categoryViewModel;
	private MenuVisibilityListener menuVisibilityListener;
	private ReceiptViewDelegate receiptPlate;
	private AbandonedCartPlateController abandonedCartPlate;
	private NotificationPromoPlate notificationPromoPlate;
	@Nullable
	private AnalyticsEventListener analyticsListener;
	private HeaderInfo headerInfo;
	private TextView senderView;
	private TextView dateView;
	private MailMessageContainer messageContainer;
	private MailWebView webView;
	private ProgressDialog dialog;
	@Nullable
	private MailMessageContent messageContent;
	@Nullable
	private BannersContent banners;
	@Nullable
	private BannersContent footerBanners;
	private int attachCount;
	private Collection<Attach> attachments;
	private Collection<AttachLink> attachLinks;
	private Collection<AttachCloud> cloudAttachments;
	private Collection<AttachCloudStock> cloudStockAttachments;
	private View attachmentsView;
	private RecyclerView attachRecycler;
	private MailItemsAdapter adapter;
	private ViewGroup bannerContainer;
	private MailFooterView attachmentsHelper;
	private AdBannerHolder adBannerHolder;
	private AdsOverlay adsOverlay;
	private FooterContainer<FooterSections> footerController;
	private String account;
	private StateHolder stateHolder = new StateHolder();
	private Collection<AttachMoney> attachMoney = new ArrayList<>();
	private FromEmailsListener newMailHelper = new FromEmailsListener(this);
	private AttachInformation selectedAttach = null;
	/**
	 * The fragment starts in INITIALIZATION_STARTED. pendingState stays null until a transition is
	 * deferred.
	 */
	private State state = State.INITIALIZATION_STARTED;
	private State pendingState = null;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ScrollRegistry scrollRegistry = new ScrollRegistry();
	private ReadDurabilityDelegate clickHandler = new ReadDurabilityDelegate();
	private ContentStateDelegate contentStateDelegate = new ContentStateDelegate();
	private final AttachAdapter attachAdapter = new AttachAdapter();
	private Runnable invalidateRunnable = new Runnable() {
		@Override
		public void run() {
			getWebView().invalidate();
		}
	};
	private boolean footerShown = false;
	private boolean mailLoaded = false;
	@NonNull
	private Map<String, List<String>> extraHeaders = Collections.emptyMap();
	private View.OnClickListener collapseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setHeaderExpanded(false);
		}
	};
	private View.OnClickListener expandClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setHeaderExpanded(true);
		}
	};
	private View.OnClickListener showImagesClickListener = new View.OnClickListener() {
		@Override
		@Analytics
		public void onClick(View view) {
			attachLoader.showImages();
			// The event is sent only while the fragment is added. When detached, an AnalyticsAware
			// placeholder is used and the instanceof check skips sending.
			final ContextWrapper analyticsSource = isAdded() ? getActivity() : new AnalyticsAware();
			Map<String, String> event = new LinkedHashMap<>();
			event.put("preference_state", String.valueOf(getLoadingPolicyFactory()));
			if (!(analyticsSource instanceof AnalyticsAware)) {
				AnalyticsTracker.from(analyticsSource).sendEvent("Show_Images_Btn_Pressed_Event", event);
			}
		}
	};
	private final ResourceObserver moneyAttachObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.mails_money_attachments") {
		@Override
		public void onChanged() {
			// Money attachment changes are ignored until message content has loaded, because the
			// event needs its generated id.
			if (messageContent != null) {
				runEvent(new UpdateAttachMoneyEvent(MailViewFragment.this, messageContent.getGeneratedId()));
			}
		}
	};
	private final ClickableSpan dkimMoreSpan = new ClickableSpan() {
		@Override
		public void onClick(View view) {
			LOG.d("There was a click on the link to learn more about dkim");
			CustomTabLauncher.forUrl(getConfiguration().getDkimMoreUrl()).launch(getActivity());
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			paint.setUnderlineText(false);
		}
	};
	private AttachCancelHelper.OnCancelListener cancelMoneyListener = new AttachCancelHelper.OnCancelListener() {
		@Override
		public void onCancel(int position) {
			// The adapter item at this position must be a MailAttacheMoney for the cast to
			// succeed.
			MailAttacheMoney money = ActivityLocator.cast(adapter.getItem(position), MailAttacheMoney.class);
			showCancelTransactionDialog(money);
		}
	};
	private ContentCallback contentCallback = new ContentCallback();

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showLoadResult(loader, (String) data);
	}

	private void showCancelTransactionDialog(AttachMoneyViewModel attach) {
		ResultDialogFragment cancelMoneyTransactionDialog = CancelMoneyTransactionDialog.newInstance(attach.getId(), "SENT");
		cancelMoneyTransactionDialog.setTarget(this, RequestCode.CANCEL_TRANSACTION);
		// commitAllowingStateLoss lets the dialog be added even after state was saved. In that
		// case the dialog may be lost on restore instead of throwing.
		getFragmentManager().beginTransaction().add(cancelMoneyTransactionDialog, "cancel_money").commitAllowingStateLoss();
	}

	private void setActionsEnabled(boolean enable) {
		favoriteButton.setEnabled(enable);
		checkableImage.setEnabled(enable);
	}

	public State getState() {
		return state;
	}

	/**
	 * BLANK_FRAME binds a footer divider. Every other section uses the default banner binder
	 * through the no-arg constructor.
	 */
	enum FooterSections implements BannerBinder.DelegateProvider {
		SMART_REPLY,
		CARD,
		DFP_AD_BAR,
		BOTTOM_AD_BAR,
		BLANK_FRAME(new BannerBinder.FooterDividerBinder());

		@NonNull
		private final BannerBinder mDelegate;

		FooterSections(@NonNull BannerBinder delegate) {
			mDelegate = delegate;
		}

		FooterSections(){
			this(new BannerBinder.DefaultBannerBinder());
		}

		@NonNull
		@Override
		public BannerBinder getDelegate() {
			return mDelegate;
		}
	}

	private class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {

		@Override
		public void onMenuVisibilityChanged(final boolean isVisible) {
			if (isVisible) {
				reportMenuOpened();
			}
		}

		@Analytics
		private void reportMenuOpened() {
			// Same rule as the show-images click: nothing is sent unless the fragment is added to
			// an activity.
			final ContextWrapper analyticsSource = isAdded() ? getActivity() : new AnalyticsAware();
			LinkedHashMap<String, String> event = new LinkedHashMap<>();
			if (!(analyticsSource instanceof AnalyticsAware)) {
				AnalyticsTracker.from(analyticsSource).sendEvent("Message_OptionMenu_View", event);
			}
		}
	}

	private static class AdBannerHolder {
		@NonNull
		private final PublisherAdView adView;
		@NonNull
		private final ViewGroup adContainer;

		AdBannerHolder(@NonNull Context context, @NonNull PublisherAdView adView) {
			this.adView = adView;
			// The container is inflated without a parent. The ad view therefore gets explicit
			// FrameLayout params, full width and wrapped height, before it is added.
			adContainer =
					(ViewGroup) LayoutInflater.from(context).inflate(R.layout.google_dfp_banner_container, null);
			layoutAdView();
		}

		private void layoutAdView() {
			adView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.WRAP_CONTENT));
			adContainer.addView(adView);
		}

		ViewGroup getContainer() {
			return adContainer;
		}

		PublisherAdView getAdView() {
			return adView;
		}
	}

	private static class AnalyticsScrollListener implements ScrollRegistry.OnScrollListener {
		@NonNull
		private AdsOverlay.Releasable scrollHandler;

		AnalyticsScrollListener(@NonNull AdsOverlay.Releasable scrollHandler) {
			this.scrollHandler = scrollHandler;
		}

		/**
		 * release() is called on every scroll event. Returning LISTENING keeps this listener
		 * registered afterwards.
		 */
		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int l, int t) {
			scrollHandler.release();
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	private class BannerRectProvider extends BannerScrollListener {
		BannerRectProvider(Context context, Advertising.Location location,
						   ProviderBannerAdapter adapter) {
			super(context, location, adapter);
		}

		@Override
		void onBannerVisible(BannersAdapter.BannerHolder holder, RectF drawn) {
			int messageHeaderHeight = messageContainer.getHeight();
			// The visible banner rect is clamped to the range from 0 to the message container
			// height. For example, with container bottom 900, item height 300 and container height
			// 700, top is min(600, 700) = 600 and bottom is min(900, 700) = 700. A banner scrolled
			// fully past the header collapses to a zero-height rect.
			drawn.set(bannerContainer.getLeft(),
					Math.max(0, Math.min(bannerContainer.getBottom() - holder.itemView.getHeight(), messageHeaderHeight)),
					bannerContainer.getRight(),
					Math.max(0, Math.min(bannerContainer.getBottom(), messageHeaderHeight)));
		}
	}

	private class SaveAttachCallback implements SaveNameCallback {
		private final AttachInformation attachInformation;

		SaveAttachCallback(AttachInformation attachInformation) {
			this.attachInformation = attachInformation;
		}

		@Override
		public void accept(String value) {
			runEvent(new SaveAttachEvent(MailViewFragment.this,
					attachInformation, messageContent.getId(), account, value));
		}
	}

	private interface SaveNameCallback {

		void accept(String value);
	}

	static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {

		private final boolean disabled;

		BannerAnalyticsEvaluator(Boolean enabled) {
			super();
			// The flag is stored inverted. A null argument fails on unboxing.
			disabled = !enabled;
		}

		public boolean isDisabled() {
			return disabled;
		}

		@Override
		public String evaluate(Object data) {
			return evaluateBanner((String) data);
		}

		public String evaluateBanner(String data) {
			// Every banner is reported under the same label whatever the data is.
			return "banner";
		}
	}

	private class ToolbarScrollChecker implements ActionBarHelper.VisibilityChecker {

		@Override
		public boolean canHide() {
			// The toolbar may always hide when this fragment is not active. Otherwise it hides
			// only when the scroll is past the toolbar height and not near the bottom.
			return !isActiveFragment() || !isAboveToolbar() && !isNearBottom();
		}

		public boolean isAboveToolbar() {
			// A scroll less than the toolbar minimum height keeps the toolbar shown.
			return messageContainer.getScrollContainerY() < getToolbarMinHeight(messageContainer.getContext());
		}

		private int getToolbarMinHeight(Context context) {
			return context.getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
		}

		public boolean isNearBottom() {
			// The maximum scroll is reduced by one toolbar height. For example, with a max of 2000
			// and a toolbar of 56, any scroll above 1944 counts as near the bottom.
			int maxScrollContainerY = messageContainer.getMaxScrollContainerY()
					- getToolbarMinHeight(messageContainer.getContext());
			int currentScrollContainerY = messageContainer.getScrollContainerY();
			return maxScrollContainerY < currentScrollContainerY;
		}
	}

	private void hideProtectedFolderView() {
		accessDeniedBlock.setVisibility(View.GONE);
	}

	/**
	 * This hides header, content, web view, banners and attachments, disables actions and clears
	 * any error text. Only the access-denied block stays visible.
	 */
	private void showProtectedFolderView() {
		showContent();
		dismissDialog();
		messageHeaderBlock.setVisibility(View.GONE);
		contentView.setVisibility(View.GONE);
		accessDeniedBlock.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);
		((TextView) accessDeniedBlock.findViewById(R.id.message_in_protected_folder)).setText(getProtectedFolderMessage());
		bannerLayout.setVisibility(View.GONE);
		favoriteButton.setEnabled(false);
		checkableImage.setEnabled(false);
		actionsListener.onMessageProtected(headerInfo.getMailMessageId());
		attachmentsView.setVisibility(View.GONE);
		setErrorText(null);
	}

	protected String getProtectedFolderMessage() {
		long folderId = getCurrentHeaderInfo().getFolderId();
		MailBoxFolder folder = dataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null), folderId);
		// If the folder or its name is unavailable, the generic message without a folder name is
		// shown.
		String folderName = folder == null ? null : folder.getName(getActivity());
		return folderName == null ? getString(R.string.message_in_protected_folder) : getString(R.string.message_in_protected_folder_template, folderName);
	}

	/**
	 * The web view starts hidden here. The progress view is shown only when animation is
	 * requested.
	 */
	private void showMessageView(boolean isAnimationNeed) {
		setSnackbarListener((SnackbarListener) null);
		showContent();
		dismissDialog();
		messageHeaderBlock.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.VISIBLE);
		if (isAnimationNeed) {
			optimizationProgressView.setVisibility(View.VISIBLE);
		}
		actionsListener.onMessageShown(headerInfo.getMailMessageId());
		webView.setVisibility(View.GONE);
	}

	public static MailViewFragment newInstance(HeaderInfo headerInfo) {
		return FragmentFactory.newInstance(headerInfo);
	}

	public static MailViewFragment newInstance(HeaderInfo headerInfo, boolean isPrimary) {
		return FragmentFactory.newPrimaryInstance(headerInfo, isPrimary);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actionsListener = ActivityLocator.cast(activity, MailViewActionsListener.class);
		messageWebStateHolder = new PrintWebViewClient(this);
		ActionBarHelper.Controller actionBarController = getActionBarController(activity);
		actionBarController.addVisibilityChecker(getToolbarVisibilityChecker());
		this.receiptPlate = new ReceiptViewDelegate(this);
		abandonedCartPlate = new AbandonedCartPlateController(this);
		LOG.d("onAttach");
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The pending invalidate is removed on detach, so getWebView() is not called after the
		// fragment leaves its activity.
		mainHandler.removeCallbacks(invalidateRunnable);
		ActionBarHelper.Controller actionBarController = getActionBarController(getActivity());
		// The checker must be the same one added in onAttach for removal to take effect.
		actionBarController.removeVisibilityChecker(getToolbarVisibilityChecker());
		// The web client is unlinked from the fragment, so callbacks arriving after detach do not
		// reach it.
		messageWebStateHolder.clearFragment();
		LOG.d("onDetach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This records whether the fragment was recreated from saved state, so later steps can
		// tell a restore from a first show.
		isRestored = savedInstanceState != null;
		// attachLoader is created before the restore block because restoreState is applied to it
		// there.
		attachLoader = createImagePresenter(new ImageLoaderModeManagerImpl(
				PreferenceManager.getDefaultSharedPreferences(getContext()), getContext()), this);
		if (savedInstanceState != null) {
			// The saved attachment is read back as an Attach, so only Attach instances may be
			// stored under this key.
			selectedAttach = (Attach) savedInstanceState.getSerializable("selected_attach");
			setMenuVisibility(savedInstanceState.getBoolean("menu_visibility"));
			MailViewImagePresenterImpl.State imageLoaderState =
					(MailViewImagePresenterImpl.State) savedInstanceState.getParcelable("extra_image_loader_state");
			if (imageLoaderState != null) {
				attachLoader.restoreState(imageLoaderState);
			}
			// receiptPlate and abandonedCartPlate were created in onAttach, which runs before
			// onCreate, so they exist here.
			receiptPlate.restoreState(savedInstanceState);
			abandonedCartPlate.restoreState(savedInstanceState);
		}
		application = (MailApplication) getActivity().getApplicationContext();
		dataManager = CommonDataManager.from(getActivity());
		notificationPromoPlate = new NotificationPromoPlate(getAppContext());
		readArguments();
		setHasOptionsMenu(true);
	}

	public void requestHeaderInfo() {
		EventFactory eventFactory = Locator.from(getContext()).locate(EventFactory.class);
		eventFactory.launchLoadHeaderInfoEvent(this, headerInfo);
	}

	public void onWebContentReady() {
		// The script is appended only on the first content-ready call. Later calls only refresh
		// the scroll position.
		if (!mailLoaded) {
			mailLoaded = true;
			appendScriptIfNeeded();
		}
		// The container may not exist yet when content becomes ready, so the scroll update is
		// skipped then.
		if (messageContainer != null) {
			updateScrollPosition(messageContainer.getContentHeight());
		}
	}

	private ViewStateHolder createImagePresenter(ListenerRegistry listenerRegistry, ThreadActionsListener threadActionsListener) {
		return new MailViewImagePresenterImpl(listenerRegistry, threadActionsListener);
	}

	@Override
	@NonNull
	public TransitionExtractor createTransitionExtractor() {
		return new TransitionExtractor.ViewTransitionExtractor<>(getContext());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is built only while this fragment is visible. menu.clear() drops whatever items
		// were already in the menu, so only this fragment's two menus remain after inflation.
		if (isVisible()) {
			menu.clear();
			inflater.inflate(R.menu.mailview_actions, menu);
			inflater.inflate(R.menu.mailview_additional_actions, menu);
			super.onCreateOptionsMenu(menu, inflater);
			ActionBar actionBar = getActionBarOrNull();
			// The visibility listener is registered at most once per menu lifetime.
			// onDestroyOptionsMenu removes it and resets the field, so the next menu creation adds
			// a fresh one instead of stacking listeners.
			if (actionBar != null && menuVisibilityListener == null) {
				menuVisibilityListener = new MenuVisibilityListener();
				actionBar.addOnMenuVisibilityListener(menuVisibilityListener);
			}
		}
	}

	@Nullable
	private ActionBar getActionBarOrNull() {
		FragmentActivity activity = getActivity();
		// The activity must be an AppCompatActivity. A detached fragment yields null.
		return activity != null ? ((AppCompatActivity) activity).getSupportActionBar() : null;
	}

	@Override
	public void onDestroyOptionsMenu() {
		if (menuVisibilityListener != null) {
			ActionBar actionBar = getActionBarOrNull();
			if (actionBar != null) {
				actionBar.removeOnMenuVisibilityListener(menuVisibilityListener);
			}
			menuVisibilityListener = null;
		}
		super.onDestroyOptionsMenu();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (isVisible()) {
			actionsListener.onPrepareMenu();
			// headerInfo must be set before the menu is prepared, because its subject and folder
			// are read here.
			LOG.d("onPrepareOptionsMenu, " + headerInfo.getSubject());
			long folderId = headerInfo.getFolderId();
			boolean isOutbox = MailBoxFolder.isOutbox(headerInfo.getFolderId());
			// Spam and unspam are exclusive. Folder ids 500000 and 500001 and the outbox keep
			// neither, folder 950 keeps only unspam, and every other folder keeps only spam.
			if (folderId == 500000L || folderId == 500001L || isOutbox) {
				menu.removeItem(R.id.toolbar_mailview_action_spam);
				menu.removeItem(R.id.toolbar_mailview_action_unspam);
			} else if (folderId == 950L) {
				menu.removeItem(R.id.toolbar_mailview_action_spam);
			} else {
				menu.removeItem(R.id.toolbar_mailview_action_unspam);
			}
			// Archive is removed when the account does not need it or in the outbox. Otherwise
			// archive and delete both stay, and one of them is moved to the overflow: delete when
			// archive is preferred in the current folder, archive otherwise.
			if (!dataManager.needArchiveAction() || isOutbox) {
				menu.removeItem(R.id.toolbar_mailview_action_archive);
			} else if (dataManager.showArchiveActionInCurrentFolder()) {
				menu.findItem(R.id.toolbar_mailview_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			} else {
				menu.findItem(R.id.toolbar_mailview_action_archive).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			if (!canUnsubscribe()) {
				menu.removeItem(R.id.toolbar_mailview_action_unsubscribe);
			}
			if (!isDotsCategoryChangeAllowed()) {
				menu.removeItem(R.id.toolbar_mailview_action_change_cat);
			}
			if (hasFewAttachments()) {
				menu.removeItem(R.id.toolbar_mailview_action_save_all_attachments);
				menu.removeItem(R.id.toolbar_mailview_action_share_all_attachments);
			}
			if (!dataManager.isFeatureSupported(MailFeature.REDIRECT_MAIL) || isOutbox) {
				menu.removeItem(R.id.toolbar_mailview_action_redirect);
			}
			if (!dataManager.isFeatureSupported(MailFeature.SAVE_TO_CLOUD)) {
				menu.removeItem(R.id.toolbar_mailview_action_save_to_cloud);
			}
			// The item may already have been removed just above, hence the null check. While
			// messageContent is still null the item keeps its default title. Once content is
			// known, zero attachments removes it and any other count picks the plural title, for
			// example 3 attachments gives the "many" form.
			MenuItem item = menu.findItem(R.id.toolbar_mailview_action_save_to_cloud);
			if (item != null) {
				if (messageContent != null && messageContent.getAttachCount() == 0) {
					menu.removeItem(R.id.toolbar_mailview_action_save_to_cloud);
				} else if (messageContent != null) {
					item.setTitle(getResources().getQuantityString(R.plurals.save_attachments_to_cloud, messageContent.getAttachCount()));
				}
			}
			if (isOutbox) {
				menu.removeItem(R.id.toolbar_mailview_action_move);
			}
			// Mute and unmute appear only when the notification filter is enabled. The primary
			// fragment keeps only unmute and any other keeps only mute. With the filter disabled
			// both are removed.
			if (ConfigurationProvider.from(getAppContext()).getConfiguration().isNotificationFilterEnabled()) {
				if (isPrimaryFragment) {
					menu.removeItem(R.id.toolbar_mailview_action_mute);
				} else {
					menu.removeItem(R.id.toolbar_mailview_action_unmute);
				}
			} else {
				menu.removeItem(R.id.toolbar_mailview_action_mute);
				menu.removeItem(R.id.toolbar_mailview_action_unmute);
			}

			// configureMenu runs last, so it sees the menu after all removals above.
			configureMenu(menu);
		}
	}

}
