package ru.pelraro.util.push;

import java.sql.SQLException;

/**
 * Removes stored new-mail pushes and the notifications that show them.
 */
public interface NotificationCleaner {

    void clear() throws SQLException, InterruptedException;
}
