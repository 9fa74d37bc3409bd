package ru.pelraro;

/**
 * A set-up step for a data service: like any class step, the service is registered only after
 * create() returns, so create() itself can't locate it; work that needs it is posted.
 */
public abstract class BaseDataSetUp extends BaseClassSetUp {

    protected BaseDataSetUp(Class<?> type) {
        super(type);
    }
}
