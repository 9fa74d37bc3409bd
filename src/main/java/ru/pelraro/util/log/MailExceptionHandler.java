package ru.pelraro.util.log;

/**
 * Пишет неперехваченное исключение в лог, сбрасывает обработчики и передает его дальше.
 */
class MailExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Log LOG = Log.getLog(MailExceptionHandler.class);

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    MailExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        mDefaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        LOG.e("Uncaught exception in " + thread.getName(), e);
        Log.commit();
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, e);
        }
    }
}
