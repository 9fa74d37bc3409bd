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

/** The mail service stand-in over HTTP on loopback, without the app. */
public class MailServiceStubTest {

    private MailServiceStub mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new MailServiceStub().start();
        mServer.addAccount("alice@mail.test", "secret");
        mServer.addAccount("bob@mail.test", "pw");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void sentMessageIsInSentAndInRecipientInbox() throws Exception {
        String alice = token("alice@mail.test", "secret");
        post("api/v1/messages/send", "token=" + alice + "&to=bob@mail.test&subject=Hi&body=Hello");

        Map<?, ?> inbox = body(post("api/v1/messages", "folder=0&token=" + token("bob@mail.test", "pw")));
        Map<?, ?> sent = body(post("api/v1/messages", "folder=500000&token=" + alice));

        assertEquals("Hi", ((Map<?, ?>) ((List<?>) inbox.get("messages")).get(0)).get("subject"));
        assertEquals(true, ((Map<?, ?>) ((List<?>) inbox.get("messages")).get(0)).get("unread"));
        assertEquals(1L, sent.get("total"));
    }

    @Test
    public void wrongPasswordAndUnknownSessionAreRefused() throws Exception {
        Map<?, ?> login = (Map<?, ?>) Json.parse(post("token", "grant_type=password&username=alice@mail.test&password=bad"));
        Map<?, ?> list = (Map<?, ?>) Json.parse(post("api/v1/messages", "folder=0&token=nosuch"));

        assertEquals("invalid_credentials", login.get("error"));
        assertEquals(403L, list.get("status"));
    }

    private String token(String login, String password) throws Exception {
        Map<?, ?> answer = (Map<?, ?>) Json.parse(post("token", "grant_type=password&username=" + login + "&password=" + password));
        return (String) answer.get("access_token");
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
