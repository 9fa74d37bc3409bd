/*
 * Lists reply strings in a RecyclerView, one TextView row each. One shared click listener serves
 * every row. It reads the row position that binding stored in the view's tag and passes that reply
 * string to the ReplyClickListener.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

public class SmartReplyAdapter extends RecyclerView.Adapter {

    private final List<String> replies;
    /**
     * A single listener instance serves all rows; the row is told apart only by the tag set in
     * bindReplyHolder.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the boxed position from binding; it indexes the same replies list
            // reference given to the constructor.
            int position = (int) v.getTag();
            replyListener.onReplySelected(replies.get(position));
        }
    };
    private final ReplyClickListener replyListener;

    public SmartReplyAdapter(List<String> replies, ReplyClickListener replyListener){
        this.replies = replies;
        this.replyListener = replyListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createReplyHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindReplyHolder((ReplyViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    public ReplyViewHolder createReplyHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false applies the parent's layout params without attaching
        // the view.
        View replyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.smart_reply_item, parent, false);
        return new ReplyViewHolder(replyView);
    }

    public void bindReplyHolder(ReplyViewHolder holder, int position) {
        holder.replyText.setText(replies.get(position));
        // The tag is set on every bind, because a recycled holder may move to another position.
        holder.replyText.setTag(position);
        holder.replyText.setOnClickListener(clickListener);
    }

    public interface ReplyClickListener {
        void onReplySelected(String reply);
    }

    public static class ReplyViewHolder extends RecyclerView.ViewHolder {
        public final TextView replyText;

        public ReplyViewHolder(View itemView) {
            super(itemView);
            this.replyText = (TextView) itemView.findViewById(R.id.smart_reply_text);
        }
    }
}
