package ru.pelraro.mailbox.cmd.database;

import java.io.Serializable;
import java.util.Collection;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * What advertising content is wanted: its type and location, plus what each type needs to select
 * it. A visitor turns it into a command or a filter.
 */
public abstract class AdvertisingContentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Advertising.Location mLocation;
    private final Advertising.Type mType;

    protected AdvertisingContentInfo(Advertising.Location location, Advertising.Type type) {
        mLocation = location;
        mType = type;
    }

    public Advertising.Location getLocation() {
        return mLocation;
    }

    public Advertising.Type getType() {
        return mType;
    }

    public abstract <T> T acceptVisitor(Visitor<T> visitor);

    public interface Visitor<T> {

        T visitBanners(Advertising.Location location, Collection<String> participants,
                       Collection<MailItemTransactionCategory> categories, String sender,
                       Advertising.MailListSize mailListSize);

        T visitInterstitial(Advertising.Location location);
    }
}
