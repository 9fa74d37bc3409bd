/*
 * Extends the login screen contract so a profile screen can receive profile data, attached money
 * and a phone. ProfileData carries a mutable public AttachMoney. The callback interface adds
 * error, message, state restore and close calls on top of the login listener.
 */
package ru.pelraro.mailapp;

import android.os.Parcelable;

import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.contact.Phone;

public interface ProfileView extends LoginScreen {
    void setProfileData(ProfileData profileData);
    void setAttachMoney(AttachMoney attachMoney);
    void setPhone(Phone phone);

    class ProfileData {
        public AttachMoney money;
    }

    interface ProfileViewCallback extends LoginScreen.LoginScreenListener {
        void showError(int errorMessage);
        void restoreViewState(Parcelable savedState);
        void showMessage(String message);
        void close();
    }
}
