package ru.pelraro.util;

/**
 * Decides whether a folder is one of a kind, by its id.
 */
public interface FolderFilter {

    boolean accept(long folderId);
}
