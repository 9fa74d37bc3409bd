package ru.pelraro.mailbox.content;

/**
 * How an added attachment is sent: as a regular attachment or uploaded to the cloud and linked.
 */
public enum UploadType {
    DEFAULT,
    CLOUD
}
