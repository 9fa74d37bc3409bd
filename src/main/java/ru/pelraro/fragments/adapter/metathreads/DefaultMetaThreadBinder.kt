/*
 * Always renders a meta-thread as its domain list; context is unused and the configuration only
 * decides bolding of unread senders.
 */
package ru.pelraro.fragments.adapter.metathreads

import android.content.Context
import ru.pelraro.mailbox.content.Configuration
import ru.pelraro.mailbox.content.MetaThread

class DefaultMetaThreadBinder : MetaThreadDomainsBinder() {

    override fun bind(viewBinder: MetaThreadViewBinder, context: Context, item: MetaThread, configuration: Configuration) {
        bindDomains(viewBinder, configuration, item)
    }
}
