package ru.pelraro.ui;

/**
 * A screen with a navigation drawer its content may close.
 */
public interface DrawerController {

    void closeDrawer();
}
