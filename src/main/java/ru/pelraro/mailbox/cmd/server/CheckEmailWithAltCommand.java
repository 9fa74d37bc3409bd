/*
 * Runs an email check as a command group and packs its outcome into a CheckEmailResult. The
 * constructor installs an empty result and queues a CheckEmailCmd built from the given account
 * data. When that command finishes with an OK status, its payload is stored as the
 * alternative-email result and the libverify flag is read from the current configuration. Any
 * other status leaves the result at its defaults.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.utils.Locator;

public class CheckEmailWithAltCommand extends CommandGroup {

    private AccountData accountData;
    private Context context;

    public CheckEmailWithAltCommand( Context context, AccountData accountData) {
        this.accountData = accountData;
        this.context = context;
        // The result object must exist before any command runs, since onExecuteCommand casts
        // getResult() to CheckEmailResult.
        setResult(new CheckEmailResult());
        addCommand(new CheckEmailCmd<>(this.context, new CheckEmailCmd.Params(accountData)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        if (command instanceof CheckEmailCmd) {
            // Only an OK status fills the result; on errors altEmail stays null and
            // libverifyEnabled stays false, so callers must check the status before trusting these
            // fields.
            if (result instanceof CommandStatus.OK) {
                ((CheckEmailResult) getResult()).setAltEmail((GetAltEmailByNameCmd.Result) ((CommandStatus.OK) result).getData());
                boolean libverifyEnabled = Locator.from(context).locate(ConfigurationRepository.class).getConfiguration().isLibverifyEnabled();
                ((CheckEmailResult) getResult()).setLibverifyEnabled(libverifyEnabled);
            }
        }
        return result;
    }

    public static class CheckEmailResult {

        private boolean libverifyEnabled;

        private GetAltEmailByNameCmd.Result altEmail;

        public boolean isLibverifyEnabled() {
            return libverifyEnabled;
        }

        public void setLibverifyEnabled(boolean libverifyEnabled) {
            this.libverifyEnabled = libverifyEnabled;
        }

        public GetAltEmailByNameCmd.Result getAltEmail() {
            return altEmail;
        }

        public void setAltEmail(GetAltEmailByNameCmd.Result altEmail) {
            this.altEmail = altEmail;
        }
    }

}
