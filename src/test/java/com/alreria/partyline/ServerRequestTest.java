package com.alreria.partyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * The request helpers that no screen uses yet: serverRequest and HttpSend's form and JSON body sends.
 */
public class ServerRequestTest extends AppTest {

    @Test
    public void serverRequestHandsTheAnswerOfAGetAndAPostToItsHandler() throws IOException {
        long ann = account("ann", "pw", "Ann");
        MainActivity activity = start();
        List<Map<String, String>> answers = new CopyOnWriteArrayList<>();
        serverRequest login = new serverRequest(activity);
        login.startRequest(serverRequest.ServerFunctionCodes.SERVERLOGIN.ordinal(), Map.of("username", "ann", "password", "pw"), 0, answers::add);
        waitFor("the login answer", () -> answers.size() == 1);
        assertEquals("" + ann, answers.get(0).get("userID"));
        assertFalse(login.checkSessionStatus(answers.get(0)));

        new serverRequest(activity).startRequest(serverRequest.ServerFunctionCodes.SERVERUPDATEACCOUNT.ordinal(),
                Map.of("userID", "" + ann, "displayName", "Ann \"A\", 2nd"), 0, answers::add);
        waitFor("the update answer", () -> answers.size() == 2);
        assertEquals("1", answers.get(1).get("result"));
        assertTrue(http("login?username=ann&password=pw", null).contains("\"displayName\":\"Ann \\\"A\\\", 2nd\""));
    }

    @Test
    public void formSendPostsEveryFieldInMemoryOrThroughItsBodyFileAndHandsOnTheAnswer() throws IOException {
        MainActivity activity = start();
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer page = plainServer("{\"result\":\"1\"}", bodies);
        try {
            List<Map<String, String>> answers = new CopyOnWriteArrayList<>();
            List<Map<String, String>> form = List.of(Map.of("name", "a", "value", "one"),
                    Map.of("name", "b", "value", "two", "mimeType", "text/plain"));
            new HttpSend(activity.ourMain).sendToURL(base(page) + "form", form, false, false, null, answers::add);
            waitFor("the answer to the send from memory", () -> answers.size() == 1);
            new HttpSend(activity.ourMain).sendToURL(base(page) + "form", form, true, false, null, answers::add);
            waitFor("the answer to the send from the body file", () -> answers.size() == 2);
            assertEquals(List.of(Map.of("result", "1"), Map.of("result", "1")), answers);
            for (String body : bodies)
                assertTrue(body, body.contains("name=\"a\"\r\n\r\none\r\n--") && body.contains("name=\"b\"\r\nContent-Type: text/plain\r\n\r\ntwo\r\n--"));
            assertEquals(bodies.get(0), bodies.get(1));
        } finally {
            page.stop(0);
        }
    }
}
