/*
 * Posts first name, last name and domain to the alternatives endpoint. onPostExecuteRequest parses
 * the body into a Result, and a JSON failure becomes a PostExecuteException. Params bases equals
 * and hashCode on the three fields plus the base params. CheckEmailCmd reuses both Params and
 * Result.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ServerCommandParams;
import ru.pelraro.mailbox.cmd.server.ServerErrorCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks which free addresses in the domain can be made of the owner's name; no session is needed.
 */
@ApiPath(value = {"api", "v1", "user", "signup", "alternatives"})
@LogConfig(logLevel = Level.D, logTag = "GetAltEmailByNameCmd")
public class GetAltEmailByNameCmd extends ServerErrorCommand<GetAltEmailByNameCmd.Params, GetAltEmailByNameCmd.Result> {

    public GetAltEmailByNameCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // A body that is not a JSON object fails here, as does an unreadable alternatives
            // element inside fromJson; both are wrapped below.
            return Result.fromJson(new JSONObject(getBody(response)));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "first_name")
        private final String mFirstName;
        @Param(httpMethod = HttpMethod.POST, paramName = "last_name")
        private final String mLastName;
        @Param(httpMethod = HttpMethod.POST, paramName = "domain")
        private final String mDomain;

        public Params(AccountData accountData) {
            // The cast picks the MailboxContext constructor for the null argument, so the params
            // carry no mailbox.
            super((MailboxContext) null);
            mFirstName = accountData.getFirstName();
            mLastName = accountData.getLastName();
            mDomain = accountData.getDomain();
        }

        @Override
        public boolean equals(Object o) {
            // Fields are compared only after super.equals accepts o, and o is then cast to Params.
            if (!super.equals(o)) {
                return false;
            }
            Params that = (Params) o;
            // eq treats two nulls as equal, so a form with a missing last name still matches an
            // equal one.
            return eq(mFirstName, that.mFirstName) && eq(mLastName, that.mLastName) && eq(mDomain, that.mDomain);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // A null field adds 0, which keeps the hash consistent with eq. With all three fields
            // null, the result is 29791 times the base hash.
            result = 31 * result + (mFirstName != null ? mFirstName.hashCode() : 0);
            result = 31 * result + (mLastName != null ? mLastName.hashCode() : 0);
            result = 31 * result + (mDomain != null ? mDomain.hashCode() : 0);
            return result;
        }

        private static boolean eq(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    /**
     * The server's answer: whether the checked address is already taken (false when no address
     * was checked) and the free addresses it offers instead.
     */
    public static class Result {

        private final boolean mExists;
        private final List<String> mAlternatives;

        public Result(boolean exists, List<String> alternatives) {
            mExists = exists;
            // The list is copied before being wrapped, so later changes to the caller's list leave
            // the Result unchanged. alternatives must not be null.
            mAlternatives = Collections.unmodifiableList(new ArrayList<>(alternatives));
        }

        static Result fromJson(JSONObject body) throws JSONException {
            List<String> alternatives = new ArrayList<>();
            // optJSONArray gives null when the key is missing or not an array, which leaves the
            // list empty.
            JSONArray array = body.optJSONArray("alternatives");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // An element that cannot be read as a string throws JSONException.
                    alternatives.add(array.getString(i));
                }
            }
            // A missing "exists" key yields false.
            return new Result(body.optBoolean("exists", false), alternatives);
        }

        @Override
        public String toString() {
            return "Result{exists=" + mExists + ", alternatives=" + mAlternatives + "}";
        }
    }
}
