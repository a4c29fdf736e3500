package com.alreria.partyline;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startShowsBaseScreenWhoseButtonsLeadToLogInAndCreateAccount() {
        MainActivity activity = start();
        View base = waitForScreen(activity, BaseScreenFrag.class).getView();
        assertEquals("1.0", ((TextView) base.findViewById(R.id.versionLabel)).getText().toString());

        clickText(base, "Log In");
        waitForScreen(activity, LoginScreenFrag.class);

        activity.onBackPressed();
        clickText(waitForScreen(activity, BaseScreenFrag.class).getView(), "Create Account");
        waitForScreen(activity, CreateAccountFrag.class);
        assertEquals(false, activity.ourMain.editingAccount);
    }
}
