/*
 * Declares one factory method that builds a status command from an Android context and mailbox
 * parameters.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;

public interface SmartTransport
{
    Command<?, Object> createStatusCommand(Context context, MailboxContext params);
}
