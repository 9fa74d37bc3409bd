package ru.pelraro.ui;

import android.view.View;

import ru.pelraro.mailbox.content.SnackbarUpdater;

/**
 * A screen that shows snackbars over the content it has on screen.
 */
public interface SnackbarHost {

    SnackbarUpdater getSnackbarUpdater();

    /**
     * The view the user is working with now (list or mail); null when there is none yet.
     */
    View getActiveContentView();
}
