/*
 * Keeps two things in step by index: mItems, and the bubble children of mLetterView, with the
 * input always the last child. Every way of ending an address goes through commitInput into
 * addItem, which appends to both and calls notifyItemsChanged. Removal happens in the Delete key
 * listener, where both sides are removed at the same index, and in clearRecipients. hasErrors and
 * getEmails read the committed items and also the text still in the input.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.view.letterview.EditableLetterView;

/**
 * Address field: the addresses as bubbles, an input with contact suggestions, and an address book
 * button (R.id.users_icon). A comma, semicolon or space after an address, Enter, the keyboard's action
 * or a picked suggestion turns the typed text into a bubble. A tap selects a bubble; Delete in the
 * empty input selects the last one, or takes the selected one out.
 */
public class CompoundLetterView extends LinearLayout {

    /**
     * Told when the address book button is tapped.
     */
    public interface CompoundLetterViewAddListener {
        void onAddClicked();
    }

    private final EditableLetterView mLetterView;
    private final AutoCompleteTextView mInput;
    private final Button mAddButton;
    /**
     * Item i is shown by child i of mLetterView. The Delete key loop and the bubble click loop
     * index children by mItems' positions, so this list and the children must never drift apart.
     */
    private final List<EmailChipItem> mItems = new ArrayList<>();

    private CompoundLetterViewAddListener mAddListener;
    private EditableLetterView.EditableLetterViewListener mItemsListener;
    private EditableLetterView.EditableLetterViewChangeListener mChangeListener;
    private FromEmailsListener mFromEmailsListener;

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            int last = text.length() - 1;
            if (last > 0 && isSeparator(text.charAt(last))) {
                commitInput();
            }
            // Runs after every edit except the clearing inside commitInput, because commitInput
            // detaches this watcher while it clears.
            if (mChangeListener != null) {
                mChangeListener.onChanged();
            }
        }
    };

    public CompoundLetterView(Context context) {
        this(context, null);
    }

    public CompoundLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mLetterView = new EditableLetterView(context);
        mInput = new AutoCompleteTextView(context);
        // Suggestions appear from the first typed character.
        mInput.setThreshold(1);
        // Wide enough to tap and type into after the bubbles.
        mInput.setMinEms(6);
        mInput.addTextChangedListener(mTextWatcher);
        // One line: Enter, or the keyboard's action after an address, ends the address as a comma does;
        // the keyboard's action on an empty input does what it names.
        mInput.setSingleLine();
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Read before commitInput runs, because commitInput empties the input.
                boolean typed = getInputText().trim().length() > 0;
                commitInput();
                // An action on an empty input returns false, so the keyboard's own action runs. A
                // key event such as Enter is always consumed.
                return typed || event != null;
            }
        });
        mInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // AutoCompleteTextView puts the picked suggestion's text into the input before
                // calling this listener, so the commit takes the chosen address.
                commitInput();
            }
        });
        mInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    requestContactsPermission();
                } else {
                    // Leaving the field turns any typed text into a bubble.
                    commitInput();
                }
            }
        });
        mInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only a Delete press on an empty input with at least one bubble is handled here;
                // every other key goes to normal editing.
                if (keyCode != KeyEvent.KEYCODE_DEL || event.getAction() != KeyEvent.ACTION_DOWN
                        || getInputText().length() > 0 || mItems.isEmpty()) {
                    return false;
                }
                // With bubbles A and B, the first Delete finds nothing selected and selects B. The
                // second Delete finds B selected and removes it from mItems and from the view at
                // the same index.
                for (int i = 0; i < mItems.size(); i++) {
                    if (mLetterView.getChildAt(i).isSelected()) {
                        mItems.remove(i);
                        mLetterView.removeViewAt(i);
                        mInput.setError(null);
                        notifyItemsChanged();
                        return true;
                    }
                }
                // With nothing selected, mItems.size() - 1 is the last bubble's child index,
                // because the input sits after it.
                mLetterView.getChildAt(mItems.size() - 1).setSelected(true);
                return true;
            }
        });
        // The input is added first, so addItem can insert each bubble at the input's index and
        // keep the input last.
        mLetterView.addView(mInput, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 gives the address area all the width the address book button
        // leaves.
        addView(mLetterView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mAddButton = new Button(context);
        mAddButton.setId(R.id.users_icon);
        mAddButton.setText(R.string.contacts);
        mAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAddListener != null) {
                    mAddListener.onAddClicked();
                }
            }
        });
        addView(mAddButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static boolean isSeparator(char c) {
        return c == ',' || c == ';' || c == ' ';
    }

    /**
     * Turns the typed text, without its separators, into a bubble.
     */
    private void commitInput() {
        String text = getInputText().replaceAll("[,; ]+$", "").trim();
        if (!TextUtils.isEmpty(text)) {
            // The watcher is detached while clearing, so clearing neither re-enters commitInput
            // nor calls the change listener.
            mInput.removeTextChangedListener(mTextWatcher);
            mInput.setText("");
            mInput.addTextChangedListener(mTextWatcher);
            addItem(new EmailChipItem(text));
        }
    }

    private void requestContactsPermission() {
        if (mFromEmailsListener != null && !Permission.READ_CONTACTS.isGranted(getContext())) {
            mFromEmailsListener.requestPermission(Permission.READ_CONTACTS);
        }
    }

    public void addItem(EmailChipItem item) {
        mItems.add(item);
        // Not attached on inflate, because the bubble is inserted below at a chosen index instead
        // of being appended.
        BubbleView bubble = (BubbleView) LayoutInflater.from(getContext()).inflate(R.layout.recipient_bubble, mLetterView, false);
        TextView label = new TextView(getContext());
        label.setText(item.getEmail());
        label.setTextColor(ContextCompat.getColor(getContext(), R.color.recipient_bubble_text));
        bubble.addView(label);
        // The address is checked once when added; an invalid one is marked on its bubble.
        bubble.setInvalid(!item.isValid());
        bubble.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mItems.size(); i++) {
                    // Selects only the tapped bubble and clears the rest, so at most one is ever
                    // selected, which the Delete loop relies on.
                    mLetterView.getChildAt(i).setSelected(mLetterView.getChildAt(i) == v);
                }
                // Focus goes back to the input so the next Delete press reaches its key listener.
                mInput.requestFocus();
            }
        });
        // Bubbles go before the input, which stays last.
        mLetterView.addView(bubble, mLetterView.indexOfChild(mInput), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mInput.setError(null);
        notifyItemsChanged();
    }

    public void clearRecipients() {
        mItems.clear();
        // Walks backwards so each removal does not shift the indexes still to visit; only the
        // input is kept.
        for (int i = mLetterView.getChildCount() - 1; i >= 0; i--) {
            if (mLetterView.getChildAt(i) != mInput) {
                mLetterView.removeViewAt(i);
            }
        }
        notifyItemsChanged();
    }

    private void notifyItemsChanged() {
        if (mItemsListener != null) {
            mItemsListener.onItemsChanged();
        }
    }

    public int getItemsCount() {
        return mItems.size();
    }

    public String getInputText() {
        return mInput.getText().toString();
    }

    public EditText getEditText() {
        return mInput;
    }

    public TextWatcher getTextWatcher() {
        return mTextWatcher;
    }

    /**
     * True when a bubble, or the text still typed, is not a valid address.
     */
    public boolean hasErrors() {
        for (EmailChipItem item : mItems) {
            if (!item.isValid()) {
                return true;
            }
        }
        String text = getInputText().trim();
        // Typed text counts as an error when it is not a valid address, even before it becomes a
        // bubble. Empty text never counts.
        return !TextUtils.isEmpty(text) && !new EmailChipItem(text).isValid();
    }

    /**
     * The bubbles' addresses, then the text still typed, if any.
     */
    public ArrayList<String> getEmails() {
        ArrayList<String> emails = new ArrayList<>();
        for (EmailChipItem item : mItems) {
            emails.add(item.getEmail());
        }
        // Same trimming as commitInput, so pending text yields the same address a commit would.
        String text = getInputText().replaceAll("[,; ]+$", "").trim();
        if (!TextUtils.isEmpty(text)) {
            emails.add(text);
        }
        return emails;
    }

    /**
     * @param adapter the suggestions, which must be Filterable; null for none
     */
    public void setAdapter(ListAdapter adapter) {
        // The cast checks both ListAdapter and Filterable at run time, so an adapter that is not
        // Filterable throws ClassCastException here. Null passes the cast.
        mInput.setAdapter((ListAdapter & Filterable) adapter);
    }

    public void setAddListener(CompoundLetterViewAddListener listener) {
        mAddListener = listener;
    }

    public void setEditableLetterViewListener(EditableLetterView.EditableLetterViewListener listener) {
        mItemsListener = listener;
    }

    public void setEditableLetterViewChangeListener(EditableLetterView.EditableLetterViewChangeListener listener) {
        mChangeListener = listener;
    }

    public void setFromEmailsListener(FromEmailsListener listener) {
        mFromEmailsListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The input and the button follow the enabled state; the bubbles are left unchanged.
        super.setEnabled(enabled);
        mInput.setEnabled(enabled);
        mAddButton.setEnabled(enabled);
    }
}
