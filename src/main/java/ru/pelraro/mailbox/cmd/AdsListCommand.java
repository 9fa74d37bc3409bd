/*
 * Wraps one ads-list command in a request group. After that command runs with an OK status, the
 * group keeps a copy of the suggestion items from its result, which callers read through
 * getAdsList once execution has finished.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.cmd.server.AdsListResult;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.MailboxContext;

public class AdsListCommand extends CommandRequestFactory {

    private final Command<?, ?> command;
    private List<SearchSuggestion> adsList = new ArrayList<>();

    public AdsListCommand(Context context, MailboxContext mailboxContext, Command<?, ?> command) {
        super(context, mailboxContext);
        this.command = command;
        addCommand(command);
    }

    @NonNull
    public List<SearchSuggestion> getAdsList() {
        return adsList;
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandExecutors pools) {
        T result = super.onExecuteCommand(cmd, pools);
        // The identity check means only the wrapped command's result is read. Results from any
        // other command in the group pass through untouched.
        if (cmd == command && CommandStatusHelper.statusOK(result)) {
            AdsListResult content = ((CommandStatus.OK<AdsListResult>)result).getData();
            // Copies the items into a new list, so later changes to the result's collection do not
            // show in adsList. Until a successful run, getAdsList returns the initial empty list.
            adsList = new ArrayList<>(content.getItems());
        }
        return result;
    }
}
