/*
 * Builds the intent for viewing a mail thread. It carries one thread representation under the key
 * thread_representation. The header passed to createIntent is not used. Only the representation
 * captured at construction goes into the intent, and it is also the sole value written to and read
 * from the parcel.
 */
package ru.pelraro.mailbox.content.header.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public class ViewThreadIntentCreator implements IntentCreator {

    private final MailThreadRepresentation mRepresentation;

    public static final Parcelable.Creator<ViewThreadIntentCreator> CREATOR = new Parcelable.Creator<ViewThreadIntentCreator>() {
        @Override
        public ViewThreadIntentCreator createFromParcel(final Parcel source) {
            // The class loader of MailThreadRepresentation is passed so the parcelled object can
            // be instantiated when read back.
            final MailThreadRepresentation threadRepresentation = source.readParcelable(MailThreadRepresentation.class.getClassLoader());
            return new ViewThreadIntentCreator(threadRepresentation);
        }

        @Override
        public ViewThreadIntentCreator[] newArray(final int size) {
            return new ViewThreadIntentCreator[size];
        }
    };

    public ViewThreadIntentCreator(MailThreadRepresentation representation) {
        mRepresentation = representation;
    }

    @Override
    public Intent createIntent(Context context, HeaderInfo headerInfo) {
        // The action name is looked up from string resources through the given context on every
        // call.
        Intent intent = new Intent(context.getString(R.string.action_view_thread));
        intent.putExtra("thread_representation", (Parcelable) mRepresentation);
        return intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mRepresentation, flags);
    }
}
