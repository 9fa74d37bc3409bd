/*
 * Delegates helper reads and saves to the HelperManager of the stored context, passing the current
 * mailbox context with each call.
 */
package ru.pelraro.config;

import android.content.Context;

import ru.pelraro.helpers.HelperManager;
import ru.pelraro.helpers.HelperState;
import ru.pelraro.helpers.ThreadHelperSettings;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class HelperProviderImpl implements HelperProvider {

    private final Context context;

    public HelperProviderImpl(Context context) {
        this.context = context;
    }

    @Override
    public HelperState getHelper(int helper) {
        return HelperManager.from(context).getHelper(getMailboxContext(), helper);
    }

    @Override
    public void saveHelper(ThreadHelperSettings settings) {
        HelperManager.from(context).saveHelper(getMailboxContext(), settings);
    }

    /**
     * Looked up on every call rather than cached, so each read or save uses the mailbox context
     * the data manager holds at that moment.
     */
    private MailboxContext getMailboxContext() {
        return CommonDataManager.from(context).getMailboxContext();
    }
}
