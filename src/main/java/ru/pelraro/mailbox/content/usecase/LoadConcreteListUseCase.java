/*
 * Specializes the generic item-list loader for one container of mail items of type `T`, keyed by
 * `ID`, and delivers each result as a `MailItemsHolder<T>`.
 */
package ru.pelraro.mailbox.content.usecase;

import ru.pelraro.mailbox.content.BaseEntityRepository;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.ObservableContent;
import ru.pelraro.mailbox.content.UseCaseAccessor;

public class LoadConcreteListUseCase <T extends MailItem<?>, ID> extends LoadItemsUseCase<ID, MailItemsHolder<T>> {

    public LoadConcreteListUseCase(ObservableContent observableContent, UseCaseAccessor useCaseAccessor,
                                   DataManager dataManager, EntityManager<T, ID> entityManager, int itemCount,
                                   ID id, boolean allowMetaThreads) {
        // The repository is a `BaseEntityRepository` whose cache loading goes through a
        // `ConcreteCacheLoaderDelegate` built from the same accessor, entity manager and data
        // manager. `itemCount` becomes both the page size and the initial window in the
        // superclass.
        super(observableContent, itemCount, id, allowMetaThreads, new BaseEntityRepository<>(useCaseAccessor, entityManager,
                dataManager, new ConcreteCacheLoaderDelegate<>(useCaseAccessor, entityManager, dataManager)));
    }
}
