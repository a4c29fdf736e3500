package com.alreria.partyline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

/**
 * Runs the app from MainActivity against the server stand-in, started fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    StandInServer server;

    @Before
    public void startServer() throws IOException {
        server = StandInServer.start(80, 9000, 9001);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Fragment shown(MainActivity activity) {
        idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(activity)));
        return screen.cast(shown(activity));
    }

    /** Waits for a shown dialog whose title or message contains the text. */
    static AlertDialog waitForAlert(String text) {
        waitFor("alert " + text, () -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && dialogText(d).contains(text);
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String dialogText(AlertDialog d) {
        ShadowAlertDialog s = shadowOf(d);
        return s.getTitle() + " " + s.getMessage();
    }

    /** Taps a dialog button and lets what it starts run. */
    static void tap(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /** Taps an item of an action sheet by its label. */
    static void pick(AlertDialog d, String item) {
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Sets up an account on the server directly (gender 1 male, born 30 years ago); returns its userID. */
    static long account(String username, String password, String displayName) throws IOException {
        String body = "{\"username\":\"" + username + "\",\"password\":\"" + password + "\",\"displayName\":\""
                + displayName + "\",\"birthYear\":\"" + (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 30)
                + "\",\"gender\":\"1\",\"profilePicture\":\"\"}";
        String answer = http("newUser2", body);
        return Long.parseLong(answer.replaceAll(".*\"userID\":\"?(\\d+).*", "$1"));
    }

    /** A request to the server stand-in, as the app makes it: GET with a query, or POST with a JSON body. */
    static String http(String path, String jsonBody) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("partyline.host", "127.0.0.1") + "/" + path).openConnection();
        if (jsonBody != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A plain HTTP server on the app's host: it answers every request with the reply and keeps the bodies it gets. */
    static HttpServer plainServer(String reply, List<String> bodies) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("partyline.host", "127.0.0.1")), 0), 0);
        s.createContext("/", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        return s;
    }

    static String base(HttpServer s) {
        return "http://" + s.getAddress().getHostString() + ":" + s.getAddress().getPort() + "/";
    }

    /** Logs in through the base and log-in screens and waits for home. */
    static HomeScreenFrag logIn(MainActivity activity, String username, String password) {
        activity.goLogin(null);
        View login = waitForScreen(activity, LoginScreenFrag.class).getView();
        type(login, R.id.userNameField, username);
        type(login, R.id.passwordField, password);
        click(login, R.id.LoginPushed);
        return waitForScreen(activity, HomeScreenFrag.class);
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Clicks the first view that shows the text. */
    static void clickText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no view shows " + text, !found.isEmpty());
        found.get(0).performClick();
        idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }
}
