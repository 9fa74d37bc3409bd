/*
 * Sets the mail_check_disabled column of one mailbox profile row, picked by its _id, through an
 * ORMLite update builder. The constructor packs the id and the flag into a Params value. request
 * then builds and runs a single UPDATE and returns the changed-row count wrapped in a
 * CommonResponse. Params compares and hashes owner class, id and flag, so two commands built with
 * the same arguments are equal.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

public class UpdateMailCheckProfileCommand extends DatabaseCommand<UpdateMailCheckProfileCommand.Params, MailboxProfile, String> {

    public UpdateMailCheckProfileCommand(Context context, String profileId, boolean disabled) {
        super(context, MailboxProfile.class, new Params(UpdateMailCheckProfileCommand.class, profileId, disabled));
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> daoMailboxProfile) throws SQLException {
        // No row is read first: the response carries the count that update() returns, which is 0
        // when no row has that _id.
        UpdateBuilder<MailboxProfile, String> builder = daoMailboxProfile.updateBuilder();
        builder.updateColumnValue("mail_check_disabled", getParams().disabled)
                .where().eq("_id", getParams().profileId);

        return new AsyncDbHandler.CommonResponse<>(builder.update());
    }

    public static final class Params {

        private final Class<?> ownerClass;
        private final String profileId;
        private final boolean disabled;

        public Params(Class<UpdateMailCheckProfileCommand> ownerClass, String profileId, boolean disabled) {
            this.ownerClass = ownerClass;
            this.profileId = profileId;
            this.disabled = disabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;

            Params params = (Params) o;

            if (disabled != params.disabled) return false;
            if (!ownerClass.equals(params.ownerClass)) return false;
            if (!profileId.equals(params.profileId)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Each field is mixed in with the factor 31, and the flag adds 1 when disabled and 0
            // otherwise.
            int result = ownerClass.hashCode();
            result = 31 * result + profileId.hashCode();
            result = 31 * result + (disabled ? 1 : 0);
            return result;
        }
    }
}
