/*
 * Shows subscription options as rows with a title and a price. The price text is the price, a
 * slash, and the subscription period's string resource. Rows are reused through a holder stored in
 * the view's tag.
 */
package ru.pelraro.fragments.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.settings.Subscriptions;

public class SubscriptionAdapter extends BaseAdapter {

    /**
     * Starts empty so that getCount works before setSubscriptions is called.
     */
    private List<Subscriptions.Subscription> subscriptions = new ArrayList<>();

    @Override
    public Object getItem(int position) {
        return getSubscription(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSubscriptions(List<Subscriptions.Subscription> subscriptions) {
        // The given list is stored as a reference, and the list is not notified; call
        // notifyDataSetChanged afterwards.
        this.subscriptions = subscriptions;
    }

    @Override
    public int getCount() {
        return subscriptions.size();
    }

    public Subscriptions.Subscription getSubscription(int position) {
        return subscriptions.get(position);
    }

    private static class SubscriptionViewHolder {
        private TextView titleView;
        private TextView priceView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubscriptionViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_item, null);
            viewHolder = new SubscriptionViewHolder();
            // The tag is set before the fields are filled, which is safe because it holds the same
            // holder object.
            convertView.setTag(viewHolder);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
            viewHolder.priceView = (TextView) convertView.findViewById(R.id.price);
        } else {
            viewHolder = (SubscriptionViewHolder) convertView.getTag();
        }

        Subscriptions.Subscription subscription = getSubscription(position);
        viewHolder.titleView.setText(subscription.getTitle());
        String unitSuffix = parent.getContext().getString(subscription.getPeriod().getResId());
        // For example, a price of "99" and a period string of "month" show as "99/month".
        viewHolder.priceView.setText(String.format("%s/%s", subscription.getPrice(), unitSuffix));
        return convertView;
    }
}
