package ru.pelraro.presentation;

/**
 * Confirms an edit operation and offers to delete, with it, all mail of the senders of the edited
 * messages.
 */
public interface OperationConfirmPresenter {

    /**
     * Loads the senders of the edited messages and the number of their messages.
     */
    void start();

    /**
     * Runs the operation; with deleteAll the mail of its senders is removed after it.
     */
    void onConfirm(boolean deleteAll);

    void onCancel();

    interface ConfirmView {

        void showSpamWarning(String[] addresses);

        void showCounts(int sendersCount, int messagesCount);

        /**
         * Closes the dialog without a result.
         */
        void isCancelAfterConfigChange();

        /**
         * Closes the dialog with the operation done.
         */
        void isOnlyAttachedAndSaved();

        void onOperationFailed();

        /**
         * Nothing more to load.
         */
        void onOperationDone();
    }
}
