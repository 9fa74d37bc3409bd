package ru.pelraro.ctrl.dialogs;

/**
 * Base of the list dialogs (folder lists): an access dialog whose events can read the data
 * manager and deliver a result to the target.
 */
public abstract class BaseListDialog extends AbstractAccessDialogFragment {
}
