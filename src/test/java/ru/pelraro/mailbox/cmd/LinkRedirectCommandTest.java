/*
 * Runs the link redirect command synchronously against a local HTTP server on a free loopback
 * port. /track sends a relative redirect to /hop, /hop redirects to a market link, and /missing
 * answers 404. The tests therefore cover a two-hop chain that ends outside the web, and an error
 * reply.
 */
package ru.pelraro.mailbox.cmd;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LinkRedirectCommandTest {

    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/track", exchange -> redirect(exchange, "/hop"));
        mServer.createContext("/hop", exchange -> redirect(exchange, "market://details?id=com.example"));
        mServer.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void followsRedirectsUntilTheLinkLeavesTheWeb() {
        // onExecute is called directly with null executors, so the whole redirect chain runs on
        // the test thread.
        Object result = new LinkRedirectCommand(RuntimeEnvironment.getApplication(), mBase + "/track").onExecute(null);

        assertTrue(result instanceof CommandStatus.OK);
        assertEquals("market://details?id=com.example", ((CommandStatus.OK<?>) result).getData());
    }

    @Test
    public void anErrorAnswerGivesAnErrorStatus() {
        Object result = new LinkRedirectCommand(RuntimeEnvironment.getApplication(), mBase + "/missing").onExecute(null);

        assertFalse(result instanceof CommandStatus.OK);
    }

    private static void redirect(com.sun.net.httpserver.HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        // A length of -1 sends the headers with no body; the Location header gives the client the
        // next hop.
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}
