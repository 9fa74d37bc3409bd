/*
 * Builds ad request parameters from account user data. When the current mailbox profile is valid
 * for the account manager, it reads the age and gender values stored on the matching account. Each
 * value found is paired with a fixed parameter name. Null or empty values are skipped, so the list
 * holds zero to two pairs, and it is empty when there is no valid profile.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class AdParamsKeysResolver {

	private static final String AGE_SOCIODEMO_PARAM_NAME = "adv_sso1";
	private static final String GENDER_SOCIODEMO_PARAM_NAME = "adv_sso2";

	private final Context mContext;

	public AdParamsKeysResolver(Context context) {
		mContext = context;
	}

	public List<Pair<String, String>> makeAdParams() {
		AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(mContext);
		MailboxProfile mailboxProfile = CommonDataManager.from(mContext).getMailboxContext().getProfile();
		List<Pair<String, String>> params = new ArrayList<>();

		if (mailboxProfile != null && mailboxProfile.isValid(accountManager)) {
			// The account is identified by the profile's login together with a fixed account type,
			// so user data is read only from an account of that type.
			Account account = new Account(mailboxProfile.getLogin(), "com.my.mail");
			putIfExist(accountManager, account, new Params(AdParamsKeys.AGE.userData(), AGE_SOCIODEMO_PARAM_NAME), params);
			putIfExist(accountManager, account, new Params(AdParamsKeys.GENDER.userData(), GENDER_SOCIODEMO_PARAM_NAME), params);
		}

		return params;
	}

	/**
	 * TextUtils.isEmpty covers both null and empty, so a missing user-data entry adds nothing to
	 * the list.
	 */
	private void putIfExist(AccountManagerWrapper accountManager, Account account, Params params, List<Pair<String, String>> list) {
		String value = accountManager.getUserData(account, params.getUserDataKey());
		if (!TextUtils.isEmpty(value)) {
			list.add(new Pair<>(params.getKey(), value));
		}
	}

	/**
	 * Pairs the account user-data key to read from with the parameter name to write to, for
	 * example the age key with AGE_SOCIODEMO_PARAM_NAME.
	 */
	private static class Params {

		private final String mUserDataKey;

		private final String mKey;

		public Params(String userDataKey, String key) {
			mUserDataKey = userDataKey;
			mKey = key;
		}

		public String getUserDataKey() {
			return mUserDataKey;
		}

		public String getKey() {
			return mKey;
		}
	}
}
