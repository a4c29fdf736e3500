/*
 * Stand-in for posting a Facebook status: Facebook is not rebuilt, so nothing is posted; the
 * message is only logged.
 */
package com.facebook;

import android.util.Log;

public class StatusPoster {

    public void postStatusMessage(String message) {
        Log.i("StatusPoster", "Facebook is not available, nothing posted: " + message);
    }
}
