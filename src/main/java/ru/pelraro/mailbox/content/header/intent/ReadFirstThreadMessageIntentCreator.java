/*
 * Builds the intent that opens a one-message thread in ReadThreadFirstMailActivity; drafts still
 * go to the compose screen through the base class. Being stateless, it is restored from a parcel
 * as a fresh instance with nothing read, which matches the empty writeToParcel it inherits.
 */
package ru.pelraro.mailbox.content.header.intent;

import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.ui.ReadThreadFirstMailActivity;

/**
 * Opens a one-message thread on its first (only) message.
 */
public class ReadFirstThreadMessageIntentCreator extends ReadActivityIntentCreator {

    private static final long serialVersionUID = -2057163393841240923L;

    public static final Parcelable.Creator<ReadFirstThreadMessageIntentCreator> CREATOR = new Parcelable.Creator<ReadFirstThreadMessageIntentCreator>() {
        @Override
        public ReadFirstThreadMessageIntentCreator createFromParcel(final Parcel source) {
            return new ReadFirstThreadMessageIntentCreator();
        }

        @Override
        public ReadFirstThreadMessageIntentCreator[] newArray(final int size) {
            return new ReadFirstThreadMessageIntentCreator[size];
        }
    };

    @Override
    protected Class<?> getActivityClass() {
        return ReadThreadFirstMailActivity.class;
    }
}
