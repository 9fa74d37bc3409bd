/*
 * Cancels every attach-money record stored in the TO_CANCEL state and reports one overall status.
 * The constructor queues a database select, and onExecuteCommand reacts to each finished child by
 * queueing the next ones. For each record whose account login matches a stored profile, it queues
 * a server cancel. Records with no matching profile are marked CANCELED locally at once. A server
 * OK or BAD_REQUEST also marks the record CANCELED, and any other server status clears the shared
 * succeeded flag that onExecutionComplete turns into OK or ERROR.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ru.pelraro.mailbox.cmd.database.SelectAttachMoneyByState;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoney;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoneyInternalState;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class CancelAttachMoneyCommand extends CommandGroup {

    private final Context context;
    /**
     * Starts true and only ever moves to false, so a single failed server cancel makes the whole
     * group report ERROR. Example: with two cancels, one OK and one ERROR, the first record is
     * still marked CANCELED but the group result is ERROR.
     */
    private boolean succeeded = true;

    public CancelAttachMoneyCommand(Context context) {
        // Keeps the application context rather than the one passed in, and child commands are
        // built with it.
        this.context = context.getApplicationContext();
        addCommand(new SelectAttachMoneyByState(this.context, AttachMoney.State.TO_CANCEL));
    }

    @Override
    @Nullable
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executor) {
        R ret = super.onExecuteCommand(command, executor);
        if (command instanceof SelectAttachMoneyByState) {
            SelectAttachMoneyByState cmd = ((SelectAttachMoneyByState) command);
            AsyncDbHandler.CommonResponse<AttachMoney, ?> resp = cmd.getResult();
            List<AttachMoney> list = resp.getList();
            // A null or empty list queues nothing, so the group ends with succeeded still true and
            // reports OK.
            if (list != null && !list.isEmpty()) {
                // Records go through a set ordered by transaction id, so they are handled in that
                // order and records sharing a transaction id are handled once.
                for (AttachMoney money : sortByTransactionId(list)) {
                    cancelAttachMoney(money);
                }
            }
        } else if (command instanceof CancelTransactionCommand) {
            CancelTransactionCommand cmd = ((CancelTransactionCommand) command);
            String transactionId = cmd.getTransactionId();
            CommandStatus<?> result = (CommandStatus<?>) cmd.getResult();
            // a bad request also marks the transaction as cancelled
            if (CommandStatusHelper.statusOK(result) || isBadRequest(result)) {
                cancelTransaction(transactionId);
                succeeded &= true;
            } else {
                succeeded = false;
            }
        }
        return ret;
    }

    @NonNull
    private Iterable<AttachMoney> sortByTransactionId(List<AttachMoney> list) {
        Comparator<AttachMoney> comparator = new Comparator<AttachMoney>() {

            public int compareByTransactionId(AttachMoney o1, AttachMoney o2) {
                return o1.getTransactionId().compareTo(o2.getTransactionId());
            }

            @Override
            public int compare(AttachMoney o1, AttachMoney o2) {
                return compareByTransactionId(o1, o2);
            }
        };
        TreeSet<AttachMoney> attachMoneys = new TreeSet<>(comparator);
        attachMoneys.addAll(list);
        return attachMoneys;
    }

    /**
     * Queues a local state update to CANCELED for every record with this transaction id. It does
     * not contact the server.
     */
    private void cancelTransaction(String transactionId) {
        addCommand(new UpdateAttachMoneyInternalState(context,
                new UpdateAttachMoney.Params<>(transactionId, AttachMoney.State.CANCELED)));
    }

    @Override
    protected void onExecutionComplete() {
        setResult(succeeded ? new CommandStatus.OK<Boolean>() : new CommandStatus.ERROR<Boolean>());
    }

    private boolean isBadRequest(CommandStatus<?> result) {
        return result instanceof CommandStatus.BAD_REQUEST;
    }

    /**
     * Cancelling on the server needs a mailbox context for the record's account. Without one, the
     * record is only marked CANCELED locally.
     */
    private void cancelAttachMoney(AttachMoney money) {
        MailboxContext context = findContextForLogin(money.getAccount());
        if (context != null) {
            addCommand(new CancelTransactionCommand(this.context, context, money.getTransactionId()));
        } else {
            cancelTransaction(money.getTransactionId());
        }
    }

    @Nullable
    private MailboxContext findContextForLogin(@Nullable String login) {
        if (login != null) {
            CommonDataManager commonDataManager = CommonDataManager.from(context);
            List<MailboxProfile> profiles = commonDataManager.getAccountsFromDB();
            for (MailboxProfile profile : profiles) {
                if (TextUtils.equals(login, profile.getLogin())) {
                    return BaseMailboxContext.from(new Account(login, "com.my.mail"), context);
                }
            }
        }
        return null;
    }

}
