/*
 * Permission check event fixed to WRITE_EXTERNAL_STORAGE, left abstract for subclasses. On
 * cancellation it shows a short toast only if the owner is still added and the permission can no
 * longer be requested. It then always completes the event and returns true.
 */
package ru.pelraro.fragments.mailbox;

import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.mailbox.content.Permission;

public abstract class WriteExternalStoragePermissionCheckEvent<T extends MailboxBaseFragment, C> extends PermissionCheckEvent<T, C> {
    private static final long serialVersionUID = -9077879523577931152L;

    protected WriteExternalStoragePermissionCheckEvent(T owner) {
        super(owner, Permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public boolean onCancelled() {
        MailboxBaseFragment fragment = getOwner();
        if (fragment != null && fragment.isAdded() && Permission.WRITE_EXTERNAL_STORAGE.cannotBeRequested(fragment.getActivity())) {
            Toast.makeText(fragment.getContext(), fragment.getString(R.string.permission_external_storage_attach), Toast.LENGTH_SHORT).show();
        }
        onEventComplete();
        return true;
    }
}
