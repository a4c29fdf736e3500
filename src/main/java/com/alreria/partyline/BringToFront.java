package com.alreria.partyline;

import android.app.Activity;
import android.os.Bundle;

// Finishes immediately; starting it only brings the application to the front.

public class BringToFront extends Activity {
    /**
     * No layout is set, so nothing is drawn before finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
