package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.util.ErrorInfoBuilder;
import ru.pelraro.util.ErrorReporter;

/**
 * Hands an error report to the {@link ErrorReporter} under the report's tag, off the thread of the
 * command that found the error. Its result is true once the report is handed on: a command group
 * takes a null result for a failure, which would report again.
 */
public class SendErrorReportCommand extends Command<SendErrorReportCommand.Params, Boolean> {

    private final Context mContext;

    public SendErrorReportCommand(Context context, Params params) {
        super(params);
        mContext = context.getApplicationContext();
    }

    @Override
    protected Boolean onExecute(CommandExecutors executors) {
        Params params = getParams();
        ErrorReporter.from(mContext, params.getTag()).report(params.getMessage(), params.getInfo());
        return true;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("FILE_IO");
    }

    public static class Params {
        private final String mTag;
        private final String mMessage;
        private final ErrorInfoBuilder mInfo;

        public Params(String tag, String message, ErrorInfoBuilder info) {
            mTag = tag;
            mMessage = message;
            mInfo = info;
        }

        public String getTag() {
            return mTag;
        }

        public String getMessage() {
            return mMessage;
        }

        public ErrorInfoBuilder getInfo() {
            return mInfo;
        }
    }
}
