package com.my.mail.stubserver;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The filter endpoints of the mail service stand-in: a filter routes incoming mail until removed. */
public class MailServiceStubFiltersTest {

    private MailServiceStub mServer;
    private String mToken;

    @Before
    public void setUp() throws Exception {
        mServer = new MailServiceStub().start();
        mServer.addAccount("alice@mail.test", "secret");
        Map<?, ?> answer = (Map<?, ?>) Json.parse(post("token", "grant_type=password&username=alice@mail.test&password=secret"));
        mToken = (String) answer.get("access_token");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void filterMovesMatchingMailUntilRemoved() throws Exception {
        String id = String.valueOf(body(post("api/v1/filters/add", "folder=950&mark_read=1&from=shop@ads.test&token=" + mToken)).get("id"));
        mServer.deliver("alice@mail.test", 0L, "shop@ads.test", "Sale", "Buy");

        Map<?, ?> spam = body(post("api/v1/messages", "folder=950&token=" + mToken));
        assertEquals(false, ((Map<?, ?>) ((List<?>) spam.get("messages")).get(0)).get("unread"));

        body(post("api/v1/filters/remove", "ids=" + id + "&token=" + mToken));
        mServer.deliver("alice@mail.test", 0L, "shop@ads.test", "Sale 2", "Buy");

        assertEquals(1L, body(post("api/v1/messages", "folder=0&token=" + mToken)).get("total"));
        assertEquals(0, ((List<?>) body(post("api/v1/filters", "token=" + mToken)).get("filters")).size());
    }

    @Test
    public void removingUnknownFilterIsNotFound() throws Exception {
        Map<?, ?> json = (Map<?, ?>) Json.parse(post("api/v1/filters/remove", "ids=77&token=" + mToken));

        assertEquals(404L, json.get("status"));
        assertEquals("filter_not_exist", ((Map<?, ?>) json.get("body")).get("error"));
    }

    private static Map<?, ?> body(String envelope) {
        Map<?, ?> json = (Map<?, ?>) Json.parse(envelope);
        assertEquals(200L, json.get("status"));
        return (Map<?, ?>) json.get("body");
    }

    private String post(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + mServer.getHost() + "/" + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
