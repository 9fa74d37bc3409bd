package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.fragments.mailbox.MessageRenderJsBridge;

/**
 * Puts the message renderer scripts into the head of a message's HTML; the result is the HTML
 * the web view loads.
 */
public class AppendScriptToMessageCommand extends Command<String, String> {

    private final Context mContext;

    public AppendScriptToMessageCommand(Context context, String html) {
        super(html);
        mContext = context.getApplicationContext();
    }

    @Nullable
    @Override
    protected String onExecute(CommandExecutors executors) {
        return MessageRenderJsBridge.appendScripts(mContext, getParams());
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("FILE_IO");
    }
}
