/*
 * Stand-in for the Facebook SDK's FacebookDialog: Facebook is not rebuilt, so present() shows
 * nothing and hands back an empty PendingCall.
 */
package com.facebook.widget;

import android.app.Activity;
import android.util.Log;

public class FacebookDialog {

    public static class PendingCall {
    }

    public static class ShareDialogBuilder {

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }

    public PendingCall present() {
        Log.i("FacebookDialog", "Facebook is not available: no share dialog shown");
        return new PendingCall();
    }
}
