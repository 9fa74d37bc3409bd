/*
 * Snapshots an attachments editor's entries as Attach objects, each built from a part id and a
 * content id, and serves them as the web view client's attach provider.
 */
package ru.pelraro.fragments.mailbox;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntry;

public class AttachmentsCollector implements MailWebViewClient.AttachProvider {

    private final Collection<Attach> attachments;

    public AttachmentsCollector(AttachmentsEditor editor) {
        // The entries are collected once, in the constructor, into a new collection, so entries
        // added to the editor later do not appear. Each raw input is cast to MailAttacheEntry.
        attachments = CollectionUtils.collect(editor.getEntries(), new Transformer() {
            @Override
            public Object transform(Object input) {
                return toAttach((MailAttacheEntry) input);
            }

            public Attach toAttach(MailAttacheEntry entry) {
                return new Attach(entry.getPartId(), entry.getCid());
            }
        });
    }

    @Override
    public Collection<Attach> getAttaches() {
        return attachments;
    }
}
