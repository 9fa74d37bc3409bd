package ru.pelraro.mailbox.content;

public interface ActionBuilder<T extends ActionBuilder<?>> {

    public static interface AccessAction {
        void run() throws AccessibilityException;
    }

    T doAction(AccessAction action) throws AccessibilityException;
    T withoutAllFoldersAccessCheck() ;
    T withFolderAccessCheck(long folderId);

    /*
     * в отдельных случаях некоторые уровни защиты мы не хотим затрагивать,
     * поэтому позволяем их отключить.
     */
    T withoutPinAccessCheck();
    T withoutAuthorizedAccessCheck();
    T withoutDataManagerCheck();

    /**
     * Takes a folder id, unlike the other withoutXxx switches.
     */
    T withoutAccessCheck(long folderId);

    /*
     * позволяет задать кастомный профиль для проверки доступов
     */
    T withCustomProfile(MailboxProfile profile);
    T withPendingAccessCheck(long folderId);

    T withAccessCallBack(AccessCallBackHolder accessCallBackHolder);

    /*
     * Check this action permission for current profile
     */
    T withPermissionCheck(Permission permission);

    /**
     * Runs the configured checks without an action, throwing AccessibilityException on the first
     * failed check.
     */
    void performChecks() throws AccessibilityException;
}
