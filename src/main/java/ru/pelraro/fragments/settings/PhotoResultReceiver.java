package ru.pelraro.fragments.settings;

/**
 * Screen that takes a camera photo: it keeps the path of the file the camera writes to, since the
 * camera's result carries no path.
 */
public interface PhotoResultReceiver {

    void setPhotoFilePath(String path);
}
