/*
 * Address book whose contact loading is replaced by an event that asks the data manager only for
 * contacts with phones; the rest of the screen is inherited.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;

/**
 * Address book that lists only the contacts having a phone.
 */
public class SelectPhoneFragment extends AddressBookFragment {

    public static SelectPhoneFragment newInstance() {
        return new SelectPhoneFragment();
    }

    @NonNull
    @Override
    protected GetContactsEvent createGetContactsEvent() {
        return new GetContactsWithPhonesEvent(this);
    }

    private static class GetContactsWithPhonesEvent extends GetContactsEvent {

        private static final long serialVersionUID = 1L;

        GetContactsWithPhonesEvent(AddressBookFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Only the data query differs from GetContactsEvent; the holder and this event are
            // handed to it.
            getDataManagerOrThrow().getContactsWithPhones(holder, this);
        }
    }
}
