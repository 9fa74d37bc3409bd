package ru.pelraro.mailbox.content.event;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.OwnerActivity;

/**
 * Re-checks access to a folder of the given account after its folder login and, once the folder
 * is open, lets the activity retry the accesses that waited for it. A folder still locked goes to
 * the folder-access denial handling again.
 */
public class RefreshFolderEvent extends FragmentAccessEvent<OwnerActivity, EmptyCallHandler> {

    private static final long serialVersionUID = -3190771870456138902L;

    private final String mLogin;
    private final MailBoxFolder mFolder;

    public RefreshFolderEvent(OwnerActivity owner, String login, MailBoxFolder folder) {
        super(owner);
        mLogin = login;
        mFolder = folder;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        CommonDataManager dataManager = getDataManagerOrThrow();
        new ActionBuilderImpl<>(getAppContextOrThrow(), dataManager)
                .withAccessCallBack(holder)
                .withCustomProfile(new MailboxProfile(mLogin))
                .withFolderAccessCheck(mFolder.getId())
                .performChecks();
        ((BaseMailActivity) getOwnerOrThrow().getActivity()).onFolderRefreshed(mFolder);
        onEventComplete();
    }

    @NonNull
    @Override
    protected EmptyCallHandler getCallHandler(@NonNull OwnerActivity owner) {
        return new EmptyCallHandler();
    }
}
