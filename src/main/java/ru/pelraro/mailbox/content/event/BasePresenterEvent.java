/*
 * Base for access events owned by a mailbox controller. On attach it replaces the given owner with
 * the controller its data source provider currently yields. It then runs the base attach and the
 * onAttached hook with that controller. On completion it removes itself from the owner's provider.
 */
package ru.pelraro.mailbox.content.event;

import ru.pelraro.fragments.mailbox.ItemSource;
import ru.pelraro.fragments.mailbox.MailboxController;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.BaseAccessEvent;

public abstract class BasePresenterEvent<View extends MailboxController.ControllerListener, Provider extends ItemSource<ItemSource.Provider<T>>, T extends MailboxController<View, Provider> & AccessibilityErrorDelegateFactory, C> extends BaseAccessEvent<T, C> {

    private static final long serialVersionUID = -2798813542424098719L;

    public BasePresenterEvent(T callerInfo) {
        super(callerInfo);
    }

    @Override
    public void onAttach(T owner) {
        // From here on, super.onAttach and onAttached receive the provider's controller, not
        // necessarily the argument.
        owner = owner.getDataSourceProvider().getItem().provide();
        super.onAttach(owner);
        onAttached(owner);
    }

    /**
     * Hook run after the base attach, with the owner taken from the provider.
     */
    protected void onAttached(T owner) {
        // do nothing
    }

    @Override
    public void onEventComplete() {
        MailboxController owner = getOwner();
        // With no owner attached there is no provider to remove the event from, so completion does
        // nothing.
        if (owner != null) {
            owner.getDataSourceProvider().removeDetachable(this);
        }
    }
}
