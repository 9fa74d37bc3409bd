package ru.pelraro.fragments.view.quickactions;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the buttons a {@link QuickActionView} reveals when its row is swiped aside.
 */
public interface QuickActionsProvider {

    int getCount();

    /**
     * @return the button at the position, already wired to run its action.
     */
    View createView(ViewGroup parent, int position);
}
