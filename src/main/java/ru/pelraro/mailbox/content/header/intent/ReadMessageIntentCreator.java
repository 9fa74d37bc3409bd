/*
 * Builds the intent that opens a message of a folder list in ReadRegularActivity, the screen
 * ReadCommonMessageIntentCreator also uses, with drafts going to compose through the base class.
 * Its parcel creator reads nothing and returns a new instance.
 */
package ru.pelraro.mailbox.content.header.intent;

import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.ui.ReadRegularActivity;

/**
 * Opens a single message of a folder list.
 */
public class ReadMessageIntentCreator extends ReadActivityIntentCreator {

    private static final long serialVersionUID = 6120493372581943016L;

    public static final Parcelable.Creator<ReadMessageIntentCreator> CREATOR = new Parcelable.Creator<ReadMessageIntentCreator>() {
        @Override
        public ReadMessageIntentCreator createFromParcel(final Parcel source) {
            return new ReadMessageIntentCreator();
        }

        @Override
        public ReadMessageIntentCreator[] newArray(final int size) {
            return new ReadMessageIntentCreator[size];
        }
    };

    @Override
    protected Class<?> getActivityClass() {
        return ReadRegularActivity.class;
    }
}
