/*
 * Shows each ad card of a carousel as a row holding one image. Glide loads that image from the URL
 * that the shared AdsCardImageSize picks out of the card's images. Items come from
 * BaseCardsAdapter's getItem and are cast to AdsCard, so the item list must hold only AdsCard
 * objects. The card ids also serve as the item ids.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.my.mail.R;

import ru.pelraro.mailbox.content.AdsCard;
import ru.pelraro.mailbox.content.AdsCardImageSize;

public class AdsCardCarouselAdapter extends BaseCardsAdapter<AdsCardCarouselAdapter.CardViewHolder> {

    /**
     * One size shared by every holder this adapter creates; each holder receives it at creation.
     */
    private final AdsCardImageSize imageSize;

    public AdsCardCarouselAdapter(AdsCardImageSize imageSize) {
        this.imageSize = imageSize;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View container = LayoutInflater.from(parent.getContext()).inflate(R.layout.rb_carousel_card_item, parent, false);
        return new CardViewHolder(container, imageSize);
    }

    @Override
    public long getItemId(int position) {
        return ((AdsCard) getItem(position)).getId();
    }

    @Override
    protected void bindCardViewHolder(CardViewHolder holder, int position) {
        // The base class binding runs before the image load starts.
        super.bindCardViewHolder(holder, position);
        holder.bindCard((AdsCard) getItem(position));
    }

    /**
     * Keeps the card image view, looked up once per inflated row, and the size used to choose the
     * image URL.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {

        final ImageView cardImage;
        final AdsCardImageSize imageSize;

        CardViewHolder(View itemView, AdsCardImageSize size) {
            super(itemView);
            this.cardImage = (ImageView) itemView.findViewById(R.id.card_image);
            this.imageSize = size;
        }

        void bindCard(final AdsCard card) {
            // Loading into the same ImageView on a recycled row replaces that view's earlier Glide
            // request.
            Glide.with(itemView.getContext())
                    .load(imageSize.getImageUrl(card.getCardImages()))
                    .into(cardImage);
        }
    }

}
