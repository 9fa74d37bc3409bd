/*
 * Builds the intent that opens a message in ReadThreadMailsActivity, where its thread's other
 * messages are shown; drafts go to compose through the base class. Stateless, so its parcel
 * creator reads nothing and returns a new instance.
 */
package ru.pelraro.mailbox.content.header.intent;

import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.ui.ReadThreadMailsActivity;

/**
 * Opens a message inside its thread, with the thread's other messages at hand.
 */
public class ReadThreadMessageIntentCreator extends ReadActivityIntentCreator {

    private static final long serialVersionUID = 8406722118130578941L;

    public static final Parcelable.Creator<ReadThreadMessageIntentCreator> CREATOR = new Parcelable.Creator<ReadThreadMessageIntentCreator>() {
        @Override
        public ReadThreadMessageIntentCreator createFromParcel(final Parcel source) {
            return new ReadThreadMessageIntentCreator();
        }

        @Override
        public ReadThreadMessageIntentCreator[] newArray(final int size) {
            return new ReadThreadMessageIntentCreator[size];
        }
    };

    @Override
    protected Class<?> getActivityClass() {
        return ReadThreadMailsActivity.class;
    }
}
