/*
 * Sends one mail category change to the server in three chained steps. First the cached accounts
 * are loaded into profiles, then the change info for categoryId is selected. Finally a
 * ChangeMessageCategoryRequest is issued under a mailbox context built from the profile whose
 * login matches that info. The group result moves from NOT_EXECUTED to OK when the select finds
 * nothing or the request ends OK or MESSAGE_NOT_EXIST, and to ERROR when no loaded profile
 * matches.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.database.SelectChangeMailCategoryInfoCommand;
import ru.pelraro.mailbox.cmd.server.ChangeMessageCategoryRequest;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeMailCategorySyncInfo;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

public class SendMailCategoryChangeCommand extends CommandGroup {

    /**
     * Starts empty, so findProfile returns null until the accounts load; the loaded list replaces
     * it rather than being merged.
     */
    private List<MailboxProfile> profiles = new ArrayList<>();
    private int categoryId;
    private Context context;

    public SendMailCategoryChangeCommand(Context context, int categoryId){
        this.context = context;
        this.categoryId = categoryId;
        // Stays NOT_EXECUTED if the account list or a step's result is null, or the request ends
        // with any status other than OK or MESSAGE_NOT_EXIST.
        setResult(new CommandStatus.NOT_EXECUTED<>());

        addCommand(new LoadAccountsInMailCacheCmd(context));
    }

    @CheckForNull
    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> cmd, CommandExecutors executors) {
        R result = super.onExecuteCommand(cmd, executors);

        if (cmd instanceof LoadAccountsInMailCacheCmd && result != null){
            AsyncDbHandler.CommonResponse<MailboxProfile, String> response = (AsyncDbHandler.CommonResponse<MailboxProfile, String>) result;
            if (response.getList() != null) {
                profiles = response.getList();
                addCommand(new SelectChangeMailCategoryInfoCommand(context, categoryId));
            }
        } else if (cmd instanceof SelectChangeMailCategoryInfoCommand && result != null) {
            AsyncDbHandler.CommonResponse<ChangeMailCategorySyncInfo, String> response = (AsyncDbHandler.CommonResponse<ChangeMailCategorySyncInfo, String>) result;
            if (response.getCount() > 0){
                // Only the single item from getItem is handled, so one request is sent per run
                // whatever the count.
                ChangeMailCategorySyncInfo item = response.getItem();
                MailboxProfile profile = findProfile(item.getLogin());
                if (profile != null) {
                    ChangeMessageCategoryRequest.Params params = new ChangeMessageCategoryRequest.Params(new BaseMailboxContext(profile), item.getAddFilter(),
                            item.getCategoryName(), item.getDropCategory(), item.getMailId());
                    addCommand(new ChangeMessageCategoryRequest(context, params));
                }else setResult(new CommandStatus.ERROR<>("Profile not exist"));
            } else if (response.getCount() == 0){
                // A count of zero means there is nothing to send, which counts as success.
                setResult(new CommandStatus.OK<>());
            }
        } else if (cmd instanceof ChangeMessageCategoryRequest && (result instanceof CommandStatus.OK ||
                result instanceof MailCommandStatus.MESSAGE_NOT_EXIST)) {
            setResult(new CommandStatus.OK<>());
        }
        return result;
    }

    /**
     * Linear scan returning the first profile whose login equals the given one, or null; a null
     * login never matches.
     */
    private MailboxProfile findProfile(String login){
        for (MailboxProfile profile : profiles){
            if (profile.getLogin().equals(login))
                return profile;
        }
        return null;
    }
}
