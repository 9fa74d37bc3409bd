package ru.pelraro.mailbox.cmd.imap;

/**
 * MIME types the part tree looks for; toString() gives the pattern javax.mail's isMimeType takes.
 */
enum MimeType {
    MULTIPART("multipart/*"),
    MULTIPART_RELATED("multipart/related"),
    TEXT_PLAIN("text/plain"),
    TEXT_HTML("text/html");

    private final String mType;

    MimeType(String type) {
        mType = type;
    }

    @Override
    public String toString() {
        return mType;
    }
}
