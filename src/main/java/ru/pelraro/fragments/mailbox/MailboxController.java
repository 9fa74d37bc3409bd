package ru.pelraro.fragments.mailbox;

/**
 * A controller of a mailbox screen: the listener it reports to and the data source provider that
 * runs its events.
 */
public interface MailboxController<V extends MailboxController.ControllerListener, P extends ItemSource<? extends ItemSource.Provider<?>>> {

    V getViewListener();

    ControllerListener getControllerListener();

    P getDataSourceProvider();

    /**
     * Where the controller's running access events are kept between detach and reattach.
     */
    DetachableEventHost getPresenterState();

    /**
     * Marker of whatever a controller reports its results to.
     */
    interface ControllerListener {
    }
}
