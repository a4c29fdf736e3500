/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper: Facebook is not rebuilt, so there are no
 * dialog results to track.
 */
package com.facebook;

import android.app.Activity;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    public UiLifecycleHelper(Activity activity, Object callback) {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
    }
}
