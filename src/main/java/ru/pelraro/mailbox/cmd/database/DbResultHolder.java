package ru.pelraro.mailbox.cmd.database;

import java.util.List;

import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.MappedObservableFuture;
import ru.pelraro.mailbox.cmd.ResultMapper;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * The future of a database command seen as the list of rows it found. A missing response or one
 * carrying an error comes to observers as an error.
 */
public class DbResultHolder<T, ID> extends MappedObservableFuture<AsyncDbHandler.CommonResponse<T, ID>, List<T>> {

    public DbResultHolder(CommandFuture<AsyncDbHandler.CommonResponse<T, ID>> source) {
        super(source, new ResultMapper<AsyncDbHandler.CommonResponse<T, ID>, List<T>>() {
            @Override
            public List<T> apply(AsyncDbHandler.CommonResponse<T, ID> response) {
                if (response == null) {
                    throw new IllegalStateException("no database response");
                }
                if (response.getError() != null) {
                    throw new IllegalStateException("database request failed", response.getError());
                }
                return response.getList();
            }
        });
    }
}
