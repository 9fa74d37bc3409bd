package ru.pelraro.fragments.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the card carousels: keeps the cards and hands a tapped card, with its view, to the
 * click listener.
 */
public abstract class BaseCardsAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<Object> mCards = new ArrayList<>();
    @Nullable
    private ViewBinder mClickListener;

    public BaseCardsAdapter() {
        // Subclasses take the ids from the cards.
        setHasStableIds(true);
    }

    public void setCards(List<?> cards) {
        mCards.clear();
        mCards.addAll(cards);
        notifyDataSetChanged();
    }

    public void setClickListener(@Nullable ViewBinder<?> clickListener) {
        mClickListener = clickListener;
    }

    public Object getItem(int position) {
        return mCards.get(position);
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        bindCardViewHolder(holder, position);
    }

    /**
     * Makes the card view report taps; subclasses add the card's content after this.
     */
    protected void bindCardViewHolder(final VH holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onClick(View v) {
                int current = holder.getAdapterPosition();
                if (mClickListener != null && current != RecyclerView.NO_POSITION) {
                    mClickListener.bind(getItem(current), v);
                }
            }
        });
    }
}
