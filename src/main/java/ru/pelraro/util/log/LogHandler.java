package ru.pelraro.util.log;

/**
 * Получатель записей лога.
 */
public interface LogHandler {

    void log(Event event);

    void commit();
}
