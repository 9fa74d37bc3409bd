package ru.pelraro.mailbox.content;

/**
 * Gives each list item a stable adapter id. The local id of each kind is kept in the high bits and
 * the kind in the low two, so a message and a thread with the same local id differ.
 */
public class MailListItemUniqueIdVisitor implements MailListItemVisitor<Long> {

    private static final int KIND_MESSAGE = 0;
    private static final int KIND_REPRESENTATION = 1;
    private static final int KIND_THREAD = 2;
    private static final int KIND_META_THREAD = 3;

    @Override
    public Long visitMessage(MailMessage mailMessage) {
        return uniqueId(mailMessage.getGeneratedId(), KIND_MESSAGE);
    }

    @Override
    public Long visitRepresentation(MailThreadRepresentation mailThreadRepresentation) {
        return uniqueId(mailThreadRepresentation.getGeneratedId(), KIND_REPRESENTATION);
    }

    @Override
    public Long visitThread(MailThread mailThread) {
        return uniqueId(mailThread.getGeneratedId(), KIND_THREAD);
    }

    @Override
    public Long visitMetaThread(MetaThread mailThread) {
        return uniqueId(mailThread.getGeneratedId(), KIND_META_THREAD);
    }

    private static long uniqueId(Number localId, int kind) {
        long id = localId == null ? -1L : localId.longValue();
        return (id << 2) | kind;
    }
}
