/*
 * Sends per-message read and flag changes in one request. Builder.add reads each message's local
 * changes bitmask and files the message id under one of four MarkOperation lists, chosen by the
 * state the message has now. Builder.build copies those lists into a fresh EnumMap, which is
 * handed to Params. The request reads the four list fields through getters that look the list up
 * in the map and give null when it is absent or empty. onPostExecuteRequest reads the changed
 * count from the JSON answer.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends the read and flag states changed locally on messages: each message goes in the list of
 * the state it has now (unread_set / unread_unset, flag_set / flag_unset). The result is the
 * number of messages the server changed.
 */
@ApiPath(value = {"api", "v1", "m", "messages", "mark"})
@LogConfig(logLevel = Level.D, logTag = "MarkMessage")
public class MarkMessageCommand extends ServerCommand<MarkMessageCommand.Params, Integer> {

    public MarkMessageCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // Same parsing as in MarkAllMessageCommand: a JSON answer without "changed" gives 0,
            // and a body that is not JSON throws PostExecuteException.
            return new JSONObject(getBody(response)).optInt("changed", 0);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        /**
         * The constructor keeps the given map itself, not a copy. Maps from Builder.build already
         * hold fresh lists, so later adds to the builder do not reach these params.
         */
        private final Map<MarkOperation, List<String>> mOperations;

        /**
         * The field stays null and its value comes from getUnreadSet. The same holds for the other
         * three list fields, each with its own getter.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "unread_set", type = Param.Type.COLLECTION, useGetter = true, getter = "getUnreadSet")
        private final List<String> mUnreadSet = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "unread_unset", type = Param.Type.COLLECTION, useGetter = true, getter = "getUnreadUnset")
        private final List<String> mUnreadUnset = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "flag_set", type = Param.Type.COLLECTION, useGetter = true, getter = "getFlagSet")
        private final List<String> mFlagSet = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "flag_unset", type = Param.Type.COLLECTION, useGetter = true, getter = "getFlagUnset")
        private final List<String> mFlagUnset = null;

        public Params(MailboxContext mailboxContext, Map<MarkOperation, List<String>> operations) {
            super(mailboxContext);
            mOperations = operations;
        }

        public static Builder getBuilder() {
            return new Builder();
        }

        public Map<MarkOperation, List<String>> getOperations() {
            // Callers get a read-only view of the map, but the lists inside it are still the ones
            // these params send.
            return Collections.unmodifiableMap(mOperations);
        }

        List<String> getUnreadSet() {
            return idsOf(MarkOperation.UNREAD_SET);
        }

        List<String> getUnreadUnset() {
            return idsOf(MarkOperation.UNREAD_UNSET);
        }

        List<String> getFlagSet() {
            return idsOf(MarkOperation.FLAG_SET);
        }

        List<String> getFlagUnset() {
            return idsOf(MarkOperation.FLAG_UNSET);
        }

        /**
         * The ids of one list, or null (left out of the request) when it is empty.
         */
        private List<String> idsOf(MarkOperation operation) {
            List<String> ids = mOperations.get(operation);
            // Worked case: a message with only the flag bit set and flagged true fills only
            // FLAG_SET. getUnreadSet and getUnreadUnset then give null, because their keys were
            // never put into the map.
            return ids == null || ids.isEmpty() ? null : ids;
        }

        @Override
        public boolean equals(Object o) {
            // Map equality compares the lists element by element and in order, so the same ids
            // added in another order make unequal params.
            return super.equals(o) && mOperations.equals(((Params) o).mOperations);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mOperations.hashCode();
        }

        public static class Builder {

            /**
             * An EnumMap keeps its keys in MarkOperation declaration order, so the built map
             * iterates in that order.
             */
            private final Map<MarkOperation, List<String>> mOperations = new EnumMap<>(MarkOperation.class);

            public Builder add(MailMessage message) {
                // The two bits are tested on their own, so a message changed in both read state
                // and flag lands in two lists. A message with neither bit set is left out.
                ChangesBitmask changes = new ChangesBitmask.Builder(message.getLocalChangesBitmask()).build();
                if (changes.getBit(ChangesBitmask.READ_UNREAD_BIT_INDEX)) {
                    // The list is chosen by the current state, not by the kind of change: an
                    // unread message with the read bit set goes to UNREAD_SET, and a read one goes
                    // to UNREAD_UNSET.
                    put(message.isUnread() ? MarkOperation.UNREAD_SET : MarkOperation.UNREAD_UNSET, message.getId());
                }
                if (changes.getBit(ChangesBitmask.FLAG_UNFLAG_BIT_INDEX)) {
                    put(message.isFlagged() ? MarkOperation.FLAG_SET : MarkOperation.FLAG_UNSET, message.getId());
                }
                return this;
            }

            private void put(MarkOperation operation, String id) {
                // A list is created only when its first id arrives, so the map never holds an
                // empty list.
                List<String> ids = mOperations.get(operation);
                if (ids == null) {
                    ids = new ArrayList<>();
                    mOperations.put(operation, ids);
                }
                // Duplicates are kept: adding the same message twice puts its id twice into the
                // same list.
                ids.add(id);
            }

            public Map<MarkOperation, List<String>> build() {
                // Copies each list so later add calls on this builder do not change a map already
                // built. The builder is not cleared, so building again after more adds includes
                // the earlier messages as well.
                Map<MarkOperation, List<String>> result = new EnumMap<>(MarkOperation.class);
                for (Map.Entry<MarkOperation, List<String>> entry : mOperations.entrySet()) {
                    result.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
                return result;
            }
        }
    }
}
