package ru.pelraro.mailbox.content.header.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.mailbox.content.ContextualMailBoxFolder;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * Opens one of the read screens for the header, which it gets under "extra_mail_header_info".
 * Holds no state, so nothing is written to the parcel.
 */
abstract class ReadActivityIntentCreator implements IntentCreator {

    private static final long serialVersionUID = 2841409633287716583L;

    protected abstract Class<?> getActivityClass();

    /**
     * A draft opens in the compose screen, to be finished.
     */
    @Override
    public Intent createIntent(Context context, HeaderInfo headerInfo) {
        if (ContextualMailBoxFolder.isDraft(headerInfo.getFolderId())) {
            return new Intent(context, WriteActivity.class).putExtra("extra_new_mail_params",
                    (Parcelable) new NewMailParameters.Builder().setHeaderInfo(headerInfo).build());
        }
        Intent intent = new Intent(context, getActivityClass());
        intent.putExtra("extra_mail_header_info", (Parcelable) headerInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
