package ru.pelraro.mailbox.content;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A file of the sender's cloud storage attached to the message (table mails_cloud_attachments).
 */
@DatabaseTable(tableName = AttachCloud.TABLE_NAME)
public class AttachCloud extends AttachCloudBase {

    private static final long serialVersionUID = 5123987712094455310L;

    public static final String TABLE_NAME = "mails_cloud_attachments";

    public AttachCloud() {
    }
}
