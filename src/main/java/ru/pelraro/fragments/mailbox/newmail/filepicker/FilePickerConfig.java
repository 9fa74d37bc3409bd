package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Intent;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import ru.pelraro.filemanager.SelectedFileInfo;

/**
 * Where the file picker sends the user next and how it hands its result back.
 */
public interface FilePickerConfig {

    void returnFiles(ArrayList<SelectedFileInfo> files);

    void returnResult(@Nullable Intent data);

    void returnWithParams(int resultType, int selectionMode);

    void openGallery();

    void openCamera();

    void openFileManager();

    void close();
}
