package ru.pelraro.mailbox.cmd;

/**
 * A step that gets the parameters of the ad requests; in an advertising chunk load the AppsFlyer
 * parameters are read after it (see {@link GetNewAdvertisingChunkCommand}).
 */
public abstract class GetAdParamsCommand<P, R> extends Command<P, R> {

    public GetAdParamsCommand(P params) {
        super(params);
    }
}
