package ru.pelraro.fragments.settings;

/**
 * Screen that takes a picture chosen by the user: a camera photo, a local file or a content URI.
 */
public interface AuthInfo extends PhotoResultReceiver {

    void onFileSelected(String filePath);

    void onUriSelected(String uri, long fileSize);
}
