package ru.pelraro;

/**
 * Work the application starts once its data manager is located: for now the push filters, which
 * are re-sent to the server whenever their stored rows change.
 */
public interface StartupInitializer {

    Resource getPushFilters();

    /**
     * A piece of state kept in step with the server.
     */
    interface Resource {

        /**
         * Brings the resource up to date; the callback, if given, runs once that is done.
         */
        void update(Runnable onUpdated);
    }
}
