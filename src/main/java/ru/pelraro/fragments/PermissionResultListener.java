package ru.pelraro.fragments;

import ru.pelraro.mailbox.content.Permission;

/**
 * Receives the result for a single permission.
 */
public interface PermissionResultListener {

    void onPermissionResult(Permission permission);

}
