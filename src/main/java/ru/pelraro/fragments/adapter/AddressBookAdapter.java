/*
 * Shows a contacts list that may be preceded by one plate row asking for the contacts permission,
 * and supplies the sticky-header letters for the rows. Whether the plate shows is decided once in
 * the constructor, and afterwards it can only be turned off, by onContactsPermissionGranted. Every
 * position past the plate is shifted by getPlateCount before it reaches the ContactsAdapter, which
 * holds the contacts and creates and binds their rows. StickyHeaderDecoration calls getHeaderId to
 * group rows and createHeaderDrawable to draw each group's letter.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.mail.R;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.mailbox.StickyHeaderDecoration;
import ru.pelraro.fragments.mailbox.newmail.FromEmailsListener;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * The address book list: while the contacts permission is missing (and the plate may still be
 * shown), a plate asking for it comes first; then the contacts, grouped under sticky headers by the
 * first letter of their names.
 */
public class AddressBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyHeaderDecoration.StickyHeaderAdapter {

    private static final int TYPE_PERMISSION_PLATE = 1;
    private static final int TYPE_CONTACT = 2;
    /**
     * Header id for the plate and for rows without a name; a letter id is a char value, never
     * negative, so -1 never matches one.
     */
    private static final int NO_HEADER = -1;

    private final Activity mActivity;
    private final ContactsAdapter mContactsAdapter;
    private final FromEmailsListener mPermissionListener;
    private final ShowCounter mShowCounter;
    /**
     * After construction it only ever goes from true to false.
     */
    private boolean mPermissionPlateShown;

    public AddressBookAdapter(Activity activity, ContactsAdapter contactsAdapter, FromEmailsListener permissionListener,
                              ShowCounter showCounter) {
        mActivity = activity;
        mContactsAdapter = contactsAdapter;
        mPermissionListener = permissionListener;
        mShowCounter = showCounter;
        // The plate shows only while READ_CONTACTS still has to be asked for and the show counter
        // allows another show.
        mPermissionPlateShown = Permission.READ_CONTACTS.shouldBeRequested(activity) && showCounter.isEligible();
    }

    public void setContacts(@NonNull List<Contact> contacts) {
        mContactsAdapter.setContacts(contacts);
        // The whole list is refreshed, since every contact position and header may change.
        notifyDataSetChanged();
    }

    public void onContactsPermissionGranted() {
        // The check avoids a needless full refresh when the plate is already hidden.
        if (mPermissionPlateShown) {
            mPermissionPlateShown = false;
            notifyDataSetChanged();
        }
    }

    public boolean isPermissionPlateShown() {
        return mPermissionPlateShown;
    }

    private int getPlateCount() {
        return mPermissionPlateShown ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // Example: with the plate shown and 3 contacts there are 4 rows; without the plate, 3.
        return getPlateCount() + mContactsAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the plate, and only while it is shown.
        return position < getPlateCount() ? TYPE_PERMISSION_PLATE : TYPE_CONTACT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_PERMISSION_PLATE) {
            return new PlateHolder(createPlateView(parent));
        }
        // Contact rows are created by the ContactsAdapter.
        return mContactsAdapter.onCreateViewHolder(parent, viewType);
    }

    private View createPlateView(ViewGroup parent) {
        LinearLayout plate = new LinearLayout(parent.getContext());
        plate.setOrientation(LinearLayout.VERTICAL);
        plate.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The side margins of the contact rows (simple_list_item_2).
        TypedArray margins = parent.getContext().obtainStyledAttributes(
                new int[]{android.R.attr.listPreferredItemPaddingStart, android.R.attr.listPreferredItemPaddingEnd});
        // Theme values that are missing fall back to 0 padding.
        plate.setPaddingRelative(margins.getDimensionPixelSize(0, 0), 0, margins.getDimensionPixelSize(1, 0), 0);
        // A TypedArray has to be recycled once read.
        margins.recycle();
        TextView description = new TextView(parent.getContext());
        description.setText(R.string.permission_contacts_description);
        Button allow = new Button(parent.getContext());
        allow.setText(R.string.permission_show_contacts);
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plate stays until the result comes back through onContactsPermissionGranted.
                mPermissionListener.requestPermission(Permission.READ_CONTACTS);
            }
        });
        plate.addView(description);
        plate.addView(allow);
        return plate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PlateHolder) {
            // A plate counts as shown once per bind of its row.
            mShowCounter.recordShow();
            return;
        }
        // Example: with the plate shown, row 2 binds contact 1 of the ContactsAdapter.
        mContactsAdapter.onBindViewHolder((ContactsAdapter.ContactHolder) holder, position - getPlateCount());
    }

    /**
     * The first letter of the contact's name without its accent, upper-cased (É and E alike, as the
     * name order has them); rows with the same letter share a header.
     */
    @Override
    public int getHeaderId(int position) {
        // The plate and positions past the end get no header.
        if (position < getPlateCount() || position >= getItemCount()) {
            return NO_HEADER;
        }
        String name = ContactsAdapter.getShownName(mContactsAdapter.getItem(position - getPlateCount()));
        if (name == null || name.isEmpty()) {
            return NO_HEADER;
        }
        // Example: for a name starting with a precomposed "é", NFD splits that char into "e" plus
        // a combining accent, upper-casing gives "E", and charAt(0) keeps 'E' (69), the same id as
        // a name starting with "E". Only the first UTF-16 char of the name is looked at.
        return Normalizer.normalize(name.substring(0, 1), Normalizer.Form.NFD).toUpperCase(Locale.getDefault()).charAt(0);
    }

    @Override
    public Drawable createHeaderDrawable(int position) {
        int headerId = getHeaderId(position);
        // The header id is turned back into its char; a row without a header gets an empty letter.
        Drawable letter = new LetterDrawable(headerId == NO_HEADER ? "" : String.valueOf((char) headerId),
                mActivity.getResources().getDisplayMetrics().scaledDensity);
        // StickyHeaderDecoration places the drawable by its bounds: it ends at the row's end and
        // rises from the header's bottom edge, a square cell as tall as the header.
        letter.setBounds(0, -letter.getIntrinsicHeight(), letter.getIntrinsicHeight(), 0);
        // With a scaledDensity of 2 the text size is 32 px and the intrinsic height 64, so the
        // bounds just set are (0, -64, 64, 0).
        return letter;
    }

    @Override
    public Drawable getDividerDrawable() {
        // A new drawable is loaded on each call.
        return ContextCompat.getDrawable(mActivity, R.drawable.contacts_permission_horizontal_divider);
    }

    @Override
    public int getStickyOffset() {
        // Headers stick at the very top, with no offset.
        return 0;
    }

    /**
     * Holds nothing: the plate view wires its own button when created.
     */
    private static class PlateHolder extends RecyclerView.ViewHolder {
        PlateHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A header: the group letter drawn at the start of its bounds.
     */
    private static class LetterDrawable extends Drawable {

        private final String mLetter;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect mTextBounds = new Rect();

        /**
         * Text is 16 scaled pixels and bold; its bounds are measured once here, for drawing and
         * for the intrinsic width.
         */
        LetterDrawable(String letter, float scaledDensity) {
            mLetter = letter;
            mPaint.setTextSize(16 * scaledDensity);
            mPaint.setFakeBoldText(true);
            mPaint.getTextBounds(mLetter, 0, mLetter.length(), mTextBounds);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // Text bounds are measured from the baseline, so subtracting their center from the
            // bounds' center centers the glyph vertically.
            float y = bounds.exactCenterY() - mTextBounds.exactCenterY();
            // The letter starts at the left edge of the bounds.
            canvas.drawText(mLetter, bounds.left, y, mPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return mTextBounds.width();
        }

        @Override
        public int getIntrinsicHeight() {
            // Twice the text size, leaving room around the letter; createHeaderDrawable also uses
            // it as the width of the square cell.
            return Math.round(mPaint.getTextSize() * 2);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Antialiased text leaves the rest of the bounds transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
