package ru.pelraro.fragments.adapter;

/**
 * One row of the attachment list of a message: a file, a link, a cloud file or a money transfer.
 */
public interface AttachItem {
}
