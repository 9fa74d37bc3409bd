package ru.pelraro;

/**
 * A set-up step that creates one service and registers it in the application's locator under
 * the type given to the constructor.
 */
public abstract class BaseClassSetUp implements MailApplication.SetUpStep {

    private final Class<?> mType;

    protected BaseClassSetUp(Class<?> type) {
        mType = type;
    }

    @Override
    public void setUp(MailApplication context) {
        context.getLocator().register(mType, create(context));
    }

    public abstract Object create(MailApplication context);
}
