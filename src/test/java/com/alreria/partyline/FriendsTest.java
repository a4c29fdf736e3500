/*
 * Exercises the social side of the app against the test server and its match socket. It covers the
 * friends screen's add, approve and delete actions, friend calls pushed to the callee, how pushes
 * are shown in the foreground, in the background and after close, going online and offline,
 * picking a match, recent conversations, and two list views. Tests seed state through account()
 * and http(), drive screens through the static helpers at the bottom, and read the server back to
 * confirm each change. Pushes the server sends are collected in server.pushes and replayed into
 * the app by deliver().
 */
package com.alreria.partyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class FriendsTest extends AppTest {

    @After
    public void resetStatics() {
        // completionHandler is static and outlives the activity, so it is cleared to keep one
        // test's handler out of the next.
        subs_objective.completionHandler = null;
    }

    @Test
    public void friendsScreenAddsApprovesDeletesAndRefreshes() throws Exception {
        long ann = account("ann", "pw", "Ann");
        long bob = account("bob", "pw", "Bob");
        account("carl", "pw", "Carl");
        long dave = account("dave", "pw", "Dave");
        // This request is made before the app loads, so it is part of the first load of the lists.
        http("addFriend?userID=" + bob + "&username=ann", null);
        MainActivity activity = start();
        FriendsViewFrag friends = menu(activity, logIn(activity, "ann", "pw"), "Friends", FriendsViewFrag.class);
        View screen = friends.getView();
        // The progress bar turning INVISIBLE is taken as the sign that the lists have loaded.
        waitFor("the lists", () -> friends.progressBar1.getVisibility() == View.INVISIBLE);

        // This request arrives after the load, so the requests tab still shows only the earlier
        // one until Refresh fetches again.
        http("addFriend?userID=" + dave + "&username=ann", null);
        click(screen, R.id.option2);
        assertEquals(List.of("Bob"), names(friends.myTableView));
        click(screen, R.id.refreshButton);
        waitFor("Dave's request after Refresh", () -> names(friends.myTableView).equals(List.of("Bob", "Dave")));

        // An unknown username gets User Not Found. A real one gets Friend Requested and appears in
        // the sent requests under option3, where deleting it empties the list.
        addFriend(screen, "nobody");
        tap(waitForAlert("User Not Found"), AlertDialog.BUTTON_POSITIVE);
        addFriend(screen, "carl");
        tap(waitForAlert("Friend Requested"), AlertDialog.BUTTON_POSITIVE);
        click(screen, R.id.option3);
        waitFor("Carl among our requests", () -> names(friends.myTableView).equals(List.of("Carl")));
        friends.myTableView.performItemClick(null, 0, 0);
        pick(latest(), "Delete");
        tap(waitForAlert("Friend Deleted"), AlertDialog.BUTTON_POSITIVE);
        waitFor("our request gone", () -> names(friends.myTableView).isEmpty());

        // Approving the pending request makes the two accounts friends, and the other account's
        // login reply confirms it.
        click(screen, R.id.option2);
        friends.myTableView.performItemClick(null, 0, 0);
        pick(latest(), "Approve");
        tap(waitForAlert("Bob is now your friend"), AlertDialog.BUTTON_POSITIVE);
        click(screen, R.id.option1);
        waitFor("Bob among friends", () -> names(friends.myTableView).equals(List.of("Bob")));
        assertTrue(http("login?username=bob&password=pw", null).contains("\"friends\":[{\"" + ann + "\":\"Ann\"}]"));

        // A blank Friend put at the front of the local list shifts the positions, so the row is
        // found by name before it is clicked.
        activity.ourMain.friends.add(0, new Friend());
        click(screen, R.id.option1);
        int bobRow = names(friends.myTableView).indexOf("Bob");
        friends.myTableView.performItemClick(null, bobRow, bobRow);
        waitForAlert("Call Bob?");
    }

    @Test
    public void friendNamesKeepTheirCommasAndColons() throws Exception {
        long ann = account("ann", "pw", "Ann");
        // The display name holds a comma and a colon, and it must reach the list unchanged.
        long bob = account("bob", "pw", "Bob, Jr.: the 2nd");
        // Each account adds the other by id, which the test expects to make them friends with no
        // approval on screen.
        http("addFriend?userID=" + ann + "&remoteID=" + bob, null);
        http("addFriend?userID=" + bob + "&remoteID=" + ann, null);
        MainActivity activity = start();
        FriendsViewFrag friends = menu(activity, logIn(activity, "ann", "pw"), "Friends", FriendsViewFrag.class);
        waitFor("Bob among friends", () -> names(friends.myTableView).equals(List.of("Bob, Jr.: the 2nd")));
    }

    @Test
    public void friendCallPushesTheCalleeWhoseAppAnswersFromTheBroadcast() throws Exception {
        long ann = account("ann", "pw", "Ann");
        long bob = account("bob", "pw", "Bob");
        http("addFriend?userID=" + ann + "&remoteID=" + bob, null);
        http("addFriend?userID=" + bob + "&remoteID=" + ann, null);
        // Registering the callee's device token gives the server a target for the call push.
        http("deviceToken?userID=" + bob + "&deviceToken=bobs-phone", null);
        MainActivity activity = start();
        FriendsViewFrag friends = menu(activity, logIn(activity, "ann", "pw"), "Friends", FriendsViewFrag.class);
        waitFor("Bob among friends", () -> names(friends.myTableView).equals(List.of("Bob")));
        friends.myTableView.performItemClick(null, 0, 0);
        tap(waitForAlert("Call Bob?"), AlertDialog.BUTTON_POSITIVE);
        MatchingScreenFrag calling = waitForScreen(activity, MatchingScreenFrag.class);
        assertEquals("Friend Call", calling.titleLabel.getText().toString());
        // The push is recorded on the test server, and its t field must carry the caller's id.
        waitFor("the push to Bob", () -> !server.pushes.isEmpty());
        Map<String, String> push = server.pushes.get(0);
        assertEquals("bobs-phone", push.get("deviceToken"));
        assertEquals("" + ann, push.get("t"));
        // After hanging up, the caller goes back to friends, then home, then logs out, so the
        // callee can log in on the same activity.
        hangUp(calling);
        waitForScreen(activity, FriendsViewFrag.class);
        activity.onBackPressed();
        menu(activity, waitForScreen(activity, HomeScreenFrag.class), "Log Out", BaseScreenFrag.class);

        logIn(activity, "bob", "pw");
        // Replaying the exact push the server recorded makes the callee's app ask whether to
        // answer.
        deliver(push);
        tap(waitForAlert("Ann is calling you"), AlertDialog.BUTTON_POSITIVE);
        MatchingScreenFrag answering = waitForScreen(activity, MatchingScreenFrag.class);
        assertEquals("Friend Call", answering.titleLabel.getText().toString());
        // The caller's id must be the little-endian long at byte 12 of the matcher's data. A
        // friend call spends no friend credits.
        assertEquals(ann, ByteBuffer.wrap(activity.ourMain.ourMatcher.matchData).order(ByteOrder.LITTLE_ENDIAN).getLong(12));
        assertFalse(activity.ourMain.ourMatcher.usesFriendCredits);
        hangUp(answering);
    }

    @Test
    public void pushIsShownInFrontPoppedUpInBackgroundAndSavedForTheNextStart() throws Exception {
        account("ann", "pw", "Ann");
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = running.get();
        logIn(activity, "ann", "pw");
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // In the foreground, a push with f set to "0" starts NotifyActivity. Building that
        // activity from the started intent shows the message alert, and no notification is posted.
        deliver(Map.of("f", "0", "from", "bob", "dispname", "Bob", "message", "hello"));
        Intent notify = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(NotifyActivity.class, notify).setup();
        waitForAlert("Received from Bob: hello");
        assertEquals(0, shadowOf(notices).size());

        // Once paused, the app posts a notification for the push and still queues a NotifyActivity
        // intent carrying the text. Answering the alert clears the notification and starts
        // MainActivity.
        running.pause();
        deliver(Map.of("f", "0", "from", "bob", "dispname", "Bob", "message", "later"));
        assertEquals("Received from Bob: later", shadowOf(shadowOf(notices).getAllNotifications().get(0)).getContentText());
        assertEquals("Received from Bob: later", shadowOf(app).getNextStartedActivity().getStringExtra(NotifyActivity.Message));
        tap(waitForAlert("Received from Bob: later"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, shadowOf(notices).size());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the activity destroyed, a push leaves one notification and starts MainActivity. A
        // push with no f field is shown the same way.
        running.stop().destroy();
        deliver(Map.of("f", "0", "from", "bob", "dispname", "Bob", "message", "closed"));
        assertEquals(1, shadowOf(notices).size());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        deliver(Map.of("from", "bob", "dispname", "Bob", "message", "no kind"));
        assertEquals("Received from Bob: no kind", shadowOf(shadowOf(notices).getAllNotifications().get(0)).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // On a fresh start, the next started activity carries the message that came in while
        // paused. gotSavedOutMap stays 0, and BringToFront finishes as soon as it is set up.
        start();
        assertEquals("Received from Bob: later", shadowOf(app).getNextStartedActivity().getStringExtra(NotifyActivity.Message));
        assertEquals(0, subs_objective.getDefault("gotSavedOutMap"));
        assertTrue(Robolectric.buildActivity(BringToFront.class).setup().get().isFinishing());
    }

    @Test
    public void goingOnlineStoresTheExpiryAndGoingOfflineTellsTheServer() throws Exception {
        long ann = account("ann", "pw", "Ann");
        long bob = account("bob", "pw", "Bob");
        MainActivity activity = start();
        MatchViewFrag match = matchScreen(activity, logIn(activity, "ann", "pw"));
        // The test waits for a device token before using the switch, because a null token makes
        // going online fail, as the end of this test shows.
        waitFor("device token", () -> activity.ourMain.deviceToken != null);
        click(match.getView(), R.id.pickButton);
        // This alert is left open and answered further down.
        AlertDialog nobody = waitForAlert("Nobody is online");

        String urlBase = activity.ourMain.urlBase;
        // Pointing the base URL at port 1 of the same host makes the online request fail. That
        // must leave the switch off and isAvailable false.
        activity.ourMain.urlBase = "http://" + activity.ourMain.host + ":1/";
        goOnline(match);
        waitForAlert("Online Failed");
        assertFalse(match.onlineSwitch.isChecked() || activity.ourMain.login.isAvailable);

        activity.ourMain.urlBase = urlBase;
        // The third start and end age buttons pick the range the server then stores as 25 to 34.
        click(match.getView(), R.id.AgeStart3);
        click(match.getView(), R.id.AgeEnd3);
        // Choosing 1 hour must put the expiry one hour after a moment between these two clock
        // readings. With before at T, it lies in [T + 3600000, now + 3600000] milliseconds.
        long before = System.currentTimeMillis();
        goOnline(match);
        AlertDialog tip = waitForAlert("Online Enabled");
        tap(nobody, AlertDialog.BUTTON_POSITIVE); // runs that alert's own (empty) handler, not the tip's
        assertTrue(http("login?username=ann&password=pw", null).contains("\"isAvailableAgeStart\":\"25\",\"isAvailableAgeEnd\":\"34\""));
        assertEquals(34, activity.ourMain.login.availableAgeEnd);
        long expiry = subs_objective.getDefaultDateValue("notifyMeExpiration").getTime();
        assertTrue(expiry >= before + 3600000 && expiry <= System.currentTimeMillis() + 3600000);
        assertEquals("Online", match.onlineLabel.getText().toString());
        assertTrue(available(bob).contains("\"userID\":\"" + ann + "\""));

        // Switching off updates the label at once, and the server drops the user from the
        // available list later.
        match.onlineSwitch.performClick();
        assertEquals("Offline", match.onlineLabel.getText().toString());
        waitFor("offline on the server", () -> !available(bob).contains("\"userID\":\"" + ann + "\""));

        // Without a device token, switching on is refused with the push alert and the switch stays
        // off.
        activity.ourMain.deviceToken = null;
        match.onlineSwitch.performClick();
        waitForAlert("Push Notification are Disabled");
        assertFalse(match.onlineSwitch.isChecked());
        tap(tip, AlertDialog.BUTTON_POSITIVE); // "Don't Show Again", answered after later alerts
        // Don't Show Again stores the tip under KTTips, which holds one entry after this tap.
        assertEquals(1, subs_objective.GetDefaultMapValue("KTTips").size());
    }

    @Test
    public void pickMyMatchListsPeopleOnlineAndStartsAPickedCall() throws Exception {
        account("ann", "pw", "Ann");
        long bob = account("bob", "pw", "Bob");
        MainActivity activity = start();
        View match = matchScreen(activity, logIn(activity, "ann", "pw")).getView();
        click(match, R.id.pickButton);
        // Nobody is available yet, so the first pick only shows this alert.
        tap(waitForAlert("Nobody is online"), AlertDialog.BUTTON_POSITIVE);

        // The second account gets a picture, a device token and 30 available minutes, so it
        // appears in the pick list and can be pushed.
        http("updateAccount2", "{\"userID\":\"" + bob + "\",\"profilePicture\":\"" + jpeg() + "\"}");
        http("deviceToken?userID=" + bob + "&deviceToken=bobs-phone", null);
        http("makeAvailable?userID=" + bob + "&isAvailable=1&availableMinutes=30", null);
        click(match, R.id.pickButton);
        AlertDialog pickList = waitForAlert("Pick My Match");
        PickAdapter people = (PickAdapter) pickList.getListView().getAdapter();
        // The row is built only once person 0's picture has arrived.
        waitFor("Bob's picture", () -> people.clickPerson(0).pic != null);
        View row = people.getView(0, null, pickList.getListView());
        assertEquals("Bob", text(row, R.id.nameText));
        assertEquals("Male: Age 30", text(row, R.id.ageText));
        assertEquals("Rating: 0", text(row, R.id.ratingText));
        assertEquals(View.VISIBLE, row.findViewById(R.id.availableText).getVisibility());
        assertNotNull(((ImageView) row.findViewById(R.id.userPic)).getDrawable());

        // Picking the row starts a picked call, which unlike a friend call spends friend credits,
        // and pushes to the picked person's device.
        shadowOf(pickList).clickOnItem(0);
        MatchingScreenFrag matching = waitForScreen(activity, MatchingScreenFrag.class);
        assertEquals("Time for person to accept: ", matching.titleLabel.getText().toString());
        assertTrue(activity.ourMain.ourMatcher.isPickedMatch && activity.ourMain.ourMatcher.usesFriendCredits);
        waitFor("the push to Bob", () -> !server.pushes.isEmpty());
        assertEquals("bobs-phone", server.pushes.get(0).get("deviceToken"));
        hangUp(matching);
    }

    @Test
    public void recentConversationsListTheLastMonthAndEachRowsFriendButtonActs() throws Exception {
        long ann = account("ann", "pw", "Ann");
        long bob = account("bob", "pw", "Bob");
        long carl = account("carl", "pw", "Carl");
        long dave = account("dave", "pw", "Dave");
        // Set-up gives three relationships: mutual friends, a request received from the third
        // account, and none with the fourth. talked() then records a conversation with each.
        http("addFriend?userID=" + ann + "&remoteID=" + bob, null);
        http("addFriend?userID=" + bob + "&remoteID=" + ann, null);
        http("addFriend?userID=" + carl + "&remoteID=" + ann, null);
        talked(ann, bob);
        talked(ann, carl);
        talked(ann, dave);
        MainActivity activity = start();
        RecentConversationsFrag recent = menu(activity, logIn(activity, "ann", "pw"), "Recent Conversations", RecentConversationsFrag.class);
        waitFor("three conversations", () -> recent.adapter.getCount() == 3);

        // Expected rows in list order, which is the reverse of the talked() order. Each row lists
        // the name, the status, the button label, the confirm alert and the result alert; the loop
        // presses each button and accepts both alerts.
        String[][] rows = {{"Dave", "Not Friends", "Add Friend", "Verify Friend Request", "Friend Requested"},
                {"Carl", "Request Received", "Approve Friend", "Verify Approve Friend", "Friend Requested"},
                {"Bob", "Friends", "Delete Friend", "Verify Delete Friend", "Friend Deleted"}};
        for (int i = 0; i < rows.length; i++) {
            View row = recent.adapter.getView(i, null, recent.myTableView);
            assertEquals(rows[i][0], text(row, R.id.name));
            assertEquals(rows[i][1], text(row, R.id.friends));
            assertEquals(rows[i][2], text(row, R.id.approve));
            click(row, R.id.approve);
            tap(waitForAlert(rows[i][3]), AlertDialog.BUTTON_POSITIVE);
            tap(waitForAlert(rows[i][4]), AlertDialog.BUTTON_POSITIVE);
        }
        // Afterwards the server has the former requester as a friend and the former friend gone.
        // There are no pending requests, and the fourth account is awaiting approval.
        assertTrue(http("login?username=ann&password=pw", null).contains("\"friends\":[{\"" + carl
                + "\":\"Carl\"}],\"friendRequests\":[],\"unverifiedFriends\":[{\"" + dave + "\":\"Dave\"}]"));

        // Checks that the pending state follows the bound view. row is rebound to position 2 and
        // pressed, and other, first bound to position 2, is rebound to position 0 while the
        // confirm alert is open.
        View row = recent.adapter.getView(0, null, recent.myTableView);
        View other = recent.adapter.getView(2, null, recent.myTableView);
        recent.adapter.getView(2, row, recent.myTableView);
        click(row, R.id.approve);
        AlertDialog verify = waitForAlert("invite Bob");
        recent.adapter.getView(0, other, recent.myTableView);
        synchronized (server) { // holds the server's answer back
            tap(verify, AlertDialog.BUTTON_POSITIVE);
            // While the answer is held back, only the view bound to the pressed row has its button
            // disabled.
            assertTrue(other.findViewById(R.id.approve).isEnabled() && !row.findViewById(R.id.approve).isEnabled());
        }
        tap(waitForAlert("Bob has been requested"), AlertDialog.BUTTON_POSITIVE);
        waitFor("the button enabled again", () -> row.findViewById(R.id.approve).isEnabled());
    }

    @Test
    public void contactListShowsARowForEachPersonWithTheirAvailability() {
        MainActivity activity = start();
        ListView list = new ListView(activity);
        // isBusy "0" shows Online and "1" shows Busy.
        list.setAdapter(new ContactListAdapter(activity, List.of(
                Map.of("userID", "1", "displayName", "Ann", "age", "30", "gender", "0", "rating", "1", "isBusy", "0", "profilePicture", ""),
                Map.of("userID", "2", "displayName", "Bob", "age", "30", "gender", "1", "rating", "0", "isBusy", "1", "profilePicture", ""))));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Online", text(list.getAdapter().getView(0, null, list), R.id.availableText));
        assertEquals("Busy", text(list.getAdapter().getView(1, null, list), R.id.availableText));
    }

    /**
     * Native graphics mode draws real pixels, so the outline can be read back from the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void segmentDrawsItsOutline() {
        SmallSegmented segment = new SmallSegmented(RuntimeEnvironment.getApplication());
        segment.layout(0, 0, 40, 20);
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        segment.draw(new Canvas(bitmap));
        // At mid-height y = 10, the edge pixel differs from its inner neighbour on both sides: x 0
        // and 1 on the left, x 39 and 38 on the right. So something is drawn at each side of the
        // 40-pixel width.
        assertNotEquals(bitmap.getPixel(1, 10), bitmap.getPixel(0, 10));
        assertNotEquals(bitmap.getPixel(38, 10), bitmap.getPixel(39, 10));
    }

    /**
     * Opens the home menu, picks item by label and waits for a screen of the given class.
     */
    static <T extends Fragment> T menu(MainActivity activity, HomeScreenFrag home, String item, Class<T> screen) {
        click(home.getView(), R.id.hamburger);
        pick(latest(), item);
        return waitForScreen(activity, screen);
    }

    /**
     * latest() reads whichever dialog is current, so the picture prompt must be answered before
     * the duration prompt.
     */
    static void goOnline(MatchViewFrag match) {
        match.onlineSwitch.performClick();
        pick(latest(), "Continue Without Picture");
        pick(latest(), "1 hour");
    }

    static MatchViewFrag matchScreen(MainActivity activity, HomeScreenFrag home) {
        click(home.getView(), R.id.EnterButton);
        return waitForScreen(activity, MatchViewFrag.class);
    }

    /**
     * Types the username into the Add a Friend dialog and confirms it. The result alert is left to
     * the caller.
     */
    static void addFriend(View friendsScreen, String username) {
        click(friendsScreen, R.id.addButton);
        AlertDialog input = waitForAlert("Add a Friend");
        type(input.getWindow().getDecorView(), 99887766, username);
        tap(input, AlertDialog.BUTTON_POSITIVE);
    }

    /** Cancels the match and lets its delayed shutdown close the socket, whose loop holds the app's request queue. */
    static void hangUp(MatchingScreenFrag matching) {
        click(matching.getView(), R.id.CancelBtn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns the last dialog Robolectric tracked, cast to AlertDialog. It is meant to be called
     * right after an action that opens one.
     */
    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * A list with no adapter yet gives an empty result. Each entry is the item's toString, not the
     * row's drawn text.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(list.getAdapter().getItem(i).toString());
        return names;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Lists the users the asking account sees as available. IOException is made unchecked so
     * waitFor conditions can call this.
     */
    static String available(long asking) {
        try {
            return http("getAvailable?userID=" + asking, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A blank 8 by 8 RGB image encoded as JPEG and then as Base64, the form the profile update
     * sends.
     */
    static String jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Delivers a push as the device gets it: the GCM broadcast, its receiver, then the service it starts. */
    static void deliver(Map<String, String> push) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Each push field becomes a string extra on the broadcast.
        for (Map.Entry<String, String> e : push.entrySet())
            intent.putExtra(e.getKey(), e.getValue());
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        // The first idle lets the receiver run and start the service, whose intent is then taken
        // and handled directly. The second idle runs what handling posted to the main looper.
        idle();
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        idle();
    }

    /** Two accounts meet on the match server at the wire level, which records their conversation. */
    static void talked(long a, long b) throws Exception {
        // Both sockets bind to free local ports and are closed when the method ends.
        try (DatagramSocket sa = new DatagramSocket(); DatagramSocket sb = new DatagramSocket()) {
            waitForMatch(sa, a);
            waitForMatch(sb, b);
            // Only the first socket waits, for up to 5 s, for one packet from the server. If none
            // comes, receive throws SocketTimeoutException and the test fails.
            sa.setSoTimeout(5000);
            sa.receive(new DatagramPacket(new byte[512], 512));
        }
    }

    /**
     * Sends a single packet and returns without reading any reply.
     */
    static void waitForMatch(DatagramSocket s, long userID) throws IOException {
        ByteBuffer info = ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN);
        // A 38-byte little-endian record with the user id at offset 4 and fixed values at the
        // other offsets.
        info.putInt(0, 1567).putLong(4, userID).putInt(26, 30).put(33, (byte) 18).put(34, (byte) 255).put(36, (byte) 'x').put(37, (byte) '|');
        byte[] data = new FBEncryptorAES().encryptData(info.array(), "partyline-stand-in-packet-key-32".getBytes(), null);
        ByteBuffer p = ByteBuffer.allocate(data.length + 1).put((byte) 1).put(data);
        s.send(new DatagramPacket(p.array(), p.capacity(), InetAddress.getByName(System.getProperty("partyline.host", "127.0.0.1")), 9000));
    }
}
