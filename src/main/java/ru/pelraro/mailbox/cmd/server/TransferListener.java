/*
 * Callback for byte counts sent and received during a transfer.
 */
package ru.pelraro.mailbox.cmd.server;

public interface TransferListener {
	void onBytesSent(long bytes);
	void onBytesReceived(long bytes);
}
