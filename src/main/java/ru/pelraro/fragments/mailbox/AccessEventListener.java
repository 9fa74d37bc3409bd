/*
 * Callback contract that receives a BaseAccessEvent, on top of the DetachableEventHost contract.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.BaseAccessEvent;

public interface AccessEventListener extends DetachableEventHost {
	void onAccessEvent(BaseAccessEvent event);
}
