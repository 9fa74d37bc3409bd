/*
 * Builds the intent for a header picked in the common mail list, sending it to
 * ReadRegularActivity, while drafts still go to the compose screen through the base class. The
 * creator holds no state, so its parcel creator returns a new instance without reading the parcel,
 * matching the base class writing nothing.
 */
package ru.pelraro.mailbox.content.header.intent;

import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.ui.ReadRegularActivity;

/**
 * Opens a single message (or one-message thread) picked in the common mail list.
 */
public class ReadCommonMessageIntentCreator extends ReadActivityIntentCreator {

    private static final long serialVersionUID = 3915820764309211478L;

    public static final Parcelable.Creator<ReadCommonMessageIntentCreator> CREATOR = new Parcelable.Creator<ReadCommonMessageIntentCreator>() {
        @Override
        public ReadCommonMessageIntentCreator createFromParcel(final Parcel source) {
            return new ReadCommonMessageIntentCreator();
        }

        @Override
        public ReadCommonMessageIntentCreator[] newArray(final int size) {
            return new ReadCommonMessageIntentCreator[size];
        }
    };

    @Override
    protected Class<?> getActivityClass() {
        return ReadRegularActivity.class;
    }
}
