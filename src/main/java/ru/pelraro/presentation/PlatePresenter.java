package ru.pelraro.presentation;

import ru.pelraro.mailbox.content.Permission;

/**
 * Shows the plate of the mail list and takes the user's answers to it.
 */
public interface PlatePresenter {

    /**
     * The plate came into sight.
     */
    void show();

    void onLeftAction();

    void onRightAction();

    void onSkipAction();

    /**
     * Where the plate is drawn.
     */
    interface View {
        void showPlate(PlateViewModel viewModel);

        void close();
    }

    /**
     * What the presenter asks of its host.
     */
    interface ActionListener {
        /**
         * True while the permission plate for it may be offered.
         */
        boolean isPermissionGranted(Permission permission);
    }
}
