package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.Command;

/**
 * The parts of one server API: how responses are read, how the session is put into a request,
 * which host it goes to.
 */
public final class NetworkApi {

    private NetworkApi() {
    }

    public interface ApiInterfaceFactory {
        ApiInterface createApiInterface(String name);
    }

    public interface ApiInterface {
        ApiFactory getApiFactory();

        String getTokenType();
    }

    public interface ApiFactory {
        ConnectionFactory createConnectionFactory(NetworkCommand.NetworkResponse response, NetworkCommand.ResponseDelegate delegate);

        NetworkCommand.ResponseDelegate createResponseDelegate(NetworkCommand command);

        RequestListener createRequestListener(NetworkCommand command);

        HostProvider createHostProvider(Context context);

        Command<?, CommandStatus<?>> createCommand(Context context, String prefsKey);
    }

    /**
     * Puts the session into the request.
     */
    public interface RequestListener {
        void onPrepareUrl(Uri.Builder params) throws NetworkCommand.BadSessionException;

        void onPrepareConnection(URLConnection conn) throws NetworkCommand.BadSessionException;
    }
}
