/*
 * Handles push messages from Google Cloud Messaging on an IntentService worker thread. Only
 * message-type intents with extras are processed. Six fields are copied into a map. If
 * MainActivity is running, the map goes straight to it. Otherwise the service shows a system-alert
 * dialog and a notification with sound, then either starts MainActivity or gives the map to the
 * existing instance to keep. The Handler made in onCreate posts dialog work to the main thread,
 * and each intent ends by releasing the wake lock taken by the broadcast receiver.
 */
package com.alreria.partyline;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Map;

public class GcmIntentService extends IntentService
{
    /**
     * Every notification is posted under this ID, so each new one replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * The dialog from alertUser, kept so the button handlers can dismiss it; each alertUser call
     * replaces it.
     */
    AlertDialog ourAlert;
    /**
     * Created in onCreate, which runs on the main thread, so its posts run there and not on the
     * onHandleIntent worker.
     */
    private Handler handler;
    /**
     * Dialog text set in onHandleIntent. showAlert's runnable reads it when it runs, not when it
     * is posted.
     */
    String mes;
    
    public GcmIntentService()
    {
        super("GcmIntentService");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {    
        Bundle extras = intent.getExtras();
        
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        String messageType = gcm.getMessageType(intent);
        
        if (!extras.isEmpty())
        {
            // Send-error and deleted types are accepted and ignored; they still reach
            // completeWakefulIntent below.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
            }    
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {   
	            /*
	             * Process the message
	             */
				Log.i("GCM", "Received: " + extras.toString());

	            // Copies six string extras. A missing key is stored as null.
	            Map<String, String> outMap = new HashMap<String, String> ();
	            
	            outMap.put("f", extras.getString("f"));
	            outMap.put("t", extras.getString("t"));
	            outMap.put("u", extras.getString("u"));
	            outMap.put("from", extras.getString("from"));
	            outMap.put("dispname", extras.getString("dispname"));
	            outMap.put("message", extras.getString("message"));
	            
                // See if MainActivity is running.  If not,  save the map in subsobjects and let main link it
	            
	            MainActivity ourMain = MainActivity.getInstance();
	            
	            // A missing instance and one whose isRunning is false both get the dialog and the
	            // notification; the code then splits on which case it was.
	            if ((ourMain == null)||(!ourMain.isRunning))
	            {
	                mes = "Received from "+outMap.get("dispname")+": "+outMap.get("message");
	                
	                showAlert();
	                
	                // "f" is an integer string; a missing or non-numeric value counts as 0.
	                int friendCall = 0;
	                try
	                {
	                    friendCall = Integer.parseInt(outMap.get("f"));
	                }
	                catch (NumberFormatException e)
	                {
	                }
	                
                    sendNotification ("Received from "+outMap.get("dispname")+": "+outMap.get("message"),friendCall);

                    if (ourMain == null)
                    {
                        Log.e ("gcm", "no activity");
                        // No activity exists, so one is launched.
                        startPGM();
                    }
                    else
                    {
                        // Keeps the map on the activity and passes it on. It also stores the map
                        // with the gotSavedOutMap flag set to 1, which ourAlertKill resets to 0.
                        ourMain.savedOutMap = outMap;
                        
                        ourMain.remoteNotification(outMap);
	                    
	                    subs_objective.setDefaultListValue(outMap, "savedOutMap");
	                    
	                    subs_objective.setDefault(1,"gotSavedOutMap");                                
	                    
	                    try
	                    {
                            // Holds the worker thread for 5 s, so the receiver's wake lock stays
                            // held until completeWakefulIntent runs.
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
	                }
	            }
	            else
	            {                    
	                // A running activity handles the message itself, with no dialog or
	                // notification.
	                ourMain.remoteNotification (outMap);
                }   
   
            }
        }
            
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    
       }

    /**
     * Broadcasts the text with action RingCall in the message extra.
     */
    private void transferMessage(Context context, String message) {
        Intent intent = new Intent ("RingCall");
        intent.putExtra ("message", message);
        context.sendBroadcast(intent);
    }    
    
    private void startPGM()
    {
        Intent dialogIntent = new Intent(getBaseContext(), MainActivity.class);
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(dialogIntent);
    }
    
    /**
     * OK handler. It clears all of this app's notifications, then on the UI thread dismisses the
     * dialog and brings up MainActivity. It calls getInstance() again, so a MainActivity instance
     * must still exist.
     */
    private void ourAlertdismiss()
    {
        MainActivity ourMain = MainActivity.getInstance();
        
        NotificationManager notificationManager = (NotificationManager)ourMain.getSystemService(Context.NOTIFICATION_SERVICE);
        
        notificationManager.cancelAll();
     
        ourMain.runOnUiThread(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       ourAlert.dismiss();
                                       
                                       startPGM();
                                   }
                               });
    }
    
    /**
     * Cancel handler. It clears notifications, then uses the service's handler to dismiss the
     * dialog and undo the gotSavedOutMap flag set in onHandleIntent.
     */
    private void ourAlertKill()
    {
        MainActivity ourMain = MainActivity.getInstance();
        
        NotificationManager notificationManager = (NotificationManager)ourMain.getSystemService(Context.NOTIFICATION_SERVICE);
     
        notificationManager.cancelAll();
        
        Log.e ("gcm", "cancel notifications");
                
        handler.post(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              ourAlert.dismiss();
                              subs_objective.setDefault(0,"gotSavedOutMap");
                          }
                      });
    }
    
    /**
     * Builds an indeterminate, cancelable progress dialog as a system-alert window and shows it on
     * MainActivity's UI thread.
     */
    private void newAlert(String msg)
    {
        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // The system-alert window type lets a dialog appear without an activity window; it needs
        // the system alert window permission.
        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        
        MainActivity ourMain = MainActivity.getInstance();
        
        // show the dialog on the UI thread
        ourMain.runOnUiThread(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       progressDialog.show();
                                   }
                               });
    }
    
    //makes a popup to the user showing what message we got
    private void alertUser(String msg)
    {
        MainActivity ourMain = MainActivity.getInstance();
        
        // Without a MainActivity instance, no dialog is built or shown, but the notification still
        // goes out.
        if (ourMain != null)
        {        
            // Built on the application context, so the window type has to be set before show().
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getApplicationContext());
            
            alertDialogBuilder.setTitle("PartyLine");
            // Not cancelable, so only Cancel or OK closes it.
            alertDialogBuilder.setMessage(msg).setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        ourAlertKill();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener()
                                      {
                                          public void onClick(DialogInterface dialog,int id)
                                          {
                                              ourAlertdismiss();
                                          }
                                      });
            ourAlert = alertDialogBuilder.create();
            ourAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            ourAlert.show();
        }
    }
    
    public void showAlert()
    {
        handler.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                alertUser(mes);
            }
        });

    }
    
    /**
     * Posts a notification that opens MainActivity when tapped, then wakes the screen.
     */
    private void sendNotification(String msg, int friendCall)
    {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, MainActivity.class), 0);

        Uri sound;

        // A friendCall above zero picks the first of two resource IDs for the sound; zero,
        // including an unparsable "f", picks the second.
        if (friendCall > 0)
        {
            sound = Uri.parse("android.resource://"+getPackageName()+"/2131165208");
        }
        else
        {
            sound = Uri.parse("android.resource://"+getPackageName()+"/2131165207");
        }
        
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.genericiconbig);
        
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.genericicon)
        .setLargeIcon(bm)
        .setContentTitle("Partyline")
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setSound(sound)
        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. The 15000
        // ms timeout releases it with no explicit release().
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        
        //acquire the wakelock
        
        wl.acquire(15000);        

    }
}
