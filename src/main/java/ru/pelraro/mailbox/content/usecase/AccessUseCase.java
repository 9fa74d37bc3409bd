package ru.pelraro.mailbox.content.usecase;

import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.UseCaseAccessor;

/**
 * Base of use cases whose loads must go through an access check.
 */
public abstract class AccessUseCase {

    private final UseCaseAccessor mAccessor;

    protected AccessUseCase(UseCaseAccessor accessor) {
        mAccessor = accessor;
    }

    protected void access(AccessibilityAction action) {
        mAccessor.access(action);
    }
}
