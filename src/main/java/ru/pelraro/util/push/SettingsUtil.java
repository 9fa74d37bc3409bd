package ru.pelraro.util.push;

import android.content.Context;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.server.SendPushSettingsCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Sends the push settings of the device's accounts to the server.
 */
public final class SettingsUtil {

    private SettingsUtil() {
    }

    /**
     * Sends the settings of every stored account, e.g. after a push filter changed.
     */
    public static void sendSettingsAllAccounts(Context context) {
        Context appContext = context.getApplicationContext();
        CommonDataManager dataManager = CommonDataManager.from(appContext);
        new SendPushSettingsCommand(appContext, dataManager.getMailboxContext(), dataManager.getAccountsFromDB())
                .execute(ArbiterProvider.getArbiter(appContext));
    }
}
