/*
 * Asks the server to copy attachments into a cloud folder. Params copy the attachments once and
 * derive the posted ids, names and sizes lists from that copy at request time.
 * onPostExecuteRequest reads the folder and saved names into a Result. CloudResponseHandler
 * intercepts bad-request answers so the cloud-full case gets its own status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Copies attachments into a folder of the account's cloud storage on the server. The result names
 * the folder and the saved files; a cloud without room for them is ERROR_CLOUD_IS_FULL.
 */
@ApiPath(value = {"api", "v1", "cloud", "save_attaches"})
@LogConfig(logLevel = Level.D, logTag = "SaveAttachmentsToCloud")
public class SaveAttachmentsToCloudCommand extends ServerCommand<SaveAttachmentsToCloudCommand.Params, SaveAttachmentsToCloudCommand.Result> {

    // Matched against the "error" field of a bad-request body; package-private.
    static final String ERROR_CLOUD_IS_FULL = "cloud_is_full";

    public SaveAttachmentsToCloudCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(getBody(response));
            // A missing "saved" array gives an empty name list. An entry that is not a string
            // makes getString throw.
            JSONArray saved = body.optJSONArray("saved");
            List<String> names = new ArrayList<>();
            for (int i = 0; saved != null && i < saved.length(); i++) {
                names.add(saved.getString(i));
            }
            // When the answer names no folder, the folder that was requested is reported.
            return new Result(body.optString("folder", getParams().getCloudFolder()), names);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected NetworkCommand<Params, Result>.ResponseDelegate getCustomDelegate() {
        return new CloudResponseHandler();
    }

    private class CloudResponseHandler extends ResponseHandler {

        @Override
        protected CommandStatus<?> onBadRequest(JSONObject content) {
            JSONObject body = content.optJSONObject("body");
            // Only the cloud-full error is mapped. A missing body or any other error falls through
            // to the inherited handling.
            if (body != null && ERROR_CLOUD_IS_FULL.equals(body.optString("error"))) {
                return new MailCommandStatus.ERROR_CLOUD_IS_FULL<>(body.optString("error"));
            }
            return super.onBadRequest(content);
        }
    }

    public static class Params extends ServerCommandParams {

        /**
         * A private copy, so later changes to the caller's collection do not alter what is sent or
         * compared.
         */
        private final Collection<Attach> mAttaches;

        @Param(httpMethod = HttpMethod.POST, paramName = "folder")
        private final String mCloudFolder;
        /**
         * The field itself stays null. Its annotation names getIds as the source of the value.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "ids", type = Param.Type.COLLECTION, useGetter = true, getter = "getIds")
        private final List<String> mIds = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "names", type = Param.Type.COLLECTION, useGetter = true, getter = "getNames")
        private final List<String> mNames = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "sizes", type = Param.Type.COLLECTION, useGetter = true, getter = "getSizes")
        private final List<Long> mSizes = null;

        public Params(MailboxContext mailboxContext, Collection<Attach> attaches, String cloudFolder) {
            super(mailboxContext);
            mAttaches = new ArrayList<>(attaches);
            mCloudFolder = cloudFolder;
        }

        public String getCloudFolder() {
            return mCloudFolder;
        }

        /**
         * getIds, getNames and getSizes each walk the same copied collection in the same order, so
         * entry i of every list describes the same attachment.
         */
        List<String> getIds() {
            List<String> ids = new ArrayList<>();
            for (Attach attach : mAttaches) {
                ids.add(attach.getId());
            }
            return ids;
        }

        List<String> getNames() {
            List<String> names = new ArrayList<>();
            for (Attach attach : mAttaches) {
                names.add(attach.getFullName());
            }
            return names;
        }

        List<Long> getSizes() {
            List<Long> sizes = new ArrayList<>();
            for (Attach attach : mAttaches) {
                sizes.add(attach.getFileSizeInBytes());
            }
            return sizes;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Params that = (Params) o;
            // Compares attachment ids and folder only, so attachments with equal ids but different
            // names or sizes count as equal.
            return getIds().equals(that.getIds())
                    && (mCloudFolder == null ? that.mCloudFolder == null : mCloudFolder.equals(that.mCloudFolder));
        }

        @Override
        public int hashCode() {
            // Combines the same values equals compares, base hash first, then ids, then folder (0
            // when null).
            return 31 * (31 * super.hashCode() + getIds().hashCode()) + (mCloudFolder == null ? 0 : mCloudFolder.hashCode());
        }
    }

    /**
     * The cloud folder the files went to and their names there.
     */
    public static class Result {

        private final String mCloudFolder;
        private final List<String> mSavedAttaches;

        public Result(String cloudFolder, List<String> savedAttaches) {
            mCloudFolder = cloudFolder;
            mSavedAttaches = savedAttaches;
        }

        public String getCloudFolder() {
            return mCloudFolder;
        }

        public List<String> getSavedAttaches() {
            return mSavedAttaches;
        }
    }
}
