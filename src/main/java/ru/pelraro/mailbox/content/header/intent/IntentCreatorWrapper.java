/*
 * Binds a fixed HeaderInfo to another IntentCreator, so intents built through it always carry the
 * bound header. The pair survives parcelling: writeToParcel writes the wrapped creator and then
 * the header, and CREATOR reads them back in the same order.
 */
package ru.pelraro.mailbox.content.header.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.mailbox.content.header.HeaderInfo;

public class IntentCreatorWrapper implements IntentCreator {

    private static final long serialVersionUID = -7453037790559566593L;

    private final IntentCreator mWrappedIntentCreator;

    private final HeaderInfo mHeaderInfo;

    public static final Parcelable.Creator<IntentCreatorWrapper> CREATOR = new Parcelable.Creator<IntentCreatorWrapper>() {
        @Override
        public IntentCreatorWrapper createFromParcel(final Parcel source) {
            // Reads must follow the order of writeToParcel, creator first and header second. If
            // either side is reordered, each value lands in the wrong field.
            final IntentCreator intentCreator = source.readParcelable(IntentCreator.class.getClassLoader());
            final HeaderInfo headerInfo = source.readParcelable(HeaderInfo.class.getClassLoader());
            return new IntentCreatorWrapper(intentCreator, headerInfo);
        }

        @Override
        public IntentCreatorWrapper[] newArray(final int size) {
            return new IntentCreatorWrapper[size];
        }
    };

    public IntentCreatorWrapper(final IntentCreator intentCreator, final HeaderInfo headerInfo) {
        mWrappedIntentCreator = intentCreator;
        mHeaderInfo = headerInfo;
    }

    @Override
    public Intent createIntent(Context context, HeaderInfo headerInfo) {
        // The headerInfo argument is ignored. The header captured at construction is always the
        // one forwarded to the wrapped creator.
        return mWrappedIntentCreator.createIntent(context, mHeaderInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mWrappedIntentCreator, flags);
        dest.writeParcelable(mHeaderInfo, flags);
    }
}
