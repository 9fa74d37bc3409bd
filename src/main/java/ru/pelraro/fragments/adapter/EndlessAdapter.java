/*
 * Wraps another RecyclerView adapter and, while the keep-on-appending flag is set, adds one footer
 * row after the wrapped items. The footer sits at the position equal to the wrapped count and gets
 * view type 0 and id Long.MIN_VALUE, while wrapped rows have their view types shifted up by one.
 * Footer holders are not passed on to the wrapped adapter. Subclasses supply the footer view, and
 * each actual change of the flag reaches the KeepOnAppendingListener and refreshes the whole list.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.my.mail.R;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "EndlessAdapter")
public abstract class EndlessAdapter<T extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>> extends WrapperAdapter<RecyclerView.ViewHolder> {

    private static final Log LOG = Log.getLog(EndlessAdapter.class);

    private final Context context;

    /**
     * Starts true, so a new adapter shows the footer until setKeepOnAppending(false) is called;
     * the atomic compare-and-set in the setter decides whether the value really changed.
     */
    private AtomicBoolean keepOnAppending = new AtomicBoolean(true);

    @Nullable
    private KeepOnAppendingListener keepOnAppendingListener;

    private View.OnClickListener clickListener;

    public EndlessAdapter(Context context, T adapter) {
        super(adapter);
        this.context = context;
        // Mirrors the wrapped adapter's stable-id setting, since ids for wrapped rows come
        // straight from it.
        setHasStableIds(adapter.hasStableIds());
    }

    /**
     * The argument is the new flag value. compareAndSet from its opposite succeeds only when the
     * value actually flips, so repeating the same value neither calls the listener nor refreshes.
     * Example: with the flag true, setKeepOnAppending(true) does nothing, while
     * setKeepOnAppending(false) tells the listener false and hides the footer.
     */
    public void setKeepOnAppending(boolean finish) {
        LOG.d("setKeepOnAppending " + finish + " Thread " + Thread.currentThread().getName());
        final boolean newValue = finish;
        final boolean oldValue = !newValue;
        if (keepOnAppending.compareAndSet(oldValue, newValue)) {
            if (keepOnAppendingListener != null) {
                keepOnAppendingListener.onKeepOnAppendingChanged(finish);
            }
            // Each flip changes the row count by one, so the full refresh lets RecyclerView add or
            // drop the footer.
            notifyDataSetChanged();
        }
    }

    protected boolean isKeepOnAppending() {
        return keepOnAppending.get();
    }

    @Override
    public int getItemCount() {
        // Example: 20 wrapped items give 21 rows while appending, with the footer at position 20,
        // and 20 rows once appending stops.
        return super.getItemCount() + (isKeepOnAppending() ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        if (position == super.getItemCount()) {
            return Long.MIN_VALUE;
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getWrappedAdapter().getItemCount()) {
            return 0;
        } else {
            // Shifting by one keeps wrapped types apart from the footer's type 0, so a wrapped
            // type 0 becomes 1.
            return 1 + super.getItemViewType(position) + 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 means a footer only while appending is on; otherwise it goes to the base adapter.
        if (viewType == 0 && isKeepOnAppending()) {
            return new FooterViewHolder(createFooterView(parent));
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0 && isKeepOnAppending()) {
            return;
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() == 0 && isKeepOnAppending()) {
            return;
        } else {
            super.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() == 0 && isKeepOnAppending()) {
            return;
        } else {
            super.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Unlike the other callbacks, this skips any type 0 holder whether or not appending is
        // still on, so a footer recycled after appending stopped is not handed on.
        if (holder.getItemViewType() == 0) {
            return;
        } else {
            super.onViewRecycled(holder);
        }
    }

    /**
     * Create footer view.
     * It is expected to contain views with ids "R.id.center_title", "R.id.pull_to_refresh_image",
     * "R.id.repeat" and "R.id.pull_to_refresh_progress".
     *
     * @param parent view that must be parent of inflated view.
     * @return footer view.
     */
    protected abstract View createFooterView(ViewGroup parent);

    public void setKeepOnAppendingListener(KeepOnAppendingListener keepOnAppendingListener) {
        this.keepOnAppendingListener = keepOnAppendingListener;
    }

    @Nullable
    public KeepOnAppendingListener getKeepOnAppendingListener() {
        return keepOnAppendingListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public T getAdapter() {
        return (T) getWrappedAdapter();
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Holds the four footer views by the ids createFooterView must provide; findViewById returns
     * null for any id the layout lacks.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        private final View imageView;

        private final Button retryButton;

        private final View progressView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.center_title);
            imageView = itemView.findViewById(R.id.pull_to_refresh_image);
            retryButton = (Button) itemView.findViewById(R.id.repeat);
            progressView = itemView.findViewById(R.id.pull_to_refresh_progress);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public View getImageView() {
            return imageView;
        }

        public Button getRetryButton() {
            return retryButton;
        }

        public View getProgressView() {
            return progressView;
        }
    }

    public interface KeepOnAppendingListener {

        /**
         * Receives the new flag value after each actual change.
         */
        void onKeepOnAppendingChanged(boolean visible);
    }
}
