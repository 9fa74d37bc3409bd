/*
 * Computes a vertical offset for a view so a regular snackbar and a custom mail snack bar stack
 * without overlapping, and moves the mail bar itself as a side effect. Both bar references are set
 * from outside and read on each computeTranslation call, and either may still be null.
 */
package ru.pelraro.fragments.view.behavior;

import android.support.design.widget.Snackbar;
import android.view.View;

import ru.pelraro.fragments.view.MailSnackBarLayout;

public class SnackBarPositioner {

    private Snackbar.SnackbarLayout snackbarLayout;
    private MailSnackBarLayout mailSnackBar;

    public void setMailSnackBar(MailSnackBarLayout mailSnackBar) {
        this.mailSnackBar = mailSnackBar;
    }

    public void setSnackbarLayout(Snackbar.SnackbarLayout snackbarLayout) {
        this.snackbarLayout = snackbarLayout;
    }

    public float computeTranslation(View child) {
        float translationY;
        // Gives the negative height when the view is at rest: height 48 and translationY 0 give
        // -48, while a view slid down by 48 gives 0.
        translationY = Math.min(0, child.getTranslationY() - child.getHeight());

        boolean isSnackbar = child instanceof Snackbar.SnackbarLayout;
        if (isSnackbar && isMailSnackBarAttached()) {
            if (child.getParent() == null) {
                mailSnackBar.setTranslationY(0);
                return -mailSnackBar.getHeight();
            } else {
                // A fully shown 48-pixel snackbar pushes the mail bar down by 48; with a mail
                // height of 56 its bound 48 - 56 = -8 loses to -48 in the min.
                mailSnackBar.setTranslationY(-translationY);
                translationY = Math.min(translationY, mailSnackBar.getTranslationY() - mailSnackBar.getHeight());
            }

        } else if (!isSnackbarAttached() && child.getParent() == null) {
            // A detached view with no attached snackbar needs no lift.
            translationY = 0;
        }
        if (isSnackbarAttached() && mailSnackBar != null) {
            if (snackbarLayout.getHeight() == mailSnackBar.getHeight() ||
                    Math.abs(translationY) < snackbarLayout.getHeight()) {
                translationY = -snackbarLayout.getHeight();
            }

        }
        if (isSnackbar && mailSnackBar != null) {
            // move the mail snack bar out of sight while the snackbar is fully shown
            if (Math.abs(translationY) == child.getHeight()
                    || (child.getTranslationY() == 0 && child.getParent() != null)) {
                mailSnackBar.setTranslationY(mailSnackBar.getHeight());
            }
        }
        return translationY;
    }

    private boolean isMailSnackBarAttached() {
        return mailSnackBar != null && mailSnackBar.getParent() != null;
    }

    private boolean isSnackbarAttached() {
        return snackbarLayout != null && snackbarLayout.getParent() != null;
    }
}
