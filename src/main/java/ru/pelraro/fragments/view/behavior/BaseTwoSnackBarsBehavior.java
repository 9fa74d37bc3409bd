/*
 * Coordinator behavior that makes its view depend on either kind of snack bar and hands each one
 * it sees to a shared positioner for later translation math.
 */
package ru.pelraro.fragments.view.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.fragments.view.MailSnackBarLayout;

public class BaseTwoSnackBarsBehavior<T extends View> extends CoordinatorLayout.Behavior<T> {

    protected SnackBarPositioner snackBarPositioner = new SnackBarPositioner();

    public BaseTwoSnackBarsBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, T child, View dependency) {
        // layoutDependsOn is also where the positioner learns the current snack bars; it keeps
        // only the last one of each kind reported.
        if (dependency instanceof MailSnackBarLayout) {
            snackBarPositioner.setMailSnackBar((MailSnackBarLayout) dependency);
            return true;
        }
        if (dependency instanceof Snackbar.SnackbarLayout) {
            snackBarPositioner.setSnackbarLayout((Snackbar.SnackbarLayout) dependency);
            return true;
        }
        return false;
    }
}
