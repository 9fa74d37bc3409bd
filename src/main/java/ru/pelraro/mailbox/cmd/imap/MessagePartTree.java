/*
 * Flattens a MIME message into a list of parts in pre-order: each part comes before its children,
 * and each part records its index path and its parent. collectBodies walks the text/plain and
 * text/html entries of that list to choose the readable body. It also gathers inline named HTML
 * parts as extra fragments that are appended to the HTML body. MessagePart wraps a JavaMail Part.
 * Before content is read from an IMAP part, it rewrites the non-standard "7-bit"/"8-bit" transfer
 * encodings through reflection. It also recovers file names that JavaMail cannot decode.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.text.TextUtils;

import com.sun.mail.imap.IMAPBodyPart;
import com.sun.mail.imap.protocol.BODYSTRUCTURE;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;

class MessagePartTree {

    /**
     * Filled once by the constructor, in pre-order. The root is always the first entry.
     */
    private List<MessagePart> parts = new LinkedList<>();

    public MessagePartTree(Message message) throws IOException, MessagingException {
        // The root's path is [0]. The singleton list cannot be changed, so each child copies its
        // parent's path before adding its own index.
        buildTree(message, Collections.singletonList(0), null);
    }

    private void buildTree(Part currentPart, List<Integer> currentPartPath, MessagePart parent) throws MessagingException, IOException {
        MessagePart messagePart = new MessagePart(parent, currentPartPath, currentPart);
        parts.add(messagePart);
        // Only multipart parts have children. For them, getContent is cast to Multipart and each
        // body part is visited in order.
        if (currentPart.isMimeType(MimeType.MULTIPART.toString())) {
            Multipart multipart = (Multipart) currentPart.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                // Each child gets its own list, so siblings never share a path. For example, the
                // root is [0], its second child is [0,1], and that child's first child is [0,1,0].
                List<Integer> childPartPath = new ArrayList<>(currentPartPath.size() + 1);
                childPartPath.addAll(currentPartPath);
                childPartPath.add(i);
                buildTree(multipart.getBodyPart(i), childPartPath, messagePart);
            }
        }
    }

    public List<MessagePart> getParts() {
        // Returns the internal list itself, so changes made by a caller affect later findParts and
        // collectBodies calls.
        return parts;
    }

    /**
     * Keeps tree order and returns an empty list when nothing matches. isMimeType compares primary
     * type and subtype, so parameters such as charset are ignored.
     */
    public List<MessagePart> findParts(MimeType mimeType) throws MessagingException {
        List<MessagePart> bodyPart = new LinkedList<>();
        for (MessagePart messagePart : parts) {
            if (messagePart.isMimeType(mimeType)) {
                bodyPart.add(messagePart);
            }
        }

        return bodyPart;
    }

    public MessageBody collectBodies() throws MessagingException, IOException {
        MessageBody messageBody = new MessageBody();
        // If a multipart/related part exists anywhere in the message, only text parts under a
        // multipart/related ancestor may become the body. Otherwise any text part may.
        List<MessagePart> messagePartsWithMultipartRelated = findParts(MimeType.MULTIPART_RELATED);
        boolean multipartRelatedPresent = !messagePartsWithMultipartRelated.isEmpty();
        // Plain parts come first and HTML parts after them. Because setBodyPart overwrites, the
        // last qualifying part of each type wins.
        List<MessagePart> messagePartsWithMultipartAlternativeAsAncestor = findParts(MimeType.TEXT_PLAIN);
        messagePartsWithMultipartAlternativeAsAncestor.addAll(findParts(MimeType.TEXT_HTML));
        for (MessagePart part : messagePartsWithMultipartAlternativeAsAncestor) {
            boolean hasTextPlainAttachment = !multipartRelatedPresent || part.hasAncestorOfType(MimeType.MULTIPART_RELATED);
            // A qualifying text part with no file name and no attachment disposition becomes the
            // body. For example, in multipart/alternative with text/plain and text/html and no
            // related part, both are taken, one as the plain body and one as the HTML body.
            if (hasTextPlainAttachment && !part.hasFileName() && !part.isAttachment()) {
                messageBody.setBodyPart(part);
                continue;
            }
            // Parts rejected as body are still checked here. Only an inline HTML part with a file
            // name is kept, as an extra HTML fragment; plain-text parts are never kept this way.
            if (part.isMimeType(MimeType.TEXT_HTML) && part.isInline() && part.hasFileName()) {
                messageBody.addAttachmentPart(part);
            }
        }

        return messageBody;
    }

    public static class MessagePart {
        /**
         * The parent link is null for the root only, and hasAncestorOfType follows these links.
         */
        private final MessagePart parent;
        private final List<Integer> indexPath;
        private final Part part;

        public MessagePart(MessagePart parent, List<Integer> indexPath, Part part) {
            this.parent = parent;
            this.indexPath = indexPath;
            this.part = part;
        }

        public List<Integer> getIndexPath() {
            return indexPath;
        }

        /**
         * The encoding is patched before every read, so content is decoded with the standard
         * transfer encoding name.
         */
        protected Object getContent() throws MessagingException, IOException {
            if (part instanceof IMAPBodyPart) {
                fixEncoding((IMAPBodyPart)part);
            }
            return part.getContent();
        }

        /**
         * The part's bytes as sent, only the transfer encoding undone (patched as for getContent).
         */
        protected InputStream getInputStream() throws MessagingException, IOException {
            if (part instanceof IMAPBodyPart) {
                fixEncoding((IMAPBodyPart) part);
            }
            return part.getInputStream();
        }

        public boolean isMimeType(MimeType mimeType) throws MessagingException {
            return part.isMimeType(mimeType.toString());
        }

        /**
         * Checks the ancestors only, starting at the parent and not at this part, up to the root.
         */
        public boolean hasAncestorOfType(MimeType mimeType) throws MessagingException {
            MessagePart parent = this.parent;
            while (parent != null) {
                if (parent.isMimeType(mimeType)) {
                    return true;
                }
                parent = parent.parent;
            }
            return false;
        }

        public boolean isInline() throws MessagingException {
            // Compares without regard to case. A missing disposition gives false here and in
            // isAttachment.
            return Part.INLINE.equalsIgnoreCase(part.getDisposition());
        }

        public boolean isAttachment() throws MessagingException {
            return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition());
        }

        public boolean hasFileName() throws MessagingException {
            // A null or empty name both count as no file name.
            return !TextUtils.isEmpty(getFileName());
        }

        // Replaces the non-standard "7-bit"/"8-bit" transfer encodings with the names JavaMail understands
        private void fixEncoding(IMAPBodyPart imapBodyPart) throws MessagingException {
            // A part with no encoding is left as it is.
            String enc = imapBodyPart.getEncoding();
            if (TextUtils.isEmpty(enc)) {
                return;
            }

            // Only the exact, case-sensitive values "7-bit" and "8-bit" are rewritten; every other
            // value stays unchanged.
            switch (enc) {
                case "7-bit":
                    setEncoding(imapBodyPart, "7bit");
                    break;
                case "8-bit":
                    setEncoding(imapBodyPart, "8bit");
                    break;
            }
        }

        private void setEncoding(IMAPBodyPart imapBodyPart, String encoding) {
            try {
                // Reads the private "bs" structure of the IMAP part and rewrites its encoding
                // field, which is where the part's encoding is read from. If the field is missing
                // or cannot be accessed, the part silently keeps its old encoding.
                Field bs = IMAPBodyPart.class.getDeclaredField("bs");
                bs.setAccessible(true);
                BODYSTRUCTURE bodystructure = (BODYSTRUCTURE) bs.get(imapBodyPart);
                bodystructure.encoding = encoding;
            } catch (NoSuchFieldException | IllegalAccessException e) {
            }
        }

        public String getFileName() throws MessagingException {
            try {
                return part.getFileName();
            } catch (MessagingException e) {
                // Only a charset the platform does not support triggers the fallback; every other
                // failure is rethrown to the caller.
                if (!(e.getCause() instanceof UnsupportedEncodingException)) {
                    throw e;
                }
                // A name in a charset that the phone lacks stays as the letter gives it
                String[] disposition = part.getHeader("Content-Disposition");
                // Takes the filename parameter of the first Content-Disposition header. If that
                // gives no name and a Content-Type header exists, the name parameter of the first
                // Content-Type header is used. If neither header has a name, the result is null.
                String name = disposition == null ? null : new ContentDisposition(disposition[0]).getParameter("filename");
                String[] type = part.getHeader("Content-Type");
                return name != null || type == null ? name : new ContentType(type[0]).getParameter("name");
            }
        }

        public long getSize() throws MessagingException {
            // JavaMail gives -1 when the size cannot be determined.
            return part.getSize();
        }

        public String getContentType() throws MessagingException {
            return part.getContentType();
        }

        public boolean hasContentId() throws MessagingException {
            return !TextUtils.isEmpty(getContentId());
        }

        public String getContentId() throws MessagingException {
            // Only IMAP body parts supply a content id. Any other part gives null, so hasContentId
            // is false for it.
            if (part instanceof IMAPBodyPart) {
                return ((IMAPBodyPart) part).getContentID();
            }
            return null;
        }

        @Override
        public String toString() {
            // A part whose content type cannot be read still prints, using this placeholder.
            String contentType = "no-content-type";
            try {
                contentType = getContentType();
            } catch (MessagingException e) {
                // ignore
            }
            // Joins the path with colons. For example, path [0,1] with type text/html prints as
            // "0:1 text/html".
            return TextUtils.join(":", getIndexPath()) + " " + contentType;
        }
    }

    public static class MessageBody {

        /**
         * Holds the content of each inline named HTML part, in tree order. equals and hashCode do
         * not include it.
         */
        private final List<String> attachmentParts = new ArrayList<>();

        private String htmlBody;
        private String plainBody;

        private String getHtmlText() {
            // With no HTML body, the plain text is HTML-escaped and its line breaks become <br/>.
            // For example, "a<b\r\nc" becomes "a&lt;b<br/>c".
            return TextUtils.isEmpty(htmlBody) ? toHtmlLineBreaks(getPlainText()) : htmlBody.trim();
        }

        public String getPlainText() {
            // A null or empty plain body gives "" and any other value is trimmed, so callers never
            // receive null.
            return TextUtils.isEmpty(plainBody) ? "" : plainBody.trim();
        }

        public String getFullBody() {
            // Fragments follow the body, each separated by <p/>. For example, body "B" with
            // fragments "x" and "y" gives "B<p/>x<p/>y".
            return attachmentParts.isEmpty() ? getHtmlText() : (getHtmlText() + "<p/>" + TextUtils.join("<p/>", attachmentParts));
        }

        public void addAttachmentPart(MessagePart part) throws IOException, MessagingException {
            // The part's content must be a String, or the cast fails.
            attachmentParts.add((String) part.getContent());
        }

        public void setBodyPart(MessagePart part) throws MessagingException, IOException {
            if (part.isMimeType(MimeType.TEXT_HTML)) {
                // Each call replaces the previous body of the same type.
                htmlBody = (String) part.getContent();
            } else {
                plainBody = (String) part.getContent();
            }
        }

        private String toHtmlLineBreaks(String body) {
            // "\r\n" is matched first, so a CRLF pair yields one <br/>, not two.
            return TextUtils.htmlEncode(body).replaceAll("(\r\n)|\n|\r", "<br/>");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MessageBody that = (MessageBody) o;
            if (htmlBody != null ? !htmlBody.equals(that.htmlBody) : that.htmlBody != null) return false;
            if (plainBody != null ? !plainBody.equals(that.plainBody) : that.plainBody != null) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = htmlBody != null ? htmlBody.hashCode() : 0;
            result = 31 * result + (plainBody != null ? plainBody.hashCode() : 0);
            return result;
        }
    }
}
