/*
 * Shows a text passed in the launching Intent as a cancelable alert with an OK button. onCreate
 * reads the extra stored under the Message key and finishes at once when it is missing; otherwise
 * alertUser builds the dialog, keeps it in ourAlert so the OK handler can dismiss it, and posts
 * its show call to MainActivity's UI thread.
 */
package com.alreria.partyline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class NotifyActivity extends Activity {
    /**
     * Extra key under which callers put the alert text; its value is the string "message".
     */
    public static String Message="message";
    AlertDialog ourAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setTitle("Login");
        Intent intent = getIntent();
         String msg = intent.getStringExtra(Message);
         if (msg==null) {
             finish();
             return;
         }
         alertUser(msg);
    }

    private void ourAlertdismiss(){
        ourAlert.dismiss();
    }

    private void alertUser(String msg){
        AlertDialog.Builder alertDialogBuilder =new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("PartyLine");
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        ourAlertdismiss();
                    }
                });

        ourAlert = alertDialogBuilder.create();
        ourAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // The show call goes through MainActivity's instance, so that instance must be non-null
        // when this runs.
        MainActivity activity = MainActivity.getInstance();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ourAlert.show();
            }
        });
    }
}
