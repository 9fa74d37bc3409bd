/*
 * Callback contract reporting whether a given permission was granted or denied.
 */
package ru.pelraro.fragments;

import ru.pelraro.mailbox.content.Permission;

public interface PermissionListener {

    void onPermissionGranted(Permission permission);

    void onPermissionDenied(Permission permission);

}
