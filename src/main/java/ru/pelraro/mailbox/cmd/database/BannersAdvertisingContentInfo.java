/*
 * Builds the request for the banners of one location through chained calls that each return this,
 * then hands its parts to a visitor's visitBanners. Lists are copied into ArrayLists, so later
 * changes to the caller's array or collection do not reach the request. Passing null resets a part
 * to unset.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * Asks for the banners of one location. Unset parts (null) select nothing by them.
 */
public class BannersAdvertisingContentInfo extends AdvertisingContentInfo {

    private static final long serialVersionUID = 1L;

    public enum ScreenOrientation {
        PORTRAIT,
        LANDSCAPE
    }

    private ArrayList<String> mParticipants;
    private ArrayList<MailItemTransactionCategory> mCategories;
    private String mSender;
    private Advertising.MailListSize mMailListSize;

    public BannersAdvertisingContentInfo(Advertising.Location location) {
        super(location, Advertising.Type.BANNERS);
    }

    public BannersAdvertisingContentInfo withParticipants(String... participants) {
        // A null array, as in withParticipants((String[]) null), leaves the participants unset;
        // calling with no arguments gives an empty list.
        mParticipants = participants == null ? null : new ArrayList<>(Arrays.asList(participants));
        return this;
    }

    public BannersAdvertisingContentInfo withCategories(Collection<MailItemTransactionCategory> categories) {
        mCategories = categories == null ? null : new ArrayList<>(categories);
        return this;
    }

    public BannersAdvertisingContentInfo withSender(String sender) {
        mSender = sender;
        return this;
    }

    /**
     * The list size is kept for the portrait orientation: in landscape width and height swap.
     */
    public BannersAdvertisingContentInfo withMailListSize(int width, int height, ScreenOrientation orientation) {
        // Example: 1920 by 1080 in landscape is passed on as (1080, 1920). In portrait, or with a
        // null orientation, the values keep their given order.
        mMailListSize = orientation == ScreenOrientation.LANDSCAPE
                ? new Advertising.MailListSize(height, width)
                : new Advertising.MailListSize(width, height);
        return this;
    }

    @Override
    public <T> T acceptVisitor(Visitor<T> visitor) {
        return visitor.visitBanners(getLocation(), mParticipants, mCategories, mSender, mMailListSize);
    }
}
