/*
 * Shows up to three subject lines instead of the domain list when the subjects flag is on and the
 * thread has at most three domains; otherwise falls back to bindDomains.
 */
package ru.pelraro.fragments.adapter.metathreads

import android.content.Context
import android.view.View
import com.my.mail.R
import ru.pelraro.mailbox.content.Configuration
import ru.pelraro.mailbox.content.MetaThread

class SubjectsMetaThreadBinder : MetaThreadDomainsBinder() {
    override fun bind(viewBinder: MetaThreadViewBinder, context: Context, item: MetaThread, configuration: Configuration) {
        // One iterator is shared by the three bindSubject calls, so each slot receives the next
        // domain in order.
        val subjects = item.lastDomains.iterator()
        if (configuration.isMetaThreadDomainsSubjectEnabled && item.lastDomains.size <= 3) {
            viewBinder.domainsView.visibility = View.GONE

            val subjectsContainer = viewBinder.subjectsContainer
            subjectsContainer.visibility = View.VISIBLE

            // A lone domain may fill up to three lines in the first slot; with two or three
            // domains every slot gets one line.
            val subjectMaxLines = if (item.lastDomains.size == 1) 3 else 1
            viewBinder.bindSubject(context, R.id.first_metathread_subject, subjects, item, subjectMaxLines)
            viewBinder.bindSubject(context, R.id.second_metathread_subject, subjects, item, 1)
            viewBinder.bindSubject(context, R.id.third_metathread_subject, subjects, item, 1)
        } else {
            bindDomains(viewBinder, configuration, item)
        }
    }

    companion object
}
