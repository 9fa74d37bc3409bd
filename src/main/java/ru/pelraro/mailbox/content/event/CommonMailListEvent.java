/*
 * Loads the common mail list for a container identified by a Long id. The use case comes from the
 * data manager's loadCommonMailList, using the container id and meta-thread flag held in this
 * event's params.
 */
package ru.pelraro.mailbox.content.event;

import java.util.List;

import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.usecase.LoadItemsUseCase;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "CommonMailListEvent", logLevel = Level.D)
public class CommonMailListEvent extends CommonMailItemsEvent<Long> {

    private static final long serialVersionUID = -5653365328438054256L;

    public CommonMailListEvent(MailItemsReceiverFragment fragment, Params<Long> params) {
        super(fragment, params);
    }

    @Override
    protected LoadItemsUseCase<Long, List<MailListItem<?>>> createUseCase(AccessCallBackHolder accessCallBackHolder, DataManager dataManager) {
        // The params are the ones given at construction; launchCommonListEvent fills them with its
        // containerId and metaThreadAllowed.
        return dataManager.loadCommonMailList(accessCallBackHolder, getParams().getContainerId(), getParams().isMetaThreadAllowed());
    }
}
