package ru.pelraro.mailbox.content;

/**
 * Lets a visitor see each access event held and the error state it ended in.
 */
public interface AccessStateVisitorAcceptor {

    void acceptVisitor(Visitor visitor);

    enum ErrorState {
        OK,
        AUTH_ACCESS_DENIED,
        FOLDER_ACCESS_DENIED,
        PIN_ACCESS_DENIED,
        PERMISSION_ACCESS_DENIED,
        DM_ACCESS_DENIED,
        ACTIVITY_NOT_RESUMED,
        UNRECOVERABLE_ACCESS_ERROR
    }

    interface Visitor {
        void onAccessEventVisited(AccessStateVisitorAcceptor acceptor, ErrorState state);
    }
}
