package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

/**
 * The endless mail list: the combined adapter (mails, banners, meta threads) followed, while more
 * mails may come, by a footer that shows loading progress or, after a failed load, a retry button.
 *
 * @param <A> the adapter of the mail rows inside the combined adapter
 */
public class EndlessMailsAdapter<A extends BaseMailMessagesAdapter<?, ?>> extends EndlessAdapter<CompositeAdapter<?>> {

    @NonNull
    private final A mMailsAdapter;
    private boolean mRetryVisible;
    @Nullable
    private View mFooterView;

    public EndlessMailsAdapter(Context context, CompositeAdapter<?> wrappedAdapter, @NonNull A mailsAdapter) {
        super(context, wrappedAdapter);
        mMailsAdapter = mailsAdapter;
    }

    @Override
    public CompositeAdapter<?> getWrappedAdapter() {
        return (CompositeAdapter<?>) super.getWrappedAdapter();
    }

    @NonNull
    public A getMailsAdapter() {
        return mMailsAdapter;
    }

    /**
     * Shows the retry button instead of the progress in the footer; the choice also holds for a
     * footer created later.
     */
    public void setRetryVisible(boolean retryVisible) {
        mRetryVisible = retryVisible;
        if (mFooterView != null) {
            applyRetryVisible(mFooterView);
        }
    }

    @Override
    protected View createFooterView(ViewGroup parent) {
        View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_list_footer, parent, false);
        View retry = footer.findViewById(R.id.repeat);
        if (retry != null) {
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getClickListener() != null) {
                        getClickListener().onClick(v);
                    }
                }
            });
        }
        mFooterView = footer;
        applyRetryVisible(footer);
        return footer;
    }

    private void applyRetryVisible(View footer) {
        View retry = footer.findViewById(R.id.repeat);
        View progress = footer.findViewById(R.id.pull_to_refresh_progress);
        if (retry != null) {
            retry.setVisibility(mRetryVisible ? View.VISIBLE : View.GONE);
        }
        if (progress != null) {
            progress.setVisibility(mRetryVisible ? View.GONE : View.VISIBLE);
        }
    }
}
