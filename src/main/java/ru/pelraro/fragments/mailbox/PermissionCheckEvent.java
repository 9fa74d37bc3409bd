/*
 * Base for access events that check one Permission on behalf of a mailbox fragment. access
 * resolves the owner and the data manager, either of which may throw AccessibilityException. It
 * then passes the permission to a MailboxAccessChecker built from the fragment's activity and the
 * mailbox context. Subclasses choose the owner type, the permission and the callback type C.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.MailboxAccessChecker;

public abstract class PermissionCheckEvent<T extends MailboxBaseFragment, C> extends FragmentAccessEvent<T, C> {

    private static final long serialVersionUID = -1570792137325310619L;
    private final Permission mPermission;

    protected PermissionCheckEvent(T owner, Permission permission) {
        super(owner);
        mPermission = permission;
    }

    @Override
    public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
        T fragment = getOwnerOrThrow();
        CommonDataManager dataManager = getDataManagerOrThrow();
        new MailboxAccessChecker(fragment.getActivity(), dataManager.getMailboxContext(), dataManager).checkPermissions(mPermission);
    }
}
