/*
 * Robolectric tests that drive MainActivity through logging in, creating, editing and logging out
 * of an account, against the server reached through AppTest's account and http helpers. Each test
 * acts as a user would, typing into fields, clicking buttons, tapping alert buttons and picking
 * dialog items. It then waits for the expected screen or alert and checks both what it shows and
 * what the server now reports. The static helpers at the end read views, fill and submit the
 * account form, poll the server for a device token and build a test PNG.
 */
package com.alreria.partyline;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;

public class AccountTest extends AppTest {

    @Test
    public void logInWithWrongPasswordAlertsThenGoesHomeRegistersTokenAndRemembers() throws IOException {
        // account creates the user on the server and returns its ID, which tokenRegistered uses
        // later.
        long id = account("alice01", "secret1", "Alice");
        MainActivity activity = start();
        activity.goLogin(null);
        View login = waitForScreen(activity, LoginScreenFrag.class).getView();
        type(login, R.id.userNameField, "alice01");
        type(login, R.id.passwordField, "wrong1");
        click(login, R.id.LoginPushed);
        // A wrong password must raise Invalid Login and leave the same login view usable for the
        // retry.
        tap(waitForAlert("Invalid Login"), BUTTON_POSITIVE);

        type(login, R.id.passwordField, "secret1");
        // Turning on the remember switch is what brings the login screen back prefilled at the
        // end.
        click(login, R.id.rememberSwitch);
        click(login, R.id.LoginPushed);
        View home = waitForScreen(activity, HomeScreenFrag.class).getView();
        assertEquals("alice01 (Alice)", text(home, R.id.nametype));
        // A new account starts with 2 credits and a rating of 0.
        assertEquals("Credits: 2", text(home, R.id.credittype));
        assertEquals("Rating: 0", text(home, R.id.ratingtype));
        // Logging in registers a push token with the server, checked through makeAvailable.
        tokenRegistered(id);

        click(home, R.id.GetCreditsButton);
        waitForScreen(activity, BuyFriendsFrag.class);
        activity.goHome();
        click(waitForScreen(activity, HomeScreenFrag.class).getView(), R.id.EnterButton);
        waitForScreen(activity, MatchViewFrag.class);

        // Reopening the login screen shows the remembered username and password, with the switch
        // still on.
        activity.goLogin(null);
        login = waitForScreen(activity, LoginScreenFrag.class).getView();
        assertEquals("alice01", text(login, R.id.userNameField));
        assertEquals("secret1", text(login, R.id.passwordField));
        assertTrue(((ToggleButton) login.findViewById(R.id.rememberSwitch)).isChecked());
    }

    @Test
    public void logInAlertsForMissingFieldsAndDisabledDevice() throws IOException {
        MainActivity activity = start();
        long bad = account("badguy1", "secret1", "Bad");
        account("alice01", "secret1", "Alice");
        // Logs badguy1 in with this device's udid and gives it a -5 rating. The test expects the
        // server then to refuse logins from this device, so alice01 gets Device Disabled.
        http("login?username=badguy1&password=secret1&udid=" + activity.ourMain.udid, null);
        http("updateRating?userID=" + bad + "&feedback=-5", null);
        activity.goLogin(null);
        View login = waitForScreen(activity, LoginScreenFrag.class).getView();
        // The checks run in order, an empty username first and then an empty password, each with
        // its own alert.
        click(login, R.id.LoginPushed);
        tap(waitForAlert("Username Required"), BUTTON_POSITIVE);
        type(login, R.id.userNameField, "alice01");
        click(login, R.id.LoginPushed);
        tap(waitForAlert("Password Required"), BUTTON_POSITIVE);
        type(login, R.id.passwordField, "secret1");
        click(login, R.id.LoginPushed);
        tap(waitForAlert("Device Disabled"), BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof LoginScreenFrag);
    }

    @Test
    public void createAccountChecksAgeShowsTermsAndLogsInWithTwoCredits() {
        MainActivity activity = start();
        clickText(waitForScreen(activity, BaseScreenFrag.class).getView(), "Create Account");
        CreateAccountFrag create = waitForScreen(activity, CreateAccountFrag.class);
        View form = create.getView();
        // Age 16 is refused with Age Required, and the same form is then corrected to 30.
        fill(form, "newbie_1", "Newbie", "secret1", "secret1", "16");
        click(form, R.id.maleSwitch);
        submit(activity, form, "Create");
        tap(waitForAlert("Age Required"), BUTTON_POSITIVE);

        type(form, R.id.ageNumber, "30");
        submit(activity, form, "View Terms of Use");
        assertEquals(View.VISIBLE, form.findViewById(R.id.WebFrame).getVisibility());
        // Terms of Use opens an in-form web frame showing the terms page, and the home button
        // hides it again without leaving the form.
        assertEquals("http://www.chatline.example/termsofuse.html", shadowOf(create.webView1).getLastLoadedUrl());
        click(form, R.id.HomeButton);
        assertEquals(View.GONE, form.findViewById(R.id.WebFrame).getVisibility());

        submit(activity, form, "Create");
        waitForAlert("Account Successfully Created");
        View home = waitForScreen(activity, HomeScreenFrag.class).getView();
        assertEquals("newbie_1 (Newbie)", text(home, R.id.nametype));
        assertEquals("Credits: 2", text(home, R.id.credittype));
        String answer = get("login?username=newbie_1&password=secret1");
        int born = Calendar.getInstance().get(Calendar.YEAR) - 30;
        // The server stores gender "1" for male and a birth year derived from the age, the current
        // year minus 30.
        assertTrue(answer, answer.contains("\"gender\":\"1\",\"birthYear\":\"" + born + "\""));
        tokenRegistered(activity.ourMain.login.userID);
        // Ends only when no thread has an HttpSend frame on its stack, so no request from this
        // test is still running when the next test starts.
        waitFor("the requests' threads to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(HttpSend.class.getName()))));
    }

    @Test
    public void logInAlertsWhenTheServerAnswersWithAPageThatIsNotJson() throws IOException {
        account("alice01", "secret1", "Alice");
        // A server that answers with an HTML page; pointing urlBase at it makes login receive text
        // that is not JSON, which must give Login Failed.
        HttpServer page = plainServer("<html>Service Unavailable</html>", new CopyOnWriteArrayList<>());
        try {
            MainActivity activity = start();
            activity.ourMain.urlBase = base(page);
            activity.goLogin(null);
            View login = waitForScreen(activity, LoginScreenFrag.class).getView();
            type(login, R.id.userNameField, "alice01");
            type(login, R.id.passwordField, "secret1");
            click(login, R.id.LoginPushed);
            tap(waitForAlert("Login Failed"), BUTTON_POSITIVE);
        } finally {
            // Stopped in finally so that a failing assertion still frees the server.
            page.stop(0);
        }
    }

    @Test
    public void createAccountRefusesEachInvalidValue() {
        MainActivity activity = start();
        activity.goCreateAccount(null);
        View form = waitForScreen(activity, CreateAccountFrag.class).getView();
        // Each row gives username, display name, password, repeated password, age and the expected
        // alert. Each row has one invalid value; in the first row it is the gender, which has not
        // yet been chosen.
        String[][] cases = {
                {"newbie_1", "Newbie", "secret1", "secret1", "30", "Gender Required"},
                {"short", "Newbie", "secret1", "secret1", "30", "Invalid Username"},
                {"new bie!", "Newbie", "secret1", "secret1", "30", "Invalid Username"},
                {"newbie_1", "", "secret1", "secret1", "30", "Display Name Required"},
                {"newbie_1", "A display name too long", "secret1", "secret1", "30", "Display Name Too Long"},
                {"newbie_1", "Shitty", "secret1", "secret1", "30", "Display Name Not Allowed"},
                {"newbie_1", "Newbie", "short", "short", "30", "Invalid Password"},
                {"newbie_1", "Newbie", "secret1", "secret2", "30", "Passwords Don't Match"}};
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3], c[4]);
            submit(activity, form, "Create");
            tap(waitForAlert(c[5]), BUTTON_POSITIVE);
            click(form, R.id.maleSwitch);
        }
    }

    @Test
    public void editAccountChangesNamePasswordAndPictureAndRefusesTakenUsername() throws IOException {
        account("alice01", "secret1", "Alice");
        account("bobby01", "secret1", "Bob");
        MainActivity activity = start();
        View home = logIn(activity, "alice01", "secret1").getView();
        click(home, R.id.hamburger);
        pick(latestDialog(), "Edit Account");
        View form = waitForScreen(activity, CreateAccountFrag.class).getView();
        // Edit Account in the menu sets editingAccount, and the form opens with the account's
        // stored age.
        assertEquals(true, activity.ourMain.editingAccount);
        assertEquals("30", text(form, R.id.ageNumber));
        type(form, R.id.userNameField, "bobby01");
        submit(activity, form, null);
        // Taking another user's username is refused with Username Already Exists.
        tap(waitForAlert("Username Already Exists"), BUTTON_POSITIVE);

        click(form, R.id.pictureButton);
        // The picture button must start an ACTION_PICK activity. The test then serves PNG bytes
        // for a content URI and returns that URI as the pick result.
        ShadowActivity.IntentForResult picking = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picking.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png()));
        shadowOf(activity).receiveResult(picking.intent, Activity.RESULT_OK, new Intent().setData(picture));

        type(form, R.id.userNameField, "alice01");
        type(form, R.id.displayNameField, "Alicia");
        type(form, R.id.passwordField, "secret2");
        type(form, R.id.repeatPasswordField, "secret2");
        submit(activity, form, null);
        tap(waitForAlert("Account Updated"), BUTTON_POSITIVE);
        home = waitForScreen(activity, HomeScreenFrag.class).getView();
        assertEquals("alice01 (Alicia)", text(home, R.id.nametype));
        String answer = get("login?username=alice01&password=secret2");
        // The server now answers the new password with the new display name and a pictures/ path
        // for the uploaded image.
        assertTrue(answer, answer.contains("\"displayName\":\"Alicia\"") && answer.contains("pictures/"));

        click(home, R.id.hamburger);
        pick(latestDialog(), "Edit Account");
        CreateAccountFrag edit = waitForScreen(activity, CreateAccountFrag.class);
        // Opening the editor again loads the stored picture into the profile view's background.
        waitFor("picture", () -> edit._profilePictureView.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void logOutShowsBaseNextStartAndRememberedLoginStartsHome() throws IOException {
        long id = account("alice01", "secret1", "Alice");
        MainActivity activity = start();
        activity.goLogin(null);
        View login = waitForScreen(activity, LoginScreenFrag.class).getView();
        type(login, R.id.userNameField, "alice01");
        type(login, R.id.passwordField, "secret1");
        click(login, R.id.rememberSwitch);
        click(login, R.id.LoginPushed);
        waitForScreen(activity, HomeScreenFrag.class);
        tokenRegistered(id);
        // Blanking the token on the server means the later tokenRegistered check proves that the
        // restarted activity registered again.
        http("deviceToken?userID=" + id + "&deviceToken=", null);

        // A new activity with the remembered login goes straight to home.
        activity = start();
        View home = waitForScreen(activity, HomeScreenFrag.class).getView();
        assertEquals("alice01 (Alice)", text(home, R.id.nametype));
        tokenRegistered(id);

        click(home, R.id.hamburger);
        pick(latestDialog(), "Log Out");
        waitForScreen(activity, BaseScreenFrag.class);
        // After logging out, even a fresh start shows the base screen, so the saved login is gone.
        waitForScreen(start(), BaseScreenFrag.class);
    }

    @Test
    public void savedLoginLoadsPictureAndMatchSettings() throws IOException {
        long id = account("alice01", "secret1", "Alice");
        // Sets up a picture, a token and match settings on the server before logging in.
        http("updateAccount2", "{\"userID\":\"" + id + "\",\"profilePicture\":\"" + Base64.getEncoder().encodeToString(png()) + "\"}");
        http("deviceToken?userID=" + id + "&deviceToken=t1", null);
        http("makeAvailable?userID=" + id + "&isAvailable=1&availableMinutes=5&matchMode=2&matchAgeStart=20&matchAgeEnd=40", null);
        MainActivity activity = start();
        logIn(activity, "alice01", "secret1");
        // A separate LoginInfo reads back what logIn saved: a picture URL under pictures/ named by
        // the ID, profile status 1, and the match mode 2 and ages 20 to 40 set through
        // makeAvailable.
        LoginInfo saved = new LoginInfo(activity.ourMain);
        saved.loadLogin();
        assertEquals(Arrays.asList("http://" + activity.ourMain.host + "/pictures/" + id + ".jpg", 1, 2, 20, 40), Arrays.asList(
                saved.profileURL, saved.profileStatus, saved.availableMatchMode, saved.availableAgeStart, saved.availableAgeEnd));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void fill(View form, String username, String displayName, String password, String repeat, String age) {
        type(form, R.id.userNameField, username);
        type(form, R.id.displayNameField, displayName);
        type(form, R.id.passwordField, password);
        type(form, R.id.repeatPasswordField, repeat);
        type(form, R.id.ageNumber, age);
    }

    /** The account screen's Submit; in create mode it then picks an item of the Verify Values dialog. */
    static void submit(MainActivity activity, View form, String verifyItem) {
        shadowOf(activity).setCurrentFocus(form.findViewById(R.id.userNameField));
        click(form, R.id.LoginPushed);
        // In edit mode null is passed, so no dialog item is picked.
        if (verifyItem != null)
            pick(latestDialog(), verifyItem);
    }

    /** The server holds a device token for the account once makeAvailable accepts it. */
    static void tokenRegistered(long userID) {
        // Polls because registration runs on a background thread; success shows as result "1" from
        // makeAvailable.
        waitFor("device token of " + userID, () -> get("makeAvailable?userID=" + userID
                + "&isAvailable=1&availableMinutes=5").contains("\"result\":\"1\""));
    }

    static String get(String path) {
        try {
            // Wraps IOException as unchecked so that get can be called inside waitFor lambdas and
            // assertions.
            return http(path, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A 40 by 40 RGB image, left with the all-black pixels it starts with, written out as
            // PNG.
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
