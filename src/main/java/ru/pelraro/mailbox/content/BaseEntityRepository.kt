/*
 * Adapts an entity manager and a cache loader delegate to the EntityRepository interface. Cached
 * loads go straight to the delegate, whose results are passed to the caller's listener unchanged.
 * Refreshes and paging run inside the use-case accessor, which supplies the access callback holder
 * that each request builder receives. Completion is reported through a wrapper that turns header
 * events into the caller's success and error callbacks.
 */
package ru.pelraro.mailbox.content

import ru.pelraro.mailbox.cmd.server.RequestInitiator
import ru.pelraro.mailbox.content.usecase.CacheLoaderDelegate

class BaseEntityRepository<T : Any, ID, R>(private val accessor: UseCaseAccessor,
                                           private val entityManager: EntityManager<T, ID>,
                                           private val dataManager: DataManager,
                                           private val cacheLoaderDelegate: CacheLoaderDelegate<ID, R>) : EntityRepository<ID, R> {

    override fun getContentTypes(): Array<String> = cacheLoaderDelegate.contentTypes

    override fun load(containerId: ID, isForeground: Boolean, limit: Int, listener: EntityRepository.LoadListener<R>) {
        cacheLoaderDelegate.load(containerId, isForeground, limit, CacheLoaderDelegate.Listener { id, entities, isUseChecked, state ->  listener.onLoaded(id, entities, isUseChecked, state) })
    }

    override fun refresh(containerId: ID, limit: Int, isForeground: Boolean, listener: EntityRepository.RequestListener) {
        accessor.access(object : AccessibilityAction {
            override fun access(holder: AccessCallBackHolder) {
                // Foreground refreshes are tagged MANUAL and others STANDARD; the new-emails
                // counter is reset only when the cache shows pending new mail.
                entityManager.refresh(containerId)
                        .withAccessCallBack(holder)
                        .withCompleteCallback(createCallback(listener))
                        .requestInitiator(if (isForeground) RequestInitiator.MANUAL else RequestInitiator.STANDARD)
                        .resetNewEmailsCounter(shouldResetNewEmailsCounter())
                        .limit(limit)
                        .load()
            }
        })
    }

    override fun loadMore(containerId: ID, offset: Int, limit: Int, listener: EntityRepository.RequestListener) {
        accessor.access(object : AccessibilityAction {
            override fun access(holder: AccessCallBackHolder) {
                // Paging is always tagged MANUAL, whatever the caller's foreground state, and
                // never resets the new-emails counter.
                entityManager.getMore(containerId, offset)
                        .withAccessCallBack(holder)
                        .withCompleteCallback(createCallback(listener))
                        .requestInitiator(RequestInitiator.MANUAL)
                        .limit(limit)
                        .load()
            }
        })
    }

    /**
     * True only if the cached meta thread for the active login and current folder exists and has a
     * positive new-emails count; a missing entry, a null count or zero gives false.
     */
    private fun shouldResetNewEmailsCounter(): Boolean {
        val login = dataManager.activeLogin ?: ""
        return dataManager.metaThreadManager.getMetaThreadFromCache(login, dataManager.currentFolderId)?.newEmailsCount?.takeIf { it > 0 } != null
    }

    private fun createCallback(listener: EntityRepository.RequestListener): DataManager.Callback<DataManager.HeaderEventListener> =
            DataManager.Callback { it.call(ListenerWrapper(listener)) }

    /**
     * Drops the id passed to onSuccess, because the caller's listener takes no arguments.
     */
    internal class ListenerWrapper(private var listener: EntityRepository.RequestListener) : DataManager.HeaderEventListener {
        override fun onSuccess(id: Long) {
            listener.onSuccess()
        }

        override fun onError(error: HeaderEventError, recoverable: Boolean) {
            listener.onError(error, recoverable)
        }
    }
}
