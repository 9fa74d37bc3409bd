/*
 * Base for meta-thread row binders: subclasses implement bind, and bindDomains is the shared
 * domain-list rendering. bindDomains joins lastDomains with ", " into one styled text, hides the
 * subjects container and shows the domains view. With the bold-domains flag on, each domain equal
 * to the name of an unread last sender is drawn bold and black.
 */
package ru.pelraro.fragments.adapter.metathreads

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import ru.pelraro.mailbox.content.Configuration
import ru.pelraro.mailbox.content.MetaThread

abstract class MetaThreadDomainsBinder {
    abstract fun bind(viewBinder: MetaThreadViewBinder, context: Context, item: MetaThread, configuration: Configuration)

    open fun bindDomains(holder: MetaThreadViewBinder, configuration: Configuration, item: MetaThread) {
        val domains = SpannableStringBuilder()
        var i = item.lastDomains.iterator()
        // With the flag off the set is empty, so no domain is bolded; matching is an exact string
        // comparison of domain and sender name.
        val boldDomains = if (configuration.isMetaThreadBoldDomainsEnabled) collectUnreadSenderNames(item.lastSenders) else emptySet()
        // An empty domain list leaves the text empty, yet the domains view is still shown.
        if (i.hasNext()) {
            appendDomain(i.next(), domains, boldDomains)
            while (i.hasNext()) {
                // The separator goes before every domain but the first, so no trailing comma
                // appears.
                domains.append(", ")
                appendDomain(i.next(), domains, boldDomains)
            }
        }

        holder.getSubjectsContainer().visibility = View.GONE

        val domainsView = holder.domainsView
        domainsView.visibility = View.VISIBLE
        domainsView.text = domains
    }

    private fun appendDomain(domain: String, domains: SpannableStringBuilder, boldDomains: Set<String>) {
        val start = domains.length
        domains.append(domain)
        if (boldDomains.contains(domain)) {
            // Span covers only the domain just appended: for ["a.com", "b.com"] with "b.com"
            // unread, "b.com" spans 7 to 12 and the ", " before it stays plain.
            domains.setSpan(StyleSpan(Typeface.BOLD), start, domains.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            domains.setSpan(ForegroundColorSpan(Color.BLACK), start, domains.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    private fun collectUnreadSenderNames(lastSenders: List<MetaThread.LastSender>): HashSet<String> {
        val boldDomains = HashSet<String>()
        for (sender in lastSenders) {
            if (sender.isUnread) {
                boldDomains.add(sender.name)
            }
        }
        return boldDomains
    }
}
