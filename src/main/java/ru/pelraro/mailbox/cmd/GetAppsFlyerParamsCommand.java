/*
 * Reads the placement id, a second distributor id and the install campaign id from the Context
 * held as this command's params, and stores each one through the matching Distributors setter. It
 * logs the first two ids and runs on the single FILE_IO executor. The value it returns is always a
 * fresh NoOpCommand.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.Distributors;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GetAppsFlyerParamsCommand")
public class GetAppsFlyerParamsCommand extends Command {
    private static final Log log = Log.getLog(GetAppsFlyerParamsCommand.class);

    public GetAppsFlyerParamsCommand(Context context) {
        super(context);
    }

    @Override
    protected Object onExecute(CommandExecutors pools) {
        return loadParams(pools);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors pools) {
        return pools.getSingleCommandExecutor("FILE_IO");
    }

    protected NoOpCommand loadParams(CommandExecutors pools) {
        String placementId = Distributors.getPlacementId((Context) getParams());
        String pubNativeId = Distributors.getPubNativeId((Context) getParams());
        Distributors.setPlacementId(placementId);
        Distributors.setPubNativeId(pubNativeId);
        Distributors.setInstallCampaignId(Distributors.getInstallCampaignId((Context) getParams()));
        log.d("placementId : " + placementId);
        log.d("pubNativeId : " + pubNativeId);
        // Never null, which is what the advertising chain's result != null check needs before it
        // moves on to reading stored ads parameters.
        return new NoOpCommand();
    }
}
