/*
 * Runs whole calls through the app's screens, with a WirePeer on the other end of the network and
 * the test server holding accounts, friends and credits. A fake microphone feeds a sine tone and a
 * speaker listener keeps the loudest sample the app plays, so voice in each direction is judged by
 * peaks above 3000 or below 300. Each test logs in through matchScreen, goes through matching,
 * approval, the call and its end, then uses after to wait for the old Matcher's delayed shut-down
 * and check that its sockets are gone. waitLive moves the main looper's clock so the screens'
 * delayed Handler steps fire, and server state is read back through login.
 */
package com.alreria.partyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

public class CallTest extends AppTest {

    /**
     * Set by matchScreen; it stays null if a test fails before then, and stopAudio then has
     * nothing to tear down.
     */
    MainActivity activity;
    /**
     * The listener writes this from the audio thread while the test thread reads it, so it is
     * volatile.
     */
    volatile int appPeak;
    final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> appPeak = Math.max(appPeak, WirePeer.peakOf(data));

    /** The microphone gives a tone, one block per read, paced like a real one; the speaker keeps its peak. */
    @Before
    public void microphoneAndSpeaker() {
        // Each read sleeps 10 ms and fills the samples with 6000 times sin(πi/16), a wave with a
        // 32-sample period whose amplitude of 6000 is well over the 3000 threshold; on interrupt
        // it returns 0 samples.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++)
                    samples[offset + i] = (short) (6000 * Math.sin(Math.PI * i / 16));
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void stopAudio() {
        // The source and listener are static in the shadows, so they are cleared to keep them out
        // of the next test.
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        if (activity == null)
            return;
        // a match left open would keep its sockets and audio running into later tests
        activity.ourMain.tearDown();
        if (activity.ourMain.ourMatcher != null)
            activity.ourMain.ourMatcher.shutDown();
    }

    /** waitFor with the main looper's clock running along, so the screens' Handler timers fire. */
    static void waitLive(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Unlike idle, idleFor moves the looper's clock forward 20 ms on each poll, so
            // postDelayed steps come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String login(String user) {
        try {
            // The login answer is the account as the server holds it; tests search its JSON text
            // for ratings, credits and friend requests.
            return http("login?username=" + user + "&password=pw&udid=x", null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits for a list dialog (multiAlertARC) that offers the item. */
    static AlertDialog listWith(String item) {
        waitFor("a list with " + item, () -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // getItems is null for message dialogs, so only list dialogs can match.
            return d != null && d.isShowing() && shadowOf(d).getItems() != null && Arrays.asList(shadowOf(d).getItems()).contains(item);
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Logs the account in and opens the match screen from home. */
    View matchScreen(String user) throws Exception {
        activity = start();
        // The EnterButton on home opens the match screen.
        click(logIn(activity, user, "pw").getView(), R.id.EnterButton);
        return waitForScreen(activity, MatchViewFrag.class).getView();
    }

    @Test
    public void callCarriesVoiceBothWaysAndHangUpEndsItOnBothSides() throws Exception {
        long bob = account("bob", "pw", "Bob");
        account("ann", "pw", "Ann");
        View match = matchScreen("ann");
        click(match, R.id.AgeEnd1);
        // Tapping AgeEnd1 raises the adults-only notice, which must be dismissed before going on.
        tap(waitForAlert("Adults can only match with people 18 or over."), DialogInterface.BUTTON_POSITIVE);
        click(match, R.id.femaleSwitch);
        click(match, R.id.connectButton);
        assertEquals("Waiting for match . . .", text(waitForScreen(activity, MatchingScreenFrag.class).getView(), R.id.credittype));
        // A second of looper time lets the matching screen's delayed steps run before the peer is
        // made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Matcher matcher = activity.ourMain.ourMatcher;
        // With false here the status below is STATUSCONNECTED, while the true used in the picture
        // test gives STATUSRELAYCONNECTED.
        try (WirePeer peer = new WirePeer(activity.ourMain.key, bob, "Bob", false)) {
            View approval = waitForScreen(activity, MatchApprovalFrag.class).getView();
            assertEquals("Bob (Female)", text(approval, R.id.nameMatched));
            assertEquals("3", text(approval, R.id.nameRated));
            assertEquals(Matcher.matchStatusCodes.STATUSCONNECTED.ordinal(), matcher.status);
            click(approval, R.id.acceptButton);
            waitFor("the app's approval at the peer", () -> peer.heard.contains("aprv"));
            // The call screen comes only after the app has sent "aprv" and the peer answers with
            // it.
            peer.say = "aprv";
            ConversationViewFrag call = waitForScreen(activity, ConversationViewFrag.class);

            peer.talking = true;
            // Both waits must pass, so voice has to flow both ways.
            waitLive("the peer's voice at the app's AudioTrack", () -> appPeak > 3000);
            waitLive("the app's microphone at the peer", () -> peer.peak() > 3000);

            click(call.getView(), R.id.muteButton);
            peer.talking = false;
            peer.listen();
            // The first ten packets after muting may still carry audio captured before the mute;
            // only the second window, counted from the next listen, is held under 300.
            waitLive("audio sent before muting", () -> peer.packets() >= 10);
            peer.listen();
            appPeak = 0;
            waitLive("muted audio", () -> peer.packets() >= 10);
            assertTrue("muted, yet the peer heard " + peer.peak(), peer.peak() < 300);
            // The peer has stopped talking, so the app's speaker must be quiet too.
            assertTrue(appPeak < 300);

            click(call.getView(), R.id.emotionsButton);
            // Item 5 of the sound list is a laugh; it must be played locally and also reach the
            // peer.
            call.soundList.performItemClick(null, 5, 5);
            waitLive("the laugh at the app's AudioTrack", () -> appPeak > 3000);
            waitLive("the laugh at the peer", () -> peer.peak() > 3000);

            click(call.getView(), R.id.speakerButton);
            assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
            // Eight seconds of looper time bring up the icebreaker with one of the app's own
            // questions and set the call duration label.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            assertEquals(View.VISIBLE, call.icebreak.getVisibility());
            assertTrue(Arrays.asList(activity.ourMain.IceBreakers).contains(call.IceQuestion.getText().toString()));
            assertTrue(call.callDurationLabel.getText().toString().startsWith("Call Duration: "));

            click(call.getView(), R.id.addButton);
            tap(waitForAlert("Friend Added"), DialogInterface.BUTTON_POSITIVE);
            click(call.getView(), R.id.hangupButton);
            tap(waitForAlert("End Call?"), DialogInterface.BUTTON_POSITIVE);
            View review = waitForScreen(activity, ConversationReviewFrag.class).getView();
            waitFor("the hang-up at the peer", () -> peer.heard.contains("decl"));
            // the match shuts down 3 s later; till then none of the microphone goes out
            Thread.sleep(200);
            peer.listen();
            Thread.sleep(1000);
            // In the second after hanging up the peer must get no audio packets at all.
            assertEquals(0, peer.packets());
            assertEquals("Review for: Bob", text(review, R.id.nametextView));
            click(review, R.id.option3);
            click(review, R.id.addFriendSwitch);
            // Setting the count one below COUNTFORREVIEW makes this review reach it, so the rating
            // prompt appears; the negative button turns it down.
            subs_objective.setDefault(matcher.COUNTFORREVIEW - 1, "conversationCount");
            click(review, R.id.DoneReviewButton);
            tap(waitForAlert("Rate PartyLine"), DialogInterface.BUTTON_NEGATIVE);
            after(matcher, MatchViewFrag.class);
            // option3 must reach the server as rating 1, and the friend switch must leave a
            // request from Ann's userID in Bob's friendRequests.
            waitFor("the rating and the friend request at the server", () -> login("bob").contains("\"rating\":\"1\"")
                    && login("bob").contains("friendRequests\":[{\"" + activity.ourMain.login.userID));
        }
    }

    @Test
    public void pictureCrossesTheRelayToTheViewerAndThePeersHangUpEndsTheCall() throws Exception {
        long bob = account("bob", "pw", "Bob");
        long ann = account("ann", "pw", "Ann");
        // Both accounts are friends with each other, so the add button reports them as already
        // friends.
        http("addFriend?userID=" + ann + "&remoteID=" + bob, null);
        http("addFriend?userID=" + bob + "&remoteID=" + ann, null);
        click(matchScreen("ann"), R.id.connectButton);
        Matcher matcher = activity.ourMain.ourMatcher;
        try (WirePeer peer = new WirePeer(activity.ourMain.key, bob, "Bob", true)) {
            click(waitForScreen(activity, MatchApprovalFrag.class).getView(), R.id.acceptButton);
            assertEquals(Matcher.matchStatusCodes.STATUSRELAYCONNECTED.ordinal(), matcher.status);
            peer.say = "aprv";
            ConversationViewFrag call = waitForScreen(activity, ConversationViewFrag.class);
            click(call.getView(), R.id.addButton);
            tap(waitForAlert("Already Friends"), DialogInterface.BUTTON_POSITIVE);

            call.soundList.performItemClick(null, 0, 0);
            pick(listWith("Buy This Sound"), "Buy This Sound");
            // The buy path has to end in the not-completed alert under the test runner, after
            // which the same sound can still be previewed.
            tap(waitForAlert("Purchase Not Completed"), DialogInterface.BUTTON_POSITIVE);
            appPeak = 0;
            call.soundList.performItemClick(null, 0, 0);
            pick(listWith("Preview"), "Preview");
            waitLive("the preview at the app's AudioTrack", () -> appPeak > 3000);

            // Random pixels from a fixed seed compress poorly, so the JPEG is sizable and the same
            // on every run.
            BufferedImage image = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
            Random noise = new Random(1);
            for (int x = 0; x < 240; x++)
                for (int y = 0; y < 180; y++)
                    image.setRGB(x, y, noise.nextInt());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            Uri picture = Uri.parse("content://partyline.test/picture/7");
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg.toByteArray()));
            // A cursor with no rows gives the app no file path for the URI, so it has to read the
            // picture through the URI's input stream.
            shadowOf(activity.getContentResolver()).setCursor(picture, new BaseCursor() {
                @Override
                public int getCount() {
                    return 0;
                }
            });
            click(call.getView(), R.id.photoButton);
            pick(listWith("Library"), "Library");
            ShadowActivity.IntentForResult library = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, library.intent.getAction());
            // The picker's result carries the registered URI back to the app.
            shadowOf(activity).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(picture));
            tap(waitForAlert("Picture Received"), DialogInterface.BUTTON_POSITIVE);
            ImageView shown = (ImageView) call.pw.getContentView().findViewById(R.id.touchImageView);
            // The popup viewer must show the picture at the width it was sent with, 240.
            assertEquals(240, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

            // back closes the viewer; a camera that left its photo file unwritten gives the picture by the result's URI
            PopupWindow viewer = call.pw;
            View decor = viewer.getContentView().getRootView();
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(viewer.isShowing());
            // The camera file is never written, so the picture can only come from the result's
            // URI.
            call.CurrentPhoto = new File(activity.getCacheDir(), "JPEG_unwritten.jpg");
            call.onActivityResult(ConversationViewFrag.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, new Intent().setData(picture));
            tap(waitForAlert("Picture Received"), DialogInterface.BUTTON_POSITIVE);
            assertTrue(call.pw.isShowing());

            peer.say = "decl";
            // The peer's "decl" must set conversationEnded; a second of looper time then lets the
            // ended alert appear.
            waitFor("the peer's hang-up", () -> matcher.conversationEnded);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            tap(waitForAlert("Conversation Ended"), DialogInterface.BUTTON_POSITIVE);
            after(matcher, ConversationReviewFrag.class);
        }
    }

    @Test
    public void pickedCallTakesACreditAtApprovalAndEvery15sAndEndsWhenTheyRunOut() throws Exception {
        long bob = account("bob", "pw", "Bob");
        long ann = account("ann", "pw", "Ann");
        // A device token and availability make Bob show up in Ann's Pick My Match list.
        http("deviceToken?userID=" + bob + "&deviceToken=t", null);
        http("makeAvailable?userID=" + bob + "&isAvailable=1&availableMinutes=10", null);
        click(matchScreen("ann"), R.id.pickButton);
        AlertDialog list = waitForAlert("Pick My Match");
        assertEquals("Bob", ((PickPerson) list.getListView().getAdapter().getItem(0)).name);
        shadowOf(list).clickOnItem(0);
        waitForScreen(activity, MatchingScreenFrag.class);
        Matcher matcher = activity.ourMain.ourMatcher;
        try (WirePeer peer = new WirePeer(activity.ourMain.key, bob, ann, "Bob", false)) {
            click(waitForScreen(activity, MatchApprovalFrag.class).getView(), R.id.acceptButton);
            waitFor("the app's approval at the peer", () -> peer.heard.contains("aprv"));
            peer.say = "aprv";
            ConversationViewFrag call = waitForScreen(activity, ConversationViewFrag.class);
            // After approval the server shows one friend credit left, and the app's login copy
            // agrees.
            waitFor("the approval's credit at the server", () -> login("ann").contains("\"friendCredits\":\"1\""));
            assertEquals(1, activity.ourMain.login.friendCredits);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            // Fifteen seconds of looper time take one more credit, leaving 0, yet the call goes
            // on.
            assertEquals(0, activity.ourMain.login.friendCredits);
            waitFor("the timer's credit at the server", () -> login("ann").contains("\"friendCredits\":\"0\""));
            assertFalse(call.callEnded);
            // The next fifteen seconds find no credit left, so the app hangs up and the peer hears
            // "decl".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            waitFor("the hang-up at the peer", () -> peer.heard.contains("decl"));
            after(matcher, ConversationReviewFrag.class);
        }
    }

    @Test
    public void backFromTheMatchingScreenStopsItsStatusPoll() throws Exception {
        account("ann", "pw", "Ann");
        click(matchScreen("ann"), R.id.connectButton);
        waitForScreen(activity, MatchingScreenFrag.class);
        Matcher alone = activity.ourMain.ourMatcher;
        activity.onBackPressed();
        waitForScreen(activity, HomeScreenFrag.class);
        waitFor("the match time to run out", () -> {
            // matchTimeout is forced to 0 on each poll until the Matcher gives up and reaches
            // STATUSNOMATCH.
            alone.matchTimeout = 0;
            return alone.status == Matcher.matchStatusCodes.STATUSNOMATCH.ordinal();
        });
        Thread.sleep(1500);
        // 1.5 s later home must still be shown; a status poll still running would have moved the
        // app to another screen.
        assertTrue("a poll left running took the app to " + shown(activity), shown(activity) instanceof HomeScreenFrag);
    }

    /**
     * A long display name checks that the approval label shows the whole name followed by the
     * gender.
     */
    static final String LONGNAME = "Bob Alexander Maximilian Fitzgerald-Johnson";

    @Test
    public void cancelDeclineApprovalTimeoutAndNoMatchReturnToTheMatchScreen() throws Exception {
        long bob = account("bob", "pw", LONGNAME);
        account("ann", "pw", "Ann");
        View match = matchScreen("ann");
        click(match, R.id.connectButton);
        Matcher matcher = activity.ourMain.ourMatcher;
        // Cancelling while matching returns to the match screen.
        click(waitForScreen(activity, MatchingScreenFrag.class).getView(), R.id.CancelBtn);
        match = after(matcher, MatchViewFrag.class);
        try (WirePeer peer = new WirePeer(activity.ourMain.key, bob, LONGNAME, false)) {
            click(match, R.id.connectButton);
            matcher = activity.ourMain.ourMatcher;
            View approval = waitForScreen(activity, MatchApprovalFrag.class).getView();
            assertEquals(LONGNAME + " (Female)", text(approval, R.id.nameMatched));
            peer.say = "decl";
            // The peer's "decl" during approval brings the declined alert and a return to the
            // match screen.
            tap(waitForAlert("Other Person Declined"), DialogInterface.BUTTON_POSITIVE);
            match = after(matcher, MatchViewFrag.class);
        }
        // The approval time is static, so it is shortened for the timeout case to fire within
        // waitFor's limit and restored in finally so later tests get the normal value.
        MatchApprovalFrag.MATCHAPPROVALTIME = 2;
        try (WirePeer peer = new WirePeer(activity.ourMain.key, bob, "Bob", false)) {
            click(match, R.id.connectButton);
            matcher = activity.ourMain.ourMatcher;
            waitForScreen(activity, MatchApprovalFrag.class);
            tap(waitForAlert("Approval Timeout"), DialogInterface.BUTTON_POSITIVE);
            match = after(matcher, MatchViewFrag.class);
        } finally {
            MatchApprovalFrag.MATCHAPPROVALTIME = 30;
        }
        click(match, R.id.connectButton);
        Matcher alone = activity.ourMain.ourMatcher;
        // No peer is present here, so forcing the timeout leads to the no-match alert.
        waitFor("the match time to run out", () -> {
            alone.matchTimeout = 0;
            return alone.status == Matcher.matchStatusCodes.STATUSNOMATCH.ordinal();
        });
        tap(waitForAlert("No Match"), DialogInterface.BUTTON_POSITIVE);
        after(alone, MatchViewFrag.class);
    }

    /** The screen the app went to, once the match left behind has run its delayed shut-down. */
    <T extends Fragment> View after(Matcher left, Class<T> screen) {
        View shown = waitForScreen(activity, screen).getView();
        // Three seconds of looper time cover the Matcher's delayed shut-down, after which both of
        // its sockets must be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(left.remoteSocket == null && left.udpSocket == null);
        return shown;
    }
}
