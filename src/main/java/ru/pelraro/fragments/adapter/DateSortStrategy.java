/*
 * Builds position keys for the first row of each group that also carry the send date of the mail
 * message at that position; other rows, or a first row that is not a message, get the base key.
 */
package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;

public class DateSortStrategy extends BaseSortStrategy {

	@Override
	public AdapterPositionInfo<?> createPositionKey(StrategyPositionConverter.CustomIdConverter converter, int position, int positionInGroup, Comparable key) {
		// positionInGroup 0 marks a group's first row; for example, a message at position 5 that
		// opens a group gets a key that includes its date.
		if (positionInGroup == 0) {
			BaseMailMessagesAdapter adapter = (BaseMailMessagesAdapter) converter.getAdapter();
			MailListItem item = adapter.getItem(position);
			if (item instanceof MailMessage) {
				return new GroupedPositionInfo<>(position, positionInGroup, key, ((MailMessage) item).getSendDate());
			}
		}
		return super.createPositionKey(converter, position, positionInGroup, key);
	}
}
