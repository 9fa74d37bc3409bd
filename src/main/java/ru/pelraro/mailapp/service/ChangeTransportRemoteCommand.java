/*
 * Handles a remote command that switches the current account to another mail transport. It reads
 * the transport name from the intent, turns it into a TransportType constant and, when there is a
 * current profile, stores a copy of that profile with the new transport.
 */
package ru.pelraro.mailapp.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Switches the current account to the transport named by the {@link #EXTRA_TRANSPORT} extra
 * (a {@link MailboxProfile.TransportType} constant name). Unknown or missing names are ignored.
 */
public class ChangeTransportRemoteCommand implements RemoteExecution.RemoteCommand {

    private static final long serialVersionUID = 1L;

    public static final String EXTRA_TRANSPORT = "extra_transport";

    @Override
    public void execute(Context context, Intent intent) {
        String transportName = intent.getStringExtra(EXTRA_TRANSPORT);
        if (TextUtils.isEmpty(transportName)) {
            return;
        }
        MailboxProfile.TransportType transportType;
        try {
            // valueOf needs the exact constant name, case included, so a name like the constant in
            // lower case throws here and the command does nothing.
            transportType = MailboxProfile.TransportType.valueOf(transportName);
        } catch (IllegalArgumentException e) {
            return;
        }
        CommonDataManager dataManager = CommonDataManager.from(context);
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        // Nothing is stored when there is no current profile or it already uses this transport.
        // Otherwise setAccount gets the profile that switchTransport returns.
        if (profile != null && profile.getTransportType() != transportType) {
            dataManager.setAccount(profile.switchTransport(transportType));
        }
    }
}
