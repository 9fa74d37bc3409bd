package ru.pelraro.mailbox.content.header.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.mailbox.content.ContextualMailBoxFolder;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.ReadRegularActivity;
import ru.pelraro.ui.writemail.WriteActivity;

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

    /**
     * A draft opens in the compose screen, to be finished.
     */
    @Override
    public Intent createIntent(Context context, HeaderInfo headerInfo) {
        if (ContextualMailBoxFolder.isDraft(headerInfo.getFolderId())) {
            return new Intent(context, WriteActivity.class).putExtra("extra_new_mail_params",
                    (Parcelable) new NewMailParameters.Builder().setHeaderInfo(headerInfo).build());
        }
        return super.createIntent(context, headerInfo);
    }

    @Override
    protected Class<?> getActivityClass() {
        return ReadRegularActivity.class;
    }
}
