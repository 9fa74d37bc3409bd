package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdsOverlay;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.MailViewAdapter;
import ru.pelraro.fragments.adapter.PairCallback;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.fragments.mailbox.actions.MailboxStateListener;
import ru.pelraro.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.fragments.view.AbstractMailsItemView;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.fragments.view.MailsBannerView;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AddressViewModel;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MetaContact;
import ru.pelraro.mailbox.content.TrackAction;
import ru.pelraro.mailbox.content.event.LoadHeaderInfoEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.uikit.toolbar.scroll.ActionBarListener;
import ru.pelraro.uikit.toolbar.scroll.ScrollEventHandler;
import ru.pelraro.uikit.toolbar.scroll.ScrollHideCondition;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.loader.LoaderFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.view.letterview.LetterView;

@LogConfig(logTag = "MailViewFragment", logLevel = Level.D)
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks,
		MailWebView.ActionModeListener, MailViewAdapter.Listener, SmartReplyAdapter.ReplyClickListener,
		LoadSmartReplyEvent.SmartReplyCallback, MailFooterState.Listener, MailboxStateListener,
		ThreadActionsListener, MailboxView, FooterContainer.FooterParent, ItemSelectionListener,
		CommandWithDelegate, BubblePopupWindow.Listener, LoadHeaderInfoEvent.Receiver {
	private static class LoadAddressesEvent extends FragmentAccessEvent<MailViewFragment, DataManager.LoadAddressesListener> {
		private final LetterViewType mLetterViewType;
		private final String mAddresses;

		private LoadAddressesEvent(MailViewFragment fragment, LetterViewType letterViewType,
				String addresses) {
			super(fragment);
			mLetterViewType = letterViewType;
			mAddresses = addresses;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			// Runs when the event is dispatched; fails with AccessibilityException if no data
			// manager is available, so the listener below is never called in that case.
			getDataManagerOrThrow().loadAddressesModel(mAddresses, this);
		}

		@Override
		@NonNull
		protected DataManager.LoadAddressesListener getCallHandler(@NonNull final MailViewFragment fragment) {
			// Mute state is updated before the addresses are drawn, so the views are filled from a
			// state already matching the loaded models.
			return new DataManager.LoadAddressesListener() {
				@Override
				public void onCompleted(List<AddressViewModel> addressViewModels) {
					fragment.updateMuteState(mLetterViewType, addressViewModels);
					fragment.fillAddresses(mLetterViewType, addressViewModels);
				}
			};
		}
	}

	private static class ChangeAddressMuteStateEvent extends FragmentAccessEvent<MailViewFragment, DataManager.OnCompleteListener> {
		private final String mAddress;
		private final boolean mNeedMute;

		private ChangeAddressMuteStateEvent(MailViewFragment fragment, String address, boolean needMute) {
			super(fragment);
			mAddress = address;
			mNeedMute = needMute;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().muteAddressNotification(mAddress, mNeedMute, this);
		}

		@Override
		@NonNull
		protected DataManager.OnCompleteListener getCallHandler(@NonNull final MailViewFragment fragment) {
			return new DataManager.OnCompleteListener() {
				@Override
				public void onCompleted() {
					// The header is rebound only after the data manager reports completion, so it
					// shows the mute state as stored rather than the requested one.
					fragment.rebindHeader();
				}
			};
		}
	}


	/**
	 * Maps each address role to one of the fragment's three letter views: FROM uses the first, TO
	 * the second and CC the third, so the order of the constants does not follow the order of the
	 * views.
	 */
	protected enum LetterViewType {
		TO() {
			@Override
			public LetterView getView(MailViewFragment fragment) {
				return fragment.getSecondLetterView();
			}
		},
		FROM() {
			@Override
			public LetterView getView(MailViewFragment fragment) {
				return fragment.getFirstLetterView();
			}
		},
		CC() {
			@Override
			public LetterView getView(MailViewFragment fragment) {
				return fragment.getThirdLetterView();
			}
		};

		public abstract LetterView getView(MailViewFragment fragment);
	}

	private class SaveAttachCallback implements SaveNameCallback {
		private final AttachInformation attachInformation;

		SaveAttachCallback(AttachInformation attachInformation) {
			this.attachInformation = attachInformation;
		}

		@Override
		public void accept(String fileName) {
			// Reads messageContent and accountEmail when the user confirms the name, not when the
			// callback is created, so the current message id is used.
			runAccessEvent(new SaveAttachEvent(MailViewFragment.this, attachInformation, messageContent.getId(), accountEmail, fileName));
		}
	}

	private class SaveBodyImageCallback implements SaveNameCallback {
		private final String imageSource;

		public SaveBodyImageCallback(String imageSource) {
			this.imageSource = imageSource;
		}

		@Override
		public void accept(String directory) {
			// The received value is treated as a directory; the image is always saved under the
			// fixed file name attach.png inside it.
			runAccessEvent(new LoadBodyImageEvent(MailViewFragment.this, imageSource, directory + "/attach.png"));
		}
	}

	/**
	 * Every value evaluates to the same string "banner" whatever is passed in; evaluate casts the
	 * value to String, so a non-string value throws ClassCastException.
	 */
	static class BannerAnalyticsEvaluator implements AnalyticsEvaluator {
		private final boolean disabled;

		@Override
		public String evaluate(Object value) {
			return evaluateBanner((String) value);
		}

		BannerAnalyticsEvaluator(Boolean enabled) {
			// Stores the negation of the flag; a null Boolean throws NullPointerException on
			// unboxing here.
			disabled = !enabled;
		}

		public boolean isDisabled() {
			return disabled;
		}

		public String evaluateBanner(String value) {
			return "banner";
		}
	}

	public static class AnalyticsScrollListener implements ScrollRegistry.OnScrollListener {
		private final ScrollEventHandler scrollHandler;

		public AnalyticsScrollListener(Context context, ActionBarListener actionBar) {
			scrollHandler = new ScrollEventHandler(context, actionBar);
		}

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int dx, int dy) {
			scrollHandler.handleScroll(dy);
			// Returns LISTENING so the registry keeps this listener for later scrolls instead of
			// dropping it after the first one.
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	private static class AppendScriptToMessageEvent extends FragmentAccessEvent<MailViewFragment, DataManager.AppendScriptToMessageListener> {
		private final String mHtml;

		protected AppendScriptToMessageEvent(@NonNull MailViewFragment fragment, @NonNull String html) {
			super(fragment);
			mHtml = html;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().appendScriptToMessage(mHtml, this);
		}

		@Override
		@NonNull
		protected DataManager.AppendScriptToMessageListener getCallHandler(final @NonNull MailViewFragment fragment) {
			return new DataManager.AppendScriptToMessageListener() {
				@Override
				public void onCompleted(String htmlBody) {
					// The fragment may have been detached or lost its item while the script was
					// appended; stop so no view or header state is touched.
					if (fragment.isNotAttachedOrNoItem()) {
						return;
					}
					log.d("Setting message content to the WebView");
					// Cache and history are cleared before new content is bound so the previous
					// message cannot be restored through back navigation or cached resources.
					fragment.webView.clearCache(true);
					fragment.webView.clearHistory();
					// The view is tagged with the message id before binding so later callbacks can
					// tell which message the WebView currently shows.
					fragment.webView.setTag(fragment.headerInfo.getMailMessageId());
					fragment.bindMessageContent(fragment.webView, fragment.messageContent, new InlineAttachSource(fragment.messageContent));
					fragment.loadImagesIfNeeded();
					if (fragment.canShowSmartReply()) {
						fragment.logSmartReplyOpened();
					}
					// The HTML body is loaded only after the content and inline attachment source
					// are bound, so inline references can resolve against this message.
					fragment.loadHtmlBody(htmlBody);
					fragment.webView.refreshDrawableState();
					fragment.showContent();
					// The WebView is made visible only after the body is loaded, so the previous
					// message's content is not shown while it switches.
					fragment.webView.setVisibility(View.VISIBLE);
					fragment.refreshContactState();
					fragment.visitReadEmailScreen();
					// Banners are shown only once the message body has been placed.
					fragment.showAdsBanner();
					fragment.showAdsBannerSecondary();
					MailViewFragmentHelper.clearFilters(fragment);
				}
			};
		}
	}


	private class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {

		@Override
		public void onMenuVisibilityChanged(boolean isVisible) {
			if (isVisible) {
				reportMenuOpened();
			}
		}

		@Analytics
		private void reportMenuOpened() {
			ContextWrapper aware;
			if (isAdded()) {
				aware = getActivity();
			} else {
				// A plain AnalyticsAware stands in when the fragment is not added; the instanceof
				// check below then skips logging, so no event is sent for a detached fragment.
				aware = new AnalyticsAware();
			}
			LinkedHashMap<String, String> params = new LinkedHashMap<>();
			if (!(aware instanceof AnalyticsAware)) {
				AnalyticsTracker.from(aware).logEvent("Message_OptionMenu_View", params);
			}
		}
	}

	private class ToolbarScrollChecker implements ScrollHideCondition {

		@Override
		public boolean canHide() {
			// The toolbar may always hide when this fragment is not the active one; otherwise it
			// stays while the content is scrolled within one toolbar height of the top or of the
			// bottom.
			return !isActiveFragment() || !(isAboveToolbar() || isNearBottom());
		}

		public boolean isAboveToolbar() {
			return messageContainer.getScrollContainerY() < getToolbarMinHeight(messageContainer.getContext());
		}

		private int getToolbarMinHeight(Context context) {
			return context.getResources().getDimensionPixelSize(com.my.mail.R.dimen.toolbar_min_height);
		}

		public boolean isNearBottom() {
			// True once the scroll offset passes the maximum offset minus the toolbar height; for
			// example with a maximum of 2000 px and a toolbar of 56 px, any offset above 1944
			// counts as near bottom.
			return messageContainer.getMaxScrollContainerY() - getToolbarMinHeight(messageContainer.getContext()) < messageContainer.getScrollContainerY();
		}
	}

	private static final Log log = Log.getLog(MailViewFragment.class);

	/**
	 * A MailboxView whose methods all do nothing.
	 */
	private static class EmptyMailViewListener implements MailboxView {

		@Override
		public void showMailContent(MailMessageContent mailMessageContent, @Nullable BannersContent banners,
									@Nullable BannersContent facebookBanner) {
		}

		@Override
		public void setLoading(boolean progress) {
		}

		@Override
		public void onFolderAccessDenied() {
		}

		@Override
		public void onRefresh() {

		}
	}

	private MailApplication application;
	private ViewGroup readMsgAdBlock;

	private LoaderFactory loaderFactory;

	private AttachClickHolder stateHolder = new AttachClickHolder();

	private MetaContact metaContact;

	private HeaderInfo headerInfo;

	private AttachInformation selectedAttach = null;

	@Nullable
	private MailMessageContent messageContent;
	private MailMessageContainer messageContainer;
	private MailWebView webView;

	private Collection<AttachCloudStock> cloudStockAttachments;

	private ToggleButton toggleButton;
	private CheckableImageView checkableImage;
	private ViewGroup bannerContainer;
	private FooterContainer<FooterSections> footerController;
	private State state = State.INITIALIZATION_STARTED;
	private ScrollRegistry scrollRegistry = new ScrollRegistry();
	private boolean adsShown = false;
	private @Nullable
	AnalyticsEventListener analyticsListener;
	private CategoryViewModel categoryViewModel;

	/**
	 * Every section uses the default banner binder except BLANK_FRAME, which draws the footer
	 * divider.
	 */
	enum FooterSections implements BannerBinder.DelegateProvider {SMART_REPLY, CARD, DFP_AD_BAR, BOTTOM_AD_BAR,
		BLANK_FRAME(new BannerBinder.FooterDividerBinder());
		@NonNull
		private final BannerBinder mDelegate;

		FooterSections(@NonNull BannerBinder delegate) {
			mDelegate = delegate;
		}

		FooterSections() {
			this(new BannerBinder.DefaultBannerBinder());
		}

		@NonNull
		@Override
		public BannerBinder getDelegate() {
			return mDelegate;
		}
	}

	private static class UpdateAttachMoneyEvent extends FragmentAccessEvent<MailViewFragment, DataManager.SelectAttachMoneyListener> {
		private static final long serialVersionUID = -6897607395798989237L;
		private final Integer mId;

		protected UpdateAttachMoneyEvent(MailViewFragment fragment, Integer id) {
			super(fragment);
			mId = id;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().selectAttachMoney(mId, this);
		}

		@Override
		@NonNull
		protected DataManager.SelectAttachMoneyListener getCallHandler(final @NonNull MailViewFragment fragment) {
			return new DataManager.SelectAttachMoneyListener() {
				@Override
				public void onSuccess(List<AttachMoney> items) {
					// Only the first item of a non-empty result is applied; a null or empty list
					// leaves the money attachments unchanged.
					if (items != null && !items.isEmpty()) {
						fragment.applyAttachMoney(Collections.singletonList(items.get(0)));
					}
				}

				@Override
				public void onError() {

				}
			};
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
			// Any scroll, including a horizontal one, releases the banner callback; the listener
			// stays registered, so release may be called many times.
			bannerCallback.release();
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	private static class AdBannerHolder {
		@NonNull
		private final PublisherAdView adView;
		@NonNull
		private final ViewGroup adContainer;

		AdBannerHolder(@NonNull Context context, @NonNull PublisherAdView view) {
			adView = view;
			adContainer = (ViewGroup) LayoutInflater.from(context)
					.inflate(com.my.mail.R.layout.google_dfp_banner_container, null);
			layoutAdView();
		}

		private void layoutAdView() {
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the ad fills the container width and
			// takes its own height.
			adView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
			adContainer.addView(adView);
		}

		ViewGroup getContainer() {
			return adContainer;
		}

		PublisherAdView getAdView() {
			return adView;
		}
	}

	private static class LoadAdsParametersEvent extends FragmentAccessEvent<MailViewFragment, DataManager.GetAdsParametersListener> {
		private final AdvertisingBanner mContent;

		LoadAdsParametersEvent(MailViewFragment fragment, AdvertisingBanner content) {
			super(fragment);
			mContent = content;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().getAdsParameters(this);
		}

		@Override
		@NonNull
		protected DataManager.GetAdsParametersListener getCallHandler(@NonNull final MailViewFragment fragment) {
			return new DataManager.GetAdsParametersListener() {
				@Override
				public void onCompleted(AdvertisingParameters parameters) {
					// Parameters may arrive after the fragment is detached; they are then dropped.
					if (fragment.isAdded()) {
						fragment.onAdsParametersLoaded(parameters, mContent);
					}
				}
			};
		}
	}

	static class LoadGoogleAdsEvent extends FragmentAccessEvent<MailViewFragment, EmptyCallHandler> implements AdsManager.AdsLoadListener {

		private static final long serialVersionUID = -3633705376646411478L;
		private final String mParticipants;

		LoadGoogleAdsEvent(MailViewFragment fragment, String participants) {
			super(fragment);
			mParticipants = participants;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			BannersAdvertisingContentInfo contentInfo = new BannersAdvertisingContentInfo(Advertising.Location.MESSAGE)
					.withParticipants(mParticipants);
			// The ad refresh skips pin, data manager, authorization and folder access checks.
			getDataManagerOrThrow().getAdsManager().refresh(contentInfo)
					.withSingleCommandCompleteListener(this)
					.withoutPinAccessCheck()
					.withoutDataManagerCheck()
					.withoutAuthorizedAccessCheck()
					.withoutAllFoldersAccessCheck()
					.load();
			// The event is completed right after the load is started, not when ads arrive; results
			// come through onSuccess on this same object.
			onEventComplete();
		}

		@Override
		@NonNull
		protected EmptyCallHandler getCallHandler(@NonNull MailViewFragment fragment) {
			return new EmptyCallHandler();
		}

		@Override
		public void onSuccess(AdvertisingContent<?> bannersContent) {
			MailViewFragment fragment = getOwner();
			// The owner may already be gone or detached when ads arrive, so the result is dropped
			// in that case.
			if (fragment != null && fragment.isAdded()) {
					fragment.showBannerContent((BannersContent) bannersContent);
			}
		}

		@Override
		public void onError() {

		}
	}

	private class PlateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showChangeCategoryDialog(Configuration.CategoryChangeBehavior.ViewType.PLATE);
		}
	}

	private class BannerRectProvider extends BannerVisibilityTracker {
		BannerRectProvider(Context context, Advertising.Location bannerLocation, ProviderBannerAdapter adapter) {
			super(context, bannerLocation, adapter);
		}

		@Override
		void onBannerVisible(BannersAdapter.BannerHolder bannerHolder, RectF bounds) {
			int maxHeight = messageContainer.getHeight();
			// Bounds cover the bottom part of the banner container with the banner's own height,
			// with both edges clamped to 0..container height; e.g. a bottom of 900, banner height
			// 200 and container height 800 give a top of 700 and a bottom of 800.
			bounds.set(bannerContainer.getLeft(),
					Math.max(0, Math.min(bannerContainer.getBottom() - bannerHolder.itemView.getHeight(), maxHeight)),
					bannerContainer.getRight(),
					Math.max(0, Math.min(bannerContainer.getBottom(), maxHeight)));
		}

	}

	private class BottomAdRectProvider extends BannerVisibilityTracker {
		BottomAdRectProvider(Context context, Advertising.Location bannerLocation, ProviderBannerAdapter adapter) {
			super(context, bannerLocation, adapter);
		}

		@Override
		void onBannerVisible(BannersAdapter.BannerHolder bannerHolder, RectF bounds) {
			footerController.computeBounds(bannerHolder.itemView, bounds);
		}
	}

	private class TopAdCallback implements ReadEmailAdAdapter.AdListener {

		@Override
		public PairCallback<BannersAdapter.BannerHolder, TrackAction> createTrackListener() {
			return new PairCallback<BannersAdapter.BannerHolder, TrackAction>() {
				@Override
				public void accept(BannersAdapter.BannerHolder bannerHolder, TrackAction trackAction) {
					trackBannerClick((BannersAdapter.AdBannerHolder) bannerHolder);
				}
			};
		}

		@Override
		public boolean isViewAdded() {
			return isAdded();
		}

		@Override
		public void onAdLoaded(ProviderBannerAdapter adapter) {
			scrollRegistry.register(ScrollRegistry.Position.TOP_AD_BLOCK,
					new BannerRectProvider(getContext(), Advertising.Location.MSG_BODY, adapter));
		}

		@Override
		public void onBannerBound(BannersAdapter.AdBannerHolder bannerHolder) {
			// Any previously shown banner is removed first so the block holds at most one banner
			// view.
			readMsgAdBlock.removeAllViews();
			bannerHolder.bannerView.setLayoutParams(createLayoutParams());
			readMsgAdBlock.addView(bannerHolder.bannerView);
			readMsgAdBlock.setVisibility(View.VISIBLE);
		}

		@Override
		public void onBannerRemoved() {
			readMsgAdBlock.removeAllViews();
		}

		private ViewGroup.LayoutParams createLayoutParams() {
			return new ViewGroup.LayoutParams(-1, -2);
		}

		@Override
		public void onBannerTypeBound(ReadEmailAdAdapter.BannerType type, BannersAdapter.AdBannerHolder holder) {

		}
	}


	private class BottomAdCallback implements ReadEmailAdAdapter.AdListener {
		private final int bottomPadding;

		BottomAdCallback() {
			bottomPadding = getResources().getDimensionPixelSize(com.my.mail.R.dimen.bottom_banner_vertical_padding);
		}

		@Override
		public PairCallback<BannersAdapter.BannerHolder, TrackAction> createTrackListener() {
			return new PairCallback<BannersAdapter.BannerHolder, TrackAction>() {
				@Override
				public void accept(BannersAdapter.BannerHolder bannerHolder, TrackAction trackAction) {
					trackAdsRequest((BannersAdapter.AdBannerHolder) bannerHolder, Advertising.Location.MESSAGEBELOW);
				}
			};
		}

		@Override
		public boolean isViewAdded() {
			return isAdded();
		}

		@Override
		public void onAdLoaded(ProviderBannerAdapter adapter) {
			scrollRegistry.register(ScrollRegistry.Position.BOTTOM_AD_BLOCK,
					new BottomAdRectProvider(getContext(), Advertising.Location.MESSAGEBELOW, adapter));
		}

		@Override
		public void onBannerTypeBound(ReadEmailAdAdapter.BannerType type, BannersAdapter.AdBannerHolder holder) {
			if (type == ReadEmailAdAdapter.BannerType.DEFAULT_BANNER) {
				MailsBannerView mailsBannerView = (MailsBannerView) holder.bannerView.findViewById(com.my.mail.R.id.item_view_base_internal);
				mailsBannerView.setDividerAlignment(AbstractMailsItemView.DividerAlignment.TOP);
			} else if (type == ReadEmailAdAdapter.BannerType.BIG_GOOGLE_BANNER
					|| type == ReadEmailAdAdapter.BannerType.BIG_FACEBOOK_BANNER
					|| type == ReadEmailAdAdapter.BannerType.BIG_RB_BANNER) {
				// Big banners get a transparent background.
				holder.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
			}
		}

		@Override
		public void onBannerBound(BannersAdapter.AdBannerHolder bannerHolder) {
			footerController.addItem(bannerHolder.bannerView, FooterSections.BOTTOM_AD_BAR);
			footerController.setBottomPadding(getFooterBottomPadding());
		}

		@Override
		public void onBannerRemoved() {
			footerController.removeItem(FooterSections.BOTTOM_AD_BAR);
		}
	}

	private class ContainerScrollListener implements ScrollRegistry.OnScrollListener {
		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int dx, int dy) {
			if (analyticsListener != null) {
				// Uses the offset the scroll will reach, current position plus dy, since this runs
				// before the container's offset reflects the scroll.
				int offset = messageContainer.getScrollContainerY() + dy;
				int maxOffset = container.getMaxScrollContainerY();
				sendScrollEvents(offset, maxOffset);
			}
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}
}
