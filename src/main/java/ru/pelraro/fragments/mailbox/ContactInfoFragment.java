/*
 * Shows one address as a name line, an e-mail line and a checkbox that mutes notifications for
 * mail from it. The ContactInfo travels in the arguments set by newInstance and is read back in
 * onCreate, before onCreateView builds the views from it. Toggling the checkbox runs a MuteEvent
 * through runAccessEvent. That event passes itself to muteAddressNotification, and the listener
 * built by getCallHandler writes the new muted flag into the fragment's ContactInfo only on
 * completion.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

/**
 * One address of a message: its name and e-mail, and whether new mail from it stays silent.
 */
public class ContactInfoFragment extends MailboxBaseFragment {

    private static final String EXTRA_CONTACT_INFO = "contactInfo";

    private ContactInfo mContactInfo;

    /**
     * Create the fragment through this method: onCreate reads the contact only from the arguments,
     * so they must hold it under EXTRA_CONTACT_INFO.
     */
    public static ContactInfoFragment newInstance(ContactInfo contactInfo) {
        ContactInfoFragment fragment = new ContactInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_CONTACT_INFO, contactInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are kept across fragment re-creation, so the contact comes from them
        // rather than from savedInstanceState.
        mContactInfo = (ContactInfo) getArguments().getSerializable(EXTRA_CONTACT_INFO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(inflater.getContext());
        name.setText(mContactInfo.getName());
        root.addView(name);
        TextView email = new TextView(inflater.getContext());
        email.setText(mContactInfo.getEmail());
        root.addView(email);
        // Built in code without a layout; its starting state is the contact's muted flag as known
        // when the view is created.
        CheckBox mute = new CheckBox(inflater.getContext());
        mute.setChecked(mContactInfo.isMuted());
        mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change, on or off, starts its own event with the checked value; the stored
                // flag stays as it was until that event completes.
                runAccessEvent(new MuteEvent(ContactInfoFragment.this, mContactInfo.getEmail(), isChecked));
            }
        });
        root.addView(mute);
        return root;
    }

    /**
     * What the message view knows of an address; the RFC 822 token is the address as written in
     * the header.
     */
    public static class ContactInfo implements Serializable {
        private static final long serialVersionUID = 7712018519364725521L;

        private final String mName;
        private final String mEmail;
        private final String mRfc822Token;
        /**
         * The only field that is not final; besides the constructor, only MuteEvent's completion
         * handler writes it.
         */
        private boolean mMuted;

        public ContactInfo(String name, String email, String rfc822Token, boolean muted) {
            mName = name;
            mEmail = email;
            mRfc822Token = rfc822Token;
            mMuted = muted;
        }

        public String getName() {
            return mName;
        }

        public String getEmail() {
            return mEmail;
        }

        public boolean isMuted() {
            return mMuted;
        }
    }

    /**
     * Carries the e-mail and the wanted flag itself, so the request does not read the fragment's
     * views or its current ContactInfo.
     */
    private static class MuteEvent extends FragmentAccessEvent<ContactInfoFragment, DataManager.OnCompleteListener> {
        private static final long serialVersionUID = -3051774460125286415L;
        private final String mEmail;
        private final boolean mMute;

        MuteEvent(ContactInfoFragment fragment, String email, boolean mute) {
            super(fragment);
            mEmail = email;
            mMute = mute;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The address is identified by its e-mail alone, and the event itself goes along with
            // the flag.
            getDataManagerOrThrow().muteAddressNotification(mEmail, mMute, this);
        }

        @Override
        @NonNull
        protected DataManager.OnCompleteListener getCallHandler(@NonNull final ContactInfoFragment fragment) {
            return new DataManager.OnCompleteListener() {
                @Override
                public void onCompleted() {
                    // The checkbox already shows the user's choice, so only the model catches up
                    // here, through the fragment instance given to getCallHandler.
                    fragment.mContactInfo.mMuted = mMute;
                }
            };
        }
    }
}
