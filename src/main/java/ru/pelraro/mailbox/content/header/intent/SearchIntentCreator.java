/*
 * Builds the intent that opens a message from search results. It carries the search state, whether
 * the request came from the search screen, and the header of the message being opened. The two
 * stored settings are parcelled as a parcelable followed by one byte, and CREATOR reads them back
 * in that order.
 */
package ru.pelraro.mailbox.content.header.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.my.mail.R;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public class SearchIntentCreator implements IntentCreator {

    private static final long serialVersionUID = 5160285304459247246L;

    private final MailboxSearch mMailboxSearch;

    private final boolean mFromSearchActivity;

    public static final Parcelable.Creator<SearchIntentCreator> CREATOR = new Parcelable.Creator<SearchIntentCreator>() {
        @Override
        public SearchIntentCreator createFromParcel(final Parcel source) {
            final MailboxSearch mailboxSearch = source.readParcelable(MailboxSearch.class.getClassLoader());
            // The flag travels as a single byte. 1 reads back as true, and any other value,
            // including 0, reads back as false.
            final boolean fromSearchActivity = source.readByte() == 1;
            return new SearchIntentCreator(mailboxSearch, fromSearchActivity);
        }

        @Override
        public SearchIntentCreator[] newArray(final int size) {
            return new SearchIntentCreator[size];
        }
    };

    public SearchIntentCreator(MailboxSearch mailboxSearch, boolean fromSearchActivity) {
        mMailboxSearch = mailboxSearch;
        mFromSearchActivity = fromSearchActivity;
    }

    @Override
    public Intent createIntent(Context context, HeaderInfo headerInfo) {
        // The action string is resolved from resources on each call, so the supplied context must
        // be able to read resources.
        Intent searchIntent = new Intent(context.getString(R.string.action_read_search_message));
        // The explicit cast selects the Parcelable overload of putExtra for the search state.
        searchIntent.putExtra("extra_search", (Parcelable) mMailboxSearch);
        searchIntent.putExtra("extra_from_search_activity", mFromSearchActivity);
        // setFlags replaces any flags already present, leaving only the no-animation flag for the
        // transition.
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Unlike the two stored settings, the header comes from each call, so one creator can open
        // different messages.
        searchIntent.putExtra("extra_mail_header_info", (Parcelable) headerInfo);
        return searchIntent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mMailboxSearch, flags);
        dest.writeByte((byte)(mFromSearchActivity ? 1 : 0));
    }
}
