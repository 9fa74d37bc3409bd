/*
 * Lets the user pick one mail account for the settings action named in the intent, then hands that
 * account to the action. onCreate reads the stored profiles and keeps only those the
 * DomainPredicate accepts for the intent's regular expression. With none left it finishes. With
 * exactly one whose account is enabled it applies the action at once; otherwise it shows a list
 * whose clicks apply it. The VisibilityController named in the intent decides which accounts may
 * be chosen and supplies the footer text. The Action enum decides what choosing does, usually
 * starting another activity with the original extras plus the chosen login.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.AccountChooserAdapter;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailapp.navigation.launch.ActivityNavigationContext;
import ru.pelraro.mailapp.navigation.Navigator;
import ru.pelraro.mailapp.navigation.SegueCallback;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.utils.Locator;

public class ChooseAccountActivity extends BaseMailActivity implements AdapterView.OnItemClickListener {

    private VisibilityController visibilityController;
    private AccountChooserAdapter accountAdapter;

    /**
     * Inflates the footer without a parent, so the params read back are the ones declared in the
     * footer layout. The text view must sit in a LinearLayout for the cast to hold. Its top margin
     * is replaced by the given pixel value before the text is set.
     */
    public static View createFooterView(Context context, String permissionsStr, int topMargin) {
        View footerView = LayoutInflater.from(context).inflate(R.layout.account_options_footer_view, null, false);
        TextView textView = (TextView) footerView.findViewById(R.id.text);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.topMargin = topMargin;
        textView.setText(permissionsStr);
        return footerView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The intent must exist because the action, visibility controller and filter pattern are
        // all read from its extras.
        if (intent == null) {
            throw new IllegalArgumentException("Should specify Action");
        }
        // Must run before the adapter is built and before any enabled check, since both read
        // visibilityController.
        loadVisibilityController();
        final CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
        final List<MailboxProfile> profiles = dataManager.getAccounts();
        final Pattern pattern = (Pattern) intent.getSerializableExtra("acc_regexp");
        // CollectionUtils.filter removes rejected profiles from this list in place, so from here
        // on profiles holds only matches.
        CollectionUtils.filter(profiles, new DomainPredicate(pattern));

        // The adapter gets the action's feature, which is null for DELETE_ACCOUNT and
        // CHANGE_PHONE.
        accountAdapter = new AccountChooserAdapter(this, visibilityController, getAction().mMailFeature);
        accountAdapter.updateProfiles(profiles);
        // Three cases. No match finishes with nothing shown. A single match whose account passes
        // the visibility check is applied without asking, for example one SMS account under SMS
        // control. Anything else shows the list.
        if (profiles.isEmpty()) {
            finish();
        } else if (profiles.size() == 1) {
            MailboxProfile root = profiles.get(0);
            AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(getApplication());
            if (visibilityController.isEnabled(accountManager, root.getLogin())) {
                // Passes false because the choice was made automatically, not picked from a list.
                trackAddPhoneSelection(false);
                applyActionToProfile(profiles.get(0));
                finish();
            } else {
                showAccountList();
            }
        } else {
            showAccountList();
        }
        onCreateFinished();
    }

    /**
     * Only ADD_PHONE sends the click event; every other action sends nothing.
     */
    private void trackAddPhoneSelection(boolean isMultipleAccounts) {
        switch (getAction()) {
            case ADD_PHONE:
                trackSecurityClick(isMultipleAccounts);
                break;
            default:
        }
    }

    @Override
    public void onDestroy() {
        // The adapter exists whenever onCreate got past the intent check, including runs that
        // finished straight away.
        accountAdapter.stopObserving();
        super.onDestroy();
    }

    /**
     * A missing or empty extra means ALL. Any other value must match a constant name exactly,
     * since valueOf throws IllegalArgumentException otherwise.
     */
    private void loadVisibilityController() {
        String controllerName = getIntent().getStringExtra(getString(R.string.extra_visibility_controller));
        if (TextUtils.isEmpty(controllerName)) {
            visibilityController = VisibilityController.ALL;
        } else {
            visibilityController = VisibilityController.valueOf(controllerName);
        }
    }

    /**
     * Reads the extra again on each call. Returns null when it is missing or empty; valueOf throws
     * for an unknown name.
     */
    private Action getAction() {
        String actionName = getIntent().getStringExtra(getString(R.string.extra_action));
        if (TextUtils.isEmpty(actionName)) {
            return null;
        } else {
            return Action.valueOf(actionName);
        }
    }

    private void showAccountList() {
        setContentView(R.layout.account_chooser);
        ListView listView = (ListView) findViewById(R.id.listView);
        int footerMargin = getResources().getDimensionPixelSize(R.dimen.account_chooser_footer_margin);

        // The footer is added before setAdapter and marked not selectable, so it acts as a caption
        // below the rows rather than a choosable item.
        listView.addFooterView(
                createFooterView(this, visibilityController.getPermissionsStr(this), footerMargin),
                new Object(),
                false);
        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_account);
        // The navigation button closes the chooser without applying any action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Sends the view event for the shown list: the CleanMaster view for MANAGE_SUBSCRIPTIONS
        // and the Security view for ADD_PHONE.
        applyAction();
    }

    private void applyAction() {
        switch (getAction()) {
            case MANAGE_SUBSCRIPTIONS:
                trackCleanMasterView();
                break;
            case ADD_PHONE:
                trackSecurityView();
                break;
            default:
        }
    }

    /**
     * With no action in the intent, choosing a profile does nothing.
     */
    private void applyActionToProfile(MailboxProfile profile) {
        Action action = getAction();
        if(action != null) {
            action.apply(this, profile);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(getApplication());
        // A disabled account is ignored and the list stays open. Unlike the single-profile path,
        // the activity is not finished after the action is applied.
        if (visibilityController.isEnabled(accountManager, accountAdapter.getProfileAt(position).getLogin())) {
            trackAddPhoneSelection(true);
            applyActionToProfile(accountAdapter.getProfileAt(position));
        }
    }

    @Analytics
    public void trackCleanMasterView() {
        final Map<String, String> analyticsParams = new LinkedHashMap<>();
        // The event is sent only when this activity is not AnalyticsAware. The map stays empty for
        // both view events.
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker tracker = AnalyticsTracker.from(this);
            tracker.sendEvent("Settings_CleanMaster_View", analyticsParams);
        }
    }

    @Analytics
    public void trackSecurityView() {
        final Map<String, String> analyticsParams = new LinkedHashMap<>();
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker tracker = AnalyticsTracker.from(this);
            tracker.sendEvent("Settings_Security_View", analyticsParams);
        }
    }

    @Analytics
    public void trackSecurityClick(Boolean isMultipleAccounts) {
        final Map<String, String> analyticsParams = new LinkedHashMap<>();
        final YesNoEvaluator yesNoEvaluator = new YesNoEvaluator();
        // A list click passes true and records MultipleAccounts=yes; the automatic path records
        // no.
        analyticsParams.put("MultipleAccounts", String.valueOf(yesNoEvaluator.formatFlag(isMultipleAccounts)));
        // isMultipleAccounts always returns false, so sending depends only on the AnalyticsAware
        // check.
        if (!((Object) this instanceof AnalyticsAware) && !yesNoEvaluator.isMultipleAccounts()) {
            AnalyticsTracker tracker = AnalyticsTracker.from(this);
            tracker.sendEvent("Settings_Security_Click_Action", analyticsParams);
        }
    }

    /**
     * Each constant pairs the feature handed to the adapter with the activity started for the
     * chosen profile.
     */
    public enum Action {
        EDIT_FOLDERS_LIST(MailFeature.EDIT_FOLDERS_LIST, FoldersSettingsActivity.class),
        FILTERS(MailFeature.FILTERS, FiltersSettingsActivity.class),
        DELETE_ACCOUNT(null, DeleteAccountActivity.class),
        CHANGE_PHONE(null, AccountPhoneSettingsActivity.class),
        PAYMENTS(MailFeature.PAYMENTS , AuthorizedWebViewActivity.class),
        ADD_PHONE(MailFeature.ADD_PHONE, AuthorizedWebViewActivity.class),
        /**
         * Instead of starting clazz, navigates to the URL in the extra_url intent extra, passing
         * the login as a navigation argument. The result is observed on the main thread through a
         * SegueCallback.
         */
        MANAGE_SUBSCRIPTIONS(MailFeature.MANAGE_SUBSCRIPTIONS, AuthorizedWebViewActivity.class) {
            @Override
            public void apply(Activity activity, MailboxProfile profile) {
                ActivityNavigationContext context = new ActivityNavigationContext(activity);
                context.getArguments().putString("account_login", profile.getLogin());
                Navigator navigator = Locator.from(activity).locate(Navigator.class);
                navigator.navigate(activity.getIntent().getStringExtra("extra_url"))
                        .observe(ThreadSchedulers.mainThread(), new SegueCallback(context));
            }
        };

        private final MailFeature mMailFeature;
        private final Class<?> clazz;

        Action(MailFeature mailFeature, Class<?> clazz) {
            mMailFeature = mailFeature;
            this.clazz = clazz;
        }

        /**
         * Copies every extra of the chooser's intent except the action name, so the started
         * activity gets the same extras plus account_login.
         */
        public void apply(Activity activity, MailboxProfile profile) {
            Intent intent = new Intent(activity, clazz);
            Bundle extras = new Bundle(activity.getIntent().getExtras());
            extras.remove(activity.getString(R.string.extra_action));
            intent.putExtras(extras);
            intent.putExtra("account_login", profile.getLogin());
            activity.startActivity(intent);
        }
    }

    /**
     * Decides which accounts can be picked and what text appears under the list. ALL permits any
     * type and shows no text; SMS permits only SMS-type accounts.
     */
    public enum VisibilityController {

        ALL(0),
        SMS(R.string.choose_activity_header_text, Authenticator.Type.SMS);

        private int mPermissionsStrRes = 0;
        private List<Authenticator.Type> mPermittedTypes;

        VisibilityController(int permissionsStrRes, Authenticator.Type... permittedTypes) {
            mPermissionsStrRes = permissionsStrRes;
            mPermittedTypes = new ArrayList<>(Arrays.asList(permittedTypes));
        }

        /**
         * A zero resource, as for ALL, gives an empty string. Otherwise the resource is formatted
         * with the short app name.
         */
        public String getPermissionsStr(Context context) {
            return mPermissionsStrRes != 0 ?
                    context.getString(mPermissionsStrRes, context.getString(R.string.app_name_short)) : "";
        }

        /**
         * Scans the accounts of type com.my.mail and checks the first one whose name equals the
         * login, using its stored type. A login with no such account is disabled.
         */
        public boolean isEnabled(AccountManagerWrapper accountManager, String login) {
            Account[] accounts = accountManager.getAccountsByType("com.my.mail");
            for (Account account : accounts) {
                if (account.name.equals(login)) {
                    String mailType = accountManager.getUserData(account, "type");
                    return isEnabled(accountManager, login, mailType);
                }
            }

            return false;
        }

        /**
         * Conditions short-circuit in order: non-empty type, not unauthorized, then permitted
         * type. An empty permitted list allows any type. For SMS, a stored type of SMS passes.
         * valueOf only runs when the list is non-empty, and it throws if the type names no
         * Authenticator.Type constant.
         */
        protected boolean isEnabled(AccountManagerWrapper accountManager, String login, String mailType) {
            return !TextUtils.isEmpty(mailType) &&
                    !isUnauthorized(login, accountManager) &&
                    (mPermittedTypes.isEmpty() || mPermittedTypes.contains(Authenticator.Type.valueOf(mailType)));
        }

        private boolean isUnauthorized(String login, AccountManagerWrapper accountManager) {
            // Counts as unauthorized only when key_unauthorized holds exactly value_unauthorized;
            // a missing value means authorized.
            String authStateValue = accountManager.getUserData(new Account(login, "com.my.mail"), "key_unauthorized");
            return "value_unauthorized".equals(authStateValue);
        }
    }

    /**
     * Turns a Boolean flag into "yes" or "no" for analytics. evaluate casts its argument, so it
     * must be a Boolean, and a null flag throws NullPointerException on unboxing.
     */
    static class YesNoEvaluator implements AnalyticsEvaluator {

        @Override
        public String evaluate(Object view) {
            return formatFlag((Boolean) view);
        }

        public boolean isMultipleAccounts() {
            return false;
        }

        public String formatFlag(Boolean isMultipleAccounts) {
            if (isMultipleAccounts) {
                return "yes";
            }
            return "no";
        }
    }
}
