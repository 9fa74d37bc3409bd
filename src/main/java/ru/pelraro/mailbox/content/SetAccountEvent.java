/*
 * Access event that makes a given profile the current account. It runs the switch through an
 * action builder with the authorized-access check turned off. Denied access is handed to the
 * activity. The button handlers retry the switch, delete the profile, or do nothing. When a
 * deletion reports a logout, the logout splash screen opens for that login and the activity
 * finishes.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

public abstract class SetAccountEvent<T extends BaseMailActivity> extends AuthAccessEvent<T> implements DataManager.LogoutLastAccountListener {
    private static final long serialVersionUID = 2760691669111855038L;

    private MailboxProfile mProfile;

    public SetAccountEvent(T activity, MailboxProfile profile) {
        super(activity);
        this.mProfile = profile;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        final CommonDataManager dManager = getDataManager();
        new ActionBuilderImpl<>(getActivity(), dManager)
                .withoutAuthorizedAccessCheck()
                .doAction(new ActionBuilder.AccessAction() {
                    @Override
                    public void run() throws AccessibilityException {
                        // The throwing variant is used here so the failure can reach the access
                        // flow. onSignInButtonClick uses plain setAccount instead.
                        dManager.setAccountOrThrow(mProfile);
                    }
                });
    }

    protected CommonDataManager getDataManager() {
        return CommonDataManager.from(getActivity());
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack callback, MailboxProfile profile) {
        getActivity().handleAuthAccessDenied(profile);
    }


    public void onSignInButtonClick() {
        getDataManager().setAccount(mProfile);
    }

    public void onDisconnectButtonClick() {
        getDataManager().deleteProfile(mProfile, this);
    }

    public void onCancelButtonClick() {
    }

    @Override
    public void onLogout(MailboxProfile logoutProfile) {
        startSplashScreen(logoutProfile.getLogin());
    }

    private void startSplashScreen(String login) {
        T activity = getActivity();
        // The activity may already be gone when the logout callback arrives, in which case nothing
        // is started.
        if (activity != null) {
            SplashScreenActivity.startLogoutActivity(activity, login);
            activity.finish();
        }
    }

    protected String getLogin() {
        return mProfile.getLogin();
    }
}
