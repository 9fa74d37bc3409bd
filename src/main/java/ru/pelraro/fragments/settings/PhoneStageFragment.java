package ru.pelraro.fragments.settings;

import android.view.View;

/**
 * A step of confirming the account phone: the phone comes in the arguments under "phone"; the
 * host activity's StageListener moves the flow on.
 */
public abstract class PhoneStageFragment extends BaseSettingsFragment {

    /**
     * Receives the result of a step; implemented by the host activity.
     */
    public interface StageListener {

        void onNextStage(String nextStageName);

        void onAttemptsExceeded();
    }

    public StageListener getStageListener() {
        return (StageListener) getActivity();
    }

    public String getLogin() {
        return getAccountEmail();
    }

    public String getPhone() {
        return getArguments().getString("phone");
    }

    protected void initHeaderViews(View view) {
        setupToolbar(view);
    }

    protected void initCommonViews(View view) {
        setupViews(view);
    }
}
