/*
 * Backs the folder-list drawer screen: it turns user actions into activity launches, dialogs and
 * analytics events, converts folders into list entries, and forwards access-event calls to the
 * wrapped FoldersFragment. The context, activity, resources and fragment manager all come from
 * that one fragment, so most methods need it to be attached to an activity when called. A
 * HighlightStore is looked up once at construction and shared by the settings tracking and
 * highlight reset. Cross-promo events only run when ads are enabled and the connection quality is
 * GOOD, and banner clicks go to the ads manager before they are tracked.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.facebook.network.connectionclass.ConnectionQuality;
import com.my.mail.R;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.pelraro.MailApplication;
import ru.pelraro.ConnectionAwareLoader;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.appwall.AppWallController;
import ru.pelraro.appwall.MyTargetAdsManager;
import ru.pelraro.ctrl.dialogs.ExitDialog;
import ru.pelraro.fragments.adapter.ClickableItem;
import ru.pelraro.fragments.mailbox.CrossPromoPresenterEvent;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.ItemSource;
import ru.pelraro.fragments.mailbox.MailboxScreenView;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.EventCreator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.mailbox.content.MailBoxFolderEntryImpl;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailapp.promohighlight.HighlightStore;
import ru.pelraro.ui.AllAppsPromoActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.UiCallbacks;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.utils.Locator;

public class NavDrawerDataSourceProvider implements ItemSource<ItemSource.Provider<MailboxScreenView>> {

    private final FoldersFragment foldersFragment;
    /**
     * Resolved once through Locator and kept for this object's lifetime; it holds the
     * settings-highlight state read by tracking and cleared by onSettingsClicked.
     */
    private final HighlightStore settingsManager;

    @Override
    public Provider<MailboxScreenView> getItem() {
        // Returns the wrapped fragment itself as the provider, so the fragment serves as both the
        // item and the access-event target.
        return getFragment();
    }

    public NavDrawerDataSourceProvider(FoldersFragment foldersFragment) {
        this.foldersFragment = foldersFragment;
        // The lookup uses the fragment's context at construction time, so the fragment must
        // already have a context when this object is built.
        this.settingsManager = Locator.from(foldersFragment.getContext()).locate(HighlightStore.class);
    }

    public Context getContext() {
        return foldersFragment.getContext();
    }

    public void onSettingsClicked() {
        // Tracking runs before the highlight is reset so the event records whether settings were still
        // highlighted when clicked.
        trackSettingsOpened();
        settingsManager.promoteFeatureWithoutSettingsItem();
        openSettings();
    }

    @Analytics
    private void trackSettingsOpened() {
        Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<String, String>();
        // isSettingsHighlighted already returns "true" or "false" text, so String.valueOf leaves
        // it unchanged.
        params.put("highlighted", String.valueOf(isSettingsHighlighted()));
        // The event is logged only when the context is not AnalyticsAware; otherwise nothing is
        // sent from here.
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("OpenSettings_Action", params);
        }
    }

    @Keep
    private String isSettingsHighlighted() {
        // Converts the stored boolean into "true"/"false" text for the analytics parameter map.
        return java.lang.Boolean.toString(settingsManager.isSettingsButtonHighlighted());
    }

    public void sendCrossPromoEvent(final CrossPromoPresenterEvent event) {
        // Both the user's ads setting and the adman_enable resource flag must be true; otherwise
        // the event is dropped without running.
        if (isAdmanEnabled()) {
            // The callable is registered only for ConnectionQuality.GOOD and returns null because
            // its type is Void; its sole effect is running the access event through the fragment.
            new ConnectionAwareLoader.ConnectionAwareLoaderBuilder<Void>(getContext())
                    .whenQuality(ConnectionQuality.GOOD, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            return runEvent();
                        }

                        public Void runEvent() throws Exception {
                            runAccessEvent(event);
                            return null;
                        }
                    })
                    .build()
                    .load();
        }
    }

    public void openAllAppsPromo(int slot, String title) {
        Intent intent = new Intent(getActivity(), AllAppsPromoActivity.class);
        // Slot and title travel as intent extras under these two keys.
        intent.putExtra("extra_slot", slot);
        intent.putExtra("extra_title", title);
        startActivity(intent);
    }

    public void openBanner(ClickableItem item, int position) {
        // The ads manager handles the click first and tracking follows; tracking also refreshes
        // the folder adapter.
        MyTargetAdsManager.getInstance(getContext()).handleSlotBannerClick(item.getSlot(), item.getBanner());
        trackAppClick(item.getBanner(), position, item.getSlot());


    }

    @Analytics
    private void trackAppClick(NativeAppwallBanner banner, int adPosition, int slot) {
        // Every tracked banner click also redraws the folder list through notifyDataSetChanged.
        foldersFragment.getFoldersAdapter().notifyDataSetChanged();
        Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("App_Click"));
        params.put("App_name", String.valueOf(banner.getTitle()));
        params.put("adPosition", String.valueOf(adPosition));
        params.put("slot", String.valueOf(slot));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("FolderList_Action", params);
        }

    }

    private boolean isAdmanEnabled() {
        // The && short-circuits, so the resource flag is read only when ads are enabled in
        // settings.
        return BaseSettingsActivity.isAdsEnabled(getActivity()) &&
                getResources().getBoolean(R.bool.adman_enable);
    }

    private Resources getResources() {
        // Needs an attached activity, as do startActivity, getString and isAdmanEnabled, which all
        // go through getActivity.
        return getActivity().getResources();
    }

    public FragmentActivity getActivity() {
        return foldersFragment.getActivity();
    }


    private void openSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    private void startActivity(Intent intent) {
        getActivity().startActivity(intent);
    }

    public void openFeedback() {
        // The compose intent comes from WriteActivity using the feedback string, and
        // CATEGORY_DEFAULT is added before it is started.
        startActivity(WriteActivity.createIntent(getString(R.string.action_feedback))
                .addCategory(Intent.CATEGORY_DEFAULT));
    }

    private String getString(int id_feedback) {
        return getActivity().getString(id_feedback);
    }

    public void showExitDialog() {
        ExitDialog exitDialog = ExitDialog.newInstance();
        // Targeting foldersFragment with RequestCode.LOGOUT sends the dialog's result back to that
        // fragment; the dialog is shown under the tag "ExitDialog".
        exitDialog.setTargetFragment(foldersFragment, RequestCode.LOGOUT);
        exitDialog.show(getFragmentManager(), "ExitDialog");
    }

    /**
     * Maps each folder one-to-one into a new list in the same order; an empty input gives an empty
     * list, and a null list throws NullPointerException in the for-each.
     */
    public List<MailBoxFolderEntry> toFolderEntries(List<MailBoxFolder> folders) {
        List<MailBoxFolderEntry> mailBoxFolderEntries = new ArrayList<MailBoxFolderEntry>();
        for (MailBoxFolder folder : folders) {
            mailBoxFolderEntries.add(new MailBoxFolderEntryImpl(folder.getId(), folder.getName(),
                    folder.isSubFolder(), folder.getMessagesCount(), folder.isAccessRestricted(), folder.getUnreadMessagesCount()));
        }
        return mailBoxFolderEntries;
    }

    public FoldersFragment getFragment() {
        return foldersFragment;
    }

    public AppWallController getStorage() {
        // The same ads-manager instance that handles banner clicks, exposed through the
        // AppWallController type.
        return MyTargetAdsManager.getInstance(getContext());
    }

    public void addAccount() {
        addAccountViaManager();
    }

    public void showProfile(MailboxProfile profile) {
        ((UiCallbacks)getActivity()).onProfileChanged(profile);
    }

    private void addAccountViaManager() {
        ((MailApplication)getActivity().getApplicationContext()).getAccountManagerWrapper()
                        .addAccount("com.my.mail",
                        "ru.pelraro",
                        null,
                        null,
                        getActivity(),
                        null, null);
    }

    public boolean clearTaskAndFinish() {
        // Acts only when the fragment exists and is added; returning false tells the caller that
        // nothing was launched.
        if (foldersFragment != null && foldersFragment.isAdded()) {
            Activity activity = foldersFragment.getActivity();
            Intent intent = new Intent(activity, ClearTaskActivity.class);
            // CLEAR_TASK together with NEW_TASK wipes the current task and starts
            // ClearTaskActivity as the root of a new one; the current activity is then finished as
            // well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        return false;
    }

    //region proxy methods

    private FragmentManager getFragmentManager() {
        // The methods in this region delegate directly to foldersFragment with no logic of their
        // own.
        return foldersFragment.getFragmentManager();
    }

    @Override
    public void runAccessEvent(BaseAccessEvent event) {
        foldersFragment.runAccessEvent(event);
    }

    @Override
    @Deprecated
    public void removeDetachable(Detachable detachable) {
        foldersFragment.removeDetachable(detachable);
    }

    public <T extends AccessibilityErrorDelegateFactory, C, E extends BaseAccessEvent<T, C>,
            F, P extends Serializable> E obtainEvent(T delegate, Class<F> callHandlerType, P params,
                                                     EventCreator<T, P, E> creator) {
        // Passes all generic arguments through unchanged, so the type relations between delegate,
        // params and event are set by the fragment's method.
        return foldersFragment.obtainEvent(delegate, callHandlerType, params, creator);
    }

    @Override
    public void onAccessEvent(BaseAccessEvent event) {
        foldersFragment.onAccessEvent(event);
    }

    //endregion

}
