/*
 * Builds show counters for the two contact-permission plates and resets their stored state. Each
 * plate uses its constant as both preference prefix and plate id.
 */
package ru.pelraro.fragments;

import android.content.Context;

public abstract class PermissionPlates {

    public static final String AUTOCOMPLETE_CONTACT_PERMISSIONS_PLATE = "autocomplete_contact_permissions_plate";
    public static final String ADDRESSBOOK_CONTACT_PERMISSIONS_PLATE = "addressbook_contact_permissions_plate";

    public static ShowCounter createAutocompletePlate(Context context) {
        // A minimum version of 0 and a limit of 5 give a counter that is eligible on any
        // non-negative version code until five shows are recorded.
        return new ShowCounter.LegacyShowCounter(context, AUTOCOMPLETE_CONTACT_PERMISSIONS_PLATE,
                AUTOCOMPLETE_CONTACT_PERMISSIONS_PLATE, 0, 5);
    }

    private static PlateStorage createAutocompleteStorage(Context context) {
        return new ResettablePlateStorage(context, AUTOCOMPLETE_CONTACT_PERMISSIONS_PLATE);
    }

    public static ShowCounter createAddressBookPlate(Context context) {
        return new ShowCounter.LegacyShowCounter(context, ADDRESSBOOK_CONTACT_PERMISSIONS_PLATE,
                ADDRESSBOOK_CONTACT_PERMISSIONS_PLATE, 0, 5);
    }

    private static PlateStorage createAddressBookStorage(Context context) {
        return new ResettablePlateStorage(context, ADDRESSBOOK_CONTACT_PERMISSIONS_PLATE);
    }

    public static void resetPlates(Context context) {
        // Fresh ResettablePlateStorage objects read the same preference keys as the counters'
        // storage, so reopen zeroes the stored times-shown count and clears the closed flag.
        for (PlateStorage storage : new PlateStorage[] { createAutocompleteStorage(context),
                createAddressBookStorage(context) }) {
            storage.reopen();
        }
    }
}
