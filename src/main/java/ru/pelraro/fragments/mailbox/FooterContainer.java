/*
 * Stacks footer views, one per enum item, in a vertical LinearLayout whose child order follows the
 * items' order in a SortedList, so list index i and child i refer to the same item. Each item
 * binds its own view through its delegate, given the index it was inserted at. The container also
 * reports a view's on-screen rectangle for AdsOverlay, clamped to the parent's height, and puts
 * the bottom padding only on its last child.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.AdsOverlay;
import ru.pelraro.utils.datastructures.SortedList;

public class FooterContainer<T extends Enum<T> & BannerBinder.DelegateProvider> implements AdsOverlay.RectListener {

    public interface FooterParent {

        boolean isActive();

    }

    @NonNull
    private final LinearLayout container;
    @NonNull
    private SortedList<T> items = new SortedList<T>();
    private int bottomPadding;
    @NonNull
    private final FooterParent listener;


    public FooterContainer(@NonNull Context context, @NonNull FooterParent listener) {
        this.container = createContainer(context);
        this.listener = listener;
    }

    private LinearLayout createContainer(Context context) {
        return (LinearLayout) LayoutInflater.from(context).inflate(R.layout.footer_container, null);
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
        relayout();
    }

    public void addItem(@NonNull View view, T item) {
        // A null view or one already inside the container is ignored. Otherwise any previous entry
        // for the item is removed first, so an item never appears twice.
        if (isNotInContainer(view)) {
            removeItem(item);
            int index = items.insert(item);
            // When the new item sorts first and others exist, the first view inside container
            // child 0, the old first child, is removed before the delegate binds.
            if (index == 0 && items.size() > 1 && ((ViewGroup) container.getChildAt(0)).getChildCount() > 0) {
                ((ViewGroup) container.getChildAt(0)).removeViewAt(0);
            }
            item.getDelegate().bind(this, view, index);
        }
    }

    public void removeItem(T item) {
        int index = items.binarySearch(item);
        // binarySearch gives a negative value for a missing item, so removing an unknown item does
        // nothing.
        if (index >= 0 && index < items.size()) {
            ((ViewGroup) container.getChildAt(index)).removeAllViews();
            container.removeViewAt(index);
            items.remove(index);
        }
    }

    public int getItemTop(T item) {
        if (!containsItem(item)) {
            return 0;
        }
        int top = 0;
        // Items are matched by identity, which is exact for enum constants. Example: children of
        // height 40 and 60 before the item give a top of 100.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return top;
            }
            // top is summed, so the value is the running offset of all children before the item.
            top += container.getChildAt(i).getHeight();
        }
        return top;
    }

    public int getItemHeight(T item) {
        if (!containsItem(item)) {
            return 0;
        }

        int height = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                height = container.getChildAt(i).getHeight();
            }
        }
        return height;
    }

    public boolean containsItem(T e) {
        return items.contains(e);
    }

    private boolean isNotInContainer(View view) {
        return view != null && !isDescendantOf(view, container);
    }

    private boolean isDescendantOf(View child, View parent) {
        if (child == parent) {
            return true;
        }
        if (parent instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) parent;
            for (int i = 0; i < vp.getChildCount(); i++) {
                if (isDescendantOf(child, vp.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private View getLastChild() {
        return container.getChildAt(container.getChildCount() - 1);
    }


    void relayout() {
        // The last child gets bottomPadding and every other child gets zero, so a child that stops
        // being last loses the extra space.
        applyBottomPadding(getLastChild());
        applyPaddings();
    }

    private void applyPaddings() {
        for (int i = 0; i < container.getChildCount() - 1; i++) {
            setBottomPaddingOf(container.getChildAt(i), 0);
        }
    }

    private void applyBottomPadding(View view) {
        setBottomPaddingOf(view, bottomPadding);
    }

    private void setBottomPaddingOf(View view, int bottomPadding) {
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPadding);
        }
    }

    public ViewGroup onRefresh() {
        return container;
    }

    public void computeBounds(@NonNull View view, @NonNull RectF bounds) {
        // Bounds are set only for a visible view inside the container, while the container is
        // attached and its parent is active. Otherwise they are cleared.
        if (isVisibleInContainer(view) && onDelete() && listener.isActive()) {
            View parent = (View) container.getParent();
            // Both edges are clamped to 0..parent height. Example: container y 500, view y 100,
            // height 80, parent 550 gives top 550 and bottom 550, a zero-height rect.
            float top = Math.max(0, Math.min(container.getY() + view.getY(), parent.getHeight()));
            float bottom = Math.max(0, Math.min(container.getY() + view.getY() + view.getHeight(), parent.getHeight()));
            bounds.set(container.getLeft(),
                    top,
                    container.getRight(),
                    bottom);
        } else {
            bounds.setEmpty();
        }
    }

    @Override
    public void onRectTouched(@NonNull View view, @NonNull RectF bounds) {
        computeBounds(view, bounds);
    }

    private boolean isVisibleInContainer(View view) {
        return view != null && isDescendantOf(view, container) && view.getVisibility() == View.VISIBLE;
    }

    private boolean onDelete() {
        // True while the container has a parent; computeBounds casts that parent to View.
        return container.getParent() != null;
    }
}
