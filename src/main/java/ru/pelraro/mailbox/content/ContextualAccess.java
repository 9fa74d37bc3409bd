package ru.pelraro.mailbox.content;

/**
 * An access gate; a gate may rest on a parent gate that must pass first.
 */
public abstract class ContextualAccess {

    private final ContextualAccess mParent;

    public ContextualAccess(ContextualAccess parent) {
        mParent = parent;
    }

    public abstract void checkAccess() throws AccessibilityException;

    protected void checkParentAccess() throws AccessibilityException {
        if (mParent != null) {
            mParent.checkAccess();
        }
    }
}
