/*
 * Drives the app's credit flows end to end against the test server: buying credit packs with
 * billing paid or unpaid, the free email and post offers, and posting credits earned on the
 * device. Each test makes an account whose balance the assertions treat as starting at 2, reaches
 * the credits screen through credits(), and checks the balance three ways: the login's
 * friendCredits field, the unpostedCredits default, and serverCredits(). The static paid flag is
 * switched off after every test.
 */
package com.alreria.partyline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;

import billing.PlayBilling;

public class CreditsTest extends AppTest {

    /** The address book: contact 7 has one e-mail address. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true reports the provider as loaded when Robolectric sets it up.
         */
        public boolean onCreate() { return true; }
        /**
         * Answers every query the same way whatever the URI or selection text. The cursor takes
         * the caller's projection, and a row is added only when the first selection argument is
         * "7". The projection must have exactly one column, because addRow needs one value per
         * column. Any other id gives an empty cursor.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if ("7".equals(args[0])) c.addRow(new Object[] {"pal@example.com"});
            return c;
        }
        /**
         * Type lookups and writes do nothing and report no result.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * setPaid is a static switch, so a paid test would otherwise leave billing paid for whichever
     * test runs next.
     */
    @After
    public void unpay() {
        PlayBilling.setPaid(false);
    }

    /**
     * Logs in from the start screen, taps Get Credits on home and returns the credits screen's
     * view once it shows. The account must already exist.
     */
    static View credits(MainActivity a) {
        click(logIn(a, "ann", "pw").getView(), R.id.GetCreditsButton);
        return waitForScreen(a, BuyFriendsFrag.class).getView();
    }

    /**
     * Needs the credits screen to be showing. Opens the Free Credits chooser and picks the entry
     * labelled which, leaving the caller to wait for what that choice shows.
     */
    static void offer(MainActivity a, String which) {
        click(waitForScreen(a, BuyFriendsFrag.class).getView(), R.id.freeButton);
        pick(waitForAlert("Free Credits"), which);
    }

    static long serverCredits(long id) {
        try {
            // Adding zero credits leaves the balance as it is, while the reply still carries it.
            // The greedy leading .* keeps the last friendCredits value, and the optional quote
            // accepts a string or a number: a reply ending "friendCredits":"127"} yields 127. If
            // the field is missing, replaceAll returns the whole reply and parseLong throws
            // NumberFormatException.
            return Long.parseLong(http("addFriends?userID=" + id + "&credits=0", null).replaceAll(".*\"friendCredits\":\"?(\\d+).*", "$1"));
        } catch (IOException e) {
            // Made unchecked so that callers, including the lambdas passed to waitFor, need not
            // handle IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Throws ClassCastException if id names a view that is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidPurchaseTellsTheUserAndChangesNothing() throws IOException {
        long id = account("ann", "pw", "Ann");
        MainActivity a = start();
        click(credits(a), R.id.buyButton);
        // unpay() left billing unpaid, so the 5-credit pack is refused.
        pick(waitForAlert("friend to friend credits"), "5 Credits - $0.99");
        waitForAlert("Purchase Not Completed");
        // No view of the balance moves: it stays at the starting 2, and unpostedCredits is still
        // unset.
        assertEquals(2, a.ourMain.login.friendCredits);
        assertEquals("", a.ourMain.subs_objectives.getDefaultValue("unpostedCredits"));
        assertEquals(2, serverCredits(id));
    }

    @Test
    public void paidPurchaseAddsThePackOnTheServerAndUnlocksSounds() throws IOException {
        long id = account("ann", "pw", "Ann");
        MainActivity a = start();
        // With paid set the purchase goes through: 2 starting credits plus the 125-credit pack
        // gives the 127 checked here.
        PlayBilling.setPaid(true);
        click(credits(a), R.id.buyButton);
        pick(waitForAlert("friend to friend credits"), "125 Credits - $9.99");
        waitForAlert("Purchase Complete");
        assertEquals(127, a.ourMain.login.friendCredits);
        // The server total and the reset of unpostedCredits to "0" are polled, since they may land
        // after the alert.
        waitFor("credits on the server", () -> serverCredits(id) == 127);
        waitFor("unposted cleared", () -> "0".equals(a.ourMain.subs_objectives.getDefaultValue("unpostedCredits")));

        // setDefaultValue takes the value first and the key second, so this names growl as the
        // sound being bought. The single-sound product marks only that sound as owned, and only
        // the all-sounds product sets AllSoundsPurchased.
        a.ourMain.subs_objectives.setDefaultValue("growl", "purchasingSoundName");
        a.purchaseItem("onesoundproduct");
        assertEquals(1, subs_objective.getDefault("growl"));
        assertEquals(0, subs_objective.getDefault("AllSoundsPurchased"));
        a.purchaseItem("allsoundsproduct");
        assertEquals(1, subs_objective.getDefault("AllSoundsPurchased"));
    }

    @Test
    public void emailOfferAddsThePickedContactAndCreditsReachTheServer() throws IOException {
        // Registers the fake address book under the contacts authority, so the app's lookup of the
        // picked contact is answered by Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        long id = account("ann", "pw", "Ann");
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        credits(a);
        offer(a, "Email");
        waitForAlert("Choose Recipients");
        View compose = waitForScreen(a, ComposeFrag.class).getView();
        assertEquals("Email to Friends", text(compose, R.id.titleLabel));

        click(compose, R.id.AddButton);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The picker is answered with contact 7, the only id the fake provider knows, so its one
        // address must appear in the recipient field.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("pal@example.com", text(compose, R.id.contactView));

        click(compose, R.id.MessageButton);
        assertEquals(Intent.ACTION_SEND, shadowOf(a).getNextStartedActivity().getAction());
        // Pausing and resuming imitates coming back from the mail app, after which the offer pays
        // 1 credit: 2 plus 1 gives 3.
        c.pause().resume();
        waitForAlert("received 1 free credits");
        assertEquals("1", a.ourMain.subs_objectives.getDefaultValue("emailOffer"));
        assertEquals(3, a.ourMain.login.friendCredits);
        // The server total is only awaited after leaving the credits screen.
        click(waitForScreen(a, BuyFriendsFrag.class).getView(), R.id.backButton);
        waitFor("credits on the server", () -> serverCredits(id) == 3);
    }

    @Test
    public void facebookIsMissingAndTwitterOfferCanBeUsedOnce() throws IOException {
        account("ann", "pw", "Ann");
        MainActivity a = start();
        credits(a);
        // No such app is installed under Robolectric, so this choice only shows the install
        // prompt.
        offer(a, "Facebook");
        waitForAlert("Facebook app must be installed");

        // Backing out of the compose screen does not use up the offer. A second try can still send
        // and pay 5 credits, so 2 + 5 = 7.
        offer(a, "Twitter");
        View compose = waitForScreen(a, ComposeFrag.class).getView();
        assertEquals("Post to Twitter", text(compose, R.id.titleLabel));
        click(compose, R.id.BackButton);

        offer(a, "Twitter");
        click(waitForScreen(a, ComposeFrag.class).getView(), R.id.MessageButton);
        waitForAlert("received 5 free credits");
        assertEquals(7, a.ourMain.login.friendCredits);

        // Once the offer has been sent, a third try is refused and the credits screen stays up.
        offer(a, "Twitter");
        waitForAlert("Offer Unavailable");
        waitForScreen(a, BuyFriendsFrag.class);
    }

    @Test
    public void composeScreenSurvivesRecreation() throws IOException {
        account("ann", "pw", "Ann");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        credits(c.get());
        offer(c.get(), "Twitter");
        waitForScreen(c.get(), ComposeFrag.class);
        // After recreation the app comes back on the home screen, not on the compose screen.
        c.recreate();
        waitForScreen(c.get(), HomeScreenFrag.class);
    }

    @Test
    public void creditsEarnedOnTheDeviceArePostedWhenHomeIsShown() throws IOException {
        long id = account("ann", "pw", "Ann");
        MainActivity a = start();
        // Seeds 4 credits that were earned on the device but not yet posted. Value comes first,
        // key second.
        a.ourMain.subs_objectives.setDefaultValue("4", "unpostedCredits");
        HomeScreenFrag home = logIn(a, "ann", "pw");
        // Showing home posts them: the server holds 2 + 4 = 6 and the counter drops to "0".
        waitFor("unposted cleared", () -> "0".equals(a.ourMain.subs_objectives.getDefaultValue("unpostedCredits")));
        assertEquals(6, serverCredits(id));

        click(home.getView(), R.id.hamburger);
        pick(waitForAlert("Menu"), "Log Out");
        // Logging in again must not post the 4 a second time, so both totals stay at 6.
        logIn(a, "ann", "pw");
        assertEquals(6, a.ourMain.login.friendCredits);
        assertEquals(6, serverCredits(id));
    }
}
