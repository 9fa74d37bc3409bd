package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the list adapters whose rows swipe aside to reveal quick actions. Every row is wrapped
 * in a {@link QuickActionView}; at most one row of the adapter is open at a time, and the open row
 * is remembered by its item key so it stays open when rebound.
 */
public abstract class QuickActionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;

    @Nullable
    private QuickActionListener<QuickActionItem> mQuickActionListener;

    @Nullable
    private Object mOpenedKey;

    @Nullable
    private QuickActionView mOpenedView;

    public QuickActionsAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The row's own view, shown above its actions.
     */
    public abstract View createItemView(ViewGroup parent, int viewType);

    /**
     * The holder of a row; its item view is the wrapping {@link QuickActionView}.
     */
    public abstract RecyclerView.ViewHolder createQuickActionViewHolder(QuickActionView view, int viewType);

    /**
     * The actions of the item at the position: those of {@link #createQuickActions}, or none, so
     * the row does not swipe.
     */
    public QuickActionsProvider getQuickActionsProvider(int position, Options options) {
        QuickActionView actionsView = createQuickActions(position, options.getListener());
        if (actionsView != null) {
            return actionsView.getActionsProvider();
        }
        return new ItemActions(Collections.<Action>emptyList(), options.getListener());
    }

    /**
     * A view holding the actions of the item at the position (an {@link ActionsView}); null by
     * default.
     */
    @Nullable
    public QuickActionView createQuickActions(int position, Listener listener) {
        return null;
    }

    /**
     * What identifies the item across data changes, so an open row is found again.
     */
    public Object getItemKey(int position) {
        return getItemId(position);
    }

    public void setQuickActionListener(@Nullable QuickActionListener<QuickActionItem> listener) {
        mQuickActionListener = listener;
    }

    /**
     * Closes the open row, if any; called when a row of another adapter of the same list opens.
     */
    public void refreshQuickActions() {
        QuickActionView openedView = mOpenedView;
        mOpenedKey = null;
        mOpenedView = null;
        if (openedView != null) {
            openedView.close(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        QuickActionView view = new QuickActionView(parent.getContext());
        view.setContentView(createItemView(parent, viewType));
        return createQuickActionViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof QuickActionItem) || !(holder.itemView instanceof QuickActionView)) {
            return;
        }
        QuickActionItem item = (QuickActionItem) holder;
        final QuickActionView view = (QuickActionView) holder.itemView;
        view.setOnStateChangeListener(null);
        view.setActionsAdapter(getQuickActionsProvider(position, new Options(new Listener() {
            @Override
            public void onActionClicked(Action action) {
                view.close(true);
            }
        })));
        Object key = getItemKey(position);
        if (key != null && key.equals(mOpenedKey) && view.hasActions()) {
            view.open(false);
            mOpenedView = view;
        }
        view.setOnStateChangeListener(new StateListener(item, key));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder.itemView instanceof QuickActionView) {
            QuickActionView view = (QuickActionView) holder.itemView;
            // Closed silently: the key stays, so the row opens again when its item comes back.
            view.setOnStateChangeListener(null);
            view.close(false);
            if (mOpenedView == view) {
                mOpenedView = null;
            }
        }
    }

    private class StateListener implements QuickActionView.OnStateChangeListener {
        private final QuickActionItem mItem;
        @Nullable
        private final Object mKey;

        StateListener(QuickActionItem item, @Nullable Object key) {
            mItem = item;
            mKey = key;
        }

        @Override
        public void onQuickActionsShown(QuickActionView view) {
            QuickActionView previous = mOpenedView;
            mOpenedView = view;
            mOpenedKey = mKey;
            if (previous != null && previous != view) {
                previous.close(true);
            }
            mItem.onSwiped();
            if (mQuickActionListener != null) {
                mQuickActionListener.onQuickActionChanged(true, mItem);
            }
        }

        @Override
        public void onQuickActionsHidden(QuickActionView view) {
            if (mOpenedView == view) {
                mOpenedView = null;
                mOpenedKey = null;
            }
            if (mQuickActionListener != null) {
                mQuickActionListener.onQuickActionChanged(false, mItem);
            }
        }
    }

    /**
     * A row view that reveals the given actions; made for this adapter's context.
     */
    public class ActionsView extends QuickActionView {

        public ActionsView(List<Action> actions, Listener listener) {
            super(QuickActionsAdapter.this.getContext());
            setActionsAdapter(new ItemActions(actions, listener));
        }
    }

    /**
     * Holder of a row with quick actions.
     */
    public static class QuickActionItem extends RecyclerView.ViewHolder {

        public QuickActionItem(ViewGroup parent) {
            super(parent);
        }

        public Context getContext() {
            return itemView.getContext();
        }

        /**
         * Called when the user has swiped the row open.
         */
        public void onSwiped() {
        }
    }

    /**
     * Told when a row of the adapter opens or closes its actions.
     */
    public interface QuickActionListener<T extends QuickActionItem> {
        void onQuickActionChanged(boolean isActive, T actionItem);
    }

    /**
     * Told when one of the buttons of a row is tapped, after the action itself ran.
     */
    public interface Listener {
        void onActionClicked(Action action);
    }

    /**
     * What the adapter hands to {@link #getQuickActionsProvider}: the listener the buttons of the
     * row report to.
     */
    public static class Options {
        private final Listener mListener;

        public Options(Listener listener) {
            mListener = listener;
        }

        public Listener getListener() {
            return mListener;
        }
    }

    /**
     * One button: its icon and what it does.
     */
    public static class Action {
        @DrawableRes
        private final int mIcon;
        private final View.OnClickListener mListener;

        public Action(@DrawableRes int icon, View.OnClickListener listener) {
            mIcon = icon;
            mListener = listener;
        }

        @DrawableRes
        public int getIcon() {
            return mIcon;
        }

        public View.OnClickListener getListener() {
            return mListener;
        }
    }

    /**
     * Square icon buttons in the given order.
     */
    public static class ItemActions implements QuickActionsProvider {

        private static final int BUTTON_WIDTH_DP = 72;

        private final List<Action> mActions;
        private final Listener mActionListener;

        public ItemActions(List<Action> actions, Listener actionListener) {
            mActions = new ArrayList<>(actions);
            mActionListener = actionListener;
        }

        @Override
        public int getCount() {
            return mActions.size();
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            final Action action = mActions.get(position);
            ImageView button = new ImageView(parent.getContext());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_WIDTH_DP,
                    parent.getResources().getDisplayMetrics());
            button.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setImageResource(action.getIcon());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (action.getListener() != null) {
                        action.getListener().onClick(v);
                    }
                    mActionListener.onActionClicked(action);
                }
            });
            return button;
        }
    }
}
