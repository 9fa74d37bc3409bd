/*
 * Parses the "phones" array of the answer and picks the first entry marked verified. It then
 * writes three user data keys on the account named by the params' email: the flag, the number and
 * the operator. Parsing finishes before any write, so a malformed body leaves the stored data
 * untouched. When no phone is verified, the flag is stored as "false" and the number and operator
 * as null. The result is never null.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the account's phones (api/v1/user/data) and keeps the first verified one, with its
 * operator, in the account's user data, where the profile resolvers read them. The result is
 * that phone, or a phone with no number when the account has none verified.
 */
@ApiPath(value = {"api", "v1", "user", "data"})
@LogConfig(logLevel = Level.D, logTag = "UserDataLoad")
public class UserDataLoadCommand extends ServerCommand<ServerCommandEmailParams, UserDataLoadCommand.VerifiedPhone> {

    // Package-private, so code in this package can read the same keys back.
    static final String KEY_HAS_VERIFIED_PHONE = "account_has_verified_phone";
    static final String KEY_VERIFIED_PHONE_NUMBER = "account_verified_phone_number";
    static final String KEY_VERIFIED_PHONE_OPERATOR = "account_verified_phone_operator";

    public UserDataLoadCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected VerifiedPhone onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        VerifiedPhone phone;
        try {
            // Parsing comes first, so a JSONException aborts the command before any user data is
            // written.
            phone = findVerifiedPhone(new JSONObject(getBody(response)).optJSONArray("phones"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(getContext().getApplicationContext());
        // The account is built from the params' email, so the writes go to the account with that
        // name whether or not it matches other state.
        Account account = new Account(getParams().getEmail(), "com.my.mail");
        // Stored as the text "true" or "false", since user data values are strings.
        accountManager.setUserData(account, KEY_HAS_VERIFIED_PHONE, String.valueOf(phone != null));
        accountManager.setUserData(account, KEY_VERIFIED_PHONE_NUMBER, phone == null ? null : phone.getNumber());
        accountManager.setUserData(account, KEY_VERIFIED_PHONE_OPERATOR, phone == null ? null : phone.getOperator());
        // Callers get a VerifiedPhone with a null number instead of null and should check
        // getNumber() for null.
        return phone != null ? phone : new VerifiedPhone(null, null);
    }

    private static VerifiedPhone findVerifiedPhone(JSONArray phones) throws JSONException {
        if (phones == null) {
            return null;
        }
        for (int i = 0; i < phones.length(); i++) {
            JSONObject phone = phones.getJSONObject(i);
            // optBoolean defaults to false, so entries without "verified" are skipped. The first
            // verified entry in array order wins: [A unverified, B verified, C verified] gives B.
            if (phone.optBoolean("verified")) {
                // "phone" is required on a verified entry (getString throws without it). A missing
                // "operator" gives an empty string, not null.
                return new VerifiedPhone(phone.getString("phone"), phone.optString("operator"));
            }
        }
        return null;
    }

    public static class VerifiedPhone {

        private final String mNumber;
        private final String mOperator;

        VerifiedPhone(String number, String operator) {
            mNumber = number;
            mOperator = operator;
        }

        public String getNumber() {
            return mNumber;
        }

        public String getOperator() {
            return mOperator;
        }
    }
}
