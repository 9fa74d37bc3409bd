package ru.pelraro.mailbox.content;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A file of the cloud's public stock attached to the message.
 */
@DatabaseTable(tableName = AttachCloudStock.TABLE_NAME)
public class AttachCloudStock extends AttachCloudBase {

    private static final long serialVersionUID = 3365010289917233417L;

    public static final String TABLE_NAME = "mails_cloud_stock_attachments";

    public AttachCloudStock() {
    }
}
