package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Params of a request on threads: the threads go as "ids" (thread ids), and the folder they are
 * taken from as "from" when all of them are in one folder.
 */
public class ThreadPostBaseParams extends ServerCommandParams {

    private final Collection<MailThreadRepresentation> mRepresentations;

    @Param(httpMethod = HttpMethod.POST, paramName = "ids", type = Param.Type.COLLECTION, useGetter = true, getter = "getMailThreadIds")
    private final List<String> mThreadIds = null;

    @Param(httpMethod = HttpMethod.POST, paramName = "from", useGetter = true, getter = "getFromFolder")
    private final Long mFrom = null;

    public ThreadPostBaseParams(MailboxContext mailboxContext, Collection<MailThreadRepresentation> representations) {
        super(mailboxContext);
        mRepresentations = Collections.unmodifiableList(new ArrayList<>(representations));
    }

    /**
     * The representations (thread in a folder) the request is about.
     */
    public Collection<MailThreadRepresentation> getThreadIds() {
        return mRepresentations;
    }

    public List<String> getMailThreadIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (MailThreadRepresentation representation : mRepresentations) {
            ids.add(representation.getMailThreadId());
        }
        return new ArrayList<>(ids);
    }

    public Set<Integer> getRepresentationIds() {
        Set<Integer> ids = new LinkedHashSet<>();
        for (MailThreadRepresentation representation : mRepresentations) {
            ids.add(representation.getId());
        }
        return ids;
    }

    public Set<Long> getFolderRepresentationIds() {
        Set<Long> ids = new LinkedHashSet<>();
        for (MailThreadRepresentation representation : mRepresentations) {
            ids.add(representation.getFolderId());
        }
        return ids;
    }

    /**
     * The one folder all the threads are in, or null when they are in several.
     */
    public Long getFromFolder() {
        Set<Long> folders = getFolderRepresentationIds();
        return folders.size() == 1 ? folders.iterator().next() : null;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && mRepresentations.equals(((ThreadPostBaseParams) o).mRepresentations);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + mRepresentations.hashCode();
    }

    /**
     * Collects representations of threads in given folders: each added thread is taken as it is
     * in that folder.
     */
    public static class RepresentationsBuilder {

        private final List<MailThreadRepresentation> mRepresentations = new ArrayList<>();

        public RepresentationsBuilder add(MailThreadRepresentation original, long folderId) {
            MailThreadRepresentation representation = new MailThreadRepresentation();
            representation.setId(original.getId());
            representation.setMailThread(original.getMailThread());
            representation.setFolderId(folderId);
            mRepresentations.add(representation);
            return this;
        }

        public Collection<MailThreadRepresentation> build() {
            return new ArrayList<>(mRepresentations);
        }
    }
}
