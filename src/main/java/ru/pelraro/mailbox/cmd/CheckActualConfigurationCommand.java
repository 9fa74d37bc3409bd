package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.Locator;

/**
 * Makes sure the configuration is actual: one fetched from the server within the given age is
 * fine as it is (OK); otherwise the configuration load under way is waited for and its status
 * is the result.
 */
public class CheckActualConfigurationCommand extends Command<Long, CommandStatus<?>> {

    private final Context mContext;

    public CheckActualConfigurationCommand(Context context, Long age, TimeUnit units) {
        super(units.toMillis(age));
        mContext = context.getApplicationContext();
    }

    @Nullable
    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        long lastRequest = ConfigurationRepository.getLastRequestTime(mContext);
        if (lastRequest > 0 && System.currentTimeMillis() - lastRequest <= getParams()) {
            return new CommandStatus.OK<>();
        }
        ConfigurationRepository repository = Locator.from(mContext).locate(ConfigurationRepository.class);
        try {
            CommandStatus<?> status = repository.getConfigurationFuture().get();
            return status != null ? status : new CommandStatus.ERROR<>();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new CommandStatus.ERROR<>();
        } catch (ExecutionException e) {
            return new CommandStatus.ERROR<>();
        }
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        // It waits for the load, whose fetch runs on the single "IPC" executor: waiting there
        // would block that fetch for good.
        return executors.getCommandGroupExecutor();
    }
}
