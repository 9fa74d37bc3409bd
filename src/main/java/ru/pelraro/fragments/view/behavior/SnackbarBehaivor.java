/*
 * Lifts a view above a mass-operations toolbar in a CoordinatorLayout as the toolbar moves,
 * leaving a gap set by a dimension resource.
 */
package ru.pelraro.fragments.view.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.ui.MassOperationsToolBar;

public class SnackbarBehaivor extends CoordinatorLayout.Behavior {

    private final int toolBarOffset;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The child must be a ViewGroup, or the cast throws ClassCastException.
        return dependsOnToolBar(parent, (ViewGroup) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateTranslation(parent, (ViewGroup) child, dependency);
    }

    public SnackbarBehaivor(Context context) {
        toolBarOffset = context
                .getResources()
                .getDimensionPixelOffset(R.dimen.massive_toolbar_shadow_length);
    }

    public boolean dependsOnToolBar(CoordinatorLayout parent, ViewGroup child, View dependency) {
        // The base Behavior returns false, so only toolbar dependencies count.
        return super.layoutDependsOn(parent, child, dependency) || dependency instanceof MassOperationsToolBar;
    }

    public boolean updateTranslation(CoordinatorLayout parent, ViewGroup child, View dependency) {
        if(dependency instanceof MassOperationsToolBar) {
            float translationY;
            if (dependency.getHeight() - child.getHeight() > 0) {
                // With toolbar height 56, child height 48, offset 4 and the toolbar at 0, this
                // gives -52; once the toolbar slides down by 100 the result clamps to 0.
                translationY = Math.min(0f, dependency.getTranslationY() - child.getHeight() - toolBarOffset);
            } else {
                float margin = child.getHeight() - dependency.getHeight();
                // Adding the margin cancels the child height, so the result is the toolbar
                // translation minus the toolbar height plus the offset.
                translationY = Math.min(0f, dependency.getTranslationY() - child.getHeight() + margin + toolBarOffset);
            }
            child.setTranslationY(translationY);
        }
        return true;
    }
}
