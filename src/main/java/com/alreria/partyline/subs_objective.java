/*
 * Helpers for an Android app: modal dialogs that report the user's choice as a string through a
 * ReturnAction callback, key-value storage in the app's default SharedPreferences (plain values,
 * dates and prefix-grouped maps), file-path and file-size helpers, a background image download,
 * and Base64 conversion for bytes and bitmaps. The tip feature joins two of these: showTip reads
 * the "KTTips" map from preferences, shows a verifyAlert, and hintFinished writes the tip back so
 * it is skipped next time. The constructor fills the static ourMain, which the static
 * getLocalFileLen reads, so an instance must be built before that call.
 */
package com.alreria.partyline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class subs_objective {



    /**
     * Non-static inner class, so creating one needs an enclosing subs_objective instance.
     */
    public class ScreenCoord2D{
        public int x; public int y;
    }

    public static final int    SUBSUP = 1;
    public static final int    SUBSDOWN = 2;
    public static final int    SUBSLEFT = 3;
    public static final int    SUBSRIGHT = 4;

    public Activity     activity;

    public static final int DEBUGLOGSHIFTSIZE = 65536;
    public static final int MAXDEBUGLOGSIZE = 1048576;

    private AsyncTask<Void, Void, Void> async;

    public static final float BUTTONDELAYTIME = 0.1f;
    public static final float BUTTONSTARTDELAYTIME = 0.5f;

    char[]          hintArray;
    int             hintItem;

    String urlData;

    /**
     * Gates debugLog; as a plain boolean field it starts false, so nothing is logged until it is
     * set.
     */
    boolean         KISH_DEBUG;

    /**
     * Copies the activity's ourMain into the static field, so every instance and the static
     * helpers see the value from the most recent construction.
     */
    public subs_objective(MainActivity activityGiven)  {
        activity = activityGiven;
        ourMain = activityGiven.ourMain;
    }

    /**
     * Puts the cancel title at index 0 of the item list, so the handler receives "0" for cancel
     * and "i+1" for myButtons[i]; for example, with myButtons ["Edit","Delete"], tapping "Delete"
     * reports "2". A null or empty cancelTitle falls back to "Cancel".
     */
    public void multiActionSheetARC(String title, Rect rect, String cancelTitle, View view, List<String> myButtons, Context context, final ReturnAction handler)
    {
        completionHandler = handler;

        String thisCancelTitle = "Cancel";
        if (cancelTitle != null && cancelTitle.length() > 0) {
            thisCancelTitle = cancelTitle;
        }

        List<String> buttons = new ArrayList<String>();
        buttons.add(thisCancelTitle);
        for (String entry : myButtons)
            buttons.add(entry);

        multiAlert = 1;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(title);

        alertDialogBuilder.setItems(buttons.toArray(new CharSequence[buttons.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (handler != null)
                    handler.perform(""+ which);
            }
        });
        AlertDialog ourAlert = alertDialogBuilder.create();
        ourAlert.show();
    }

    /**
     * Uses the same item indexing as multiActionSheetARC: cancel is "0" and the given buttons
     * start at "1". The message is shown in a TextView set as the custom title above the item
     * list.
     */
    public void multiAlertARC(String title, String message, String cancelTitle, List<String> myButtons, Context context, final ReturnAction handler)
    {
        completionHandler = handler;

        String thisCancelTitle = "Cancel";
        if (cancelTitle != null && cancelTitle.length() > 0) {
            thisCancelTitle = cancelTitle;
        }

        List<String> buttons = new ArrayList<String>();
        buttons.add(thisCancelTitle);
        for (String entry : myButtons)
            buttons.add(entry);

        multiAlert = 1;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setItems(buttons.toArray(new CharSequence[buttons.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (handler != null)
                    handler.perform(""+ which);
            }
        });


        TextView myView = new TextView(context);
        myView.setText(message);

        alertDialogBuilder.setCustomTitle(myView);
        AlertDialog ourAlert = alertDialogBuilder.create();
        ourAlert.show();
    }

    int             multiAlert;

    /**
     * Static, so every instance and every dialog shares one slot. Each alert call overwrites it;
     * the alerts' buttons call the handler their own call was given, not this slot.
     */
    static ReturnAction    completionHandler;


    /**
     * Android's Base64.decode throws IllegalArgumentException when the text is not valid Base64.
     */
    public byte[] decodeBase64WithString(String strBase64)
    {
        return Base64.decode(strBase64, Base64.DEFAULT);
    }

    /**
     * DEFAULT flags wrap the output in lines of 76 characters, which decodeBase64WithString
     * accepts back.
     */
    public static String encodeBase64WithData(byte[] objData)
    {
        return Base64.encodeToString(objData, Base64.DEFAULT);
    }

    /**
     * A null title, or one shorter than two characters, falls back to "OK"; for example, "Y"
     * becomes "OK". The dialog is not cancelable, so its single button is the only way to close
     * it, and that button reports "OK".
     */
    void quickalert(final String title, final String message, String ok_title, Context context, final ReturnAction handler)
    {
        if (ok_title == null) ok_title = "OK";

        String okButtonTitle = ok_title;
        if (ok_title.length() < 2)
            okButtonTitle = "OK";


        completionHandler = handler;

        final String sOktitle = okButtonTitle;
        // The builder and show run inside runOnUiThread, so callers on any thread can use this
        // method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set title
                alertDialogBuilder.setTitle(title);
                // set dialog message
                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(sOktitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (handler != null)
                                    handler.perform("OK");
                            }
                        });

                if (Looper.myLooper() == null) {
                    Looper.prepare();
                    Looper.loop();
                }

                AlertDialog ourAlert = alertDialogBuilder.create();
                ourAlert.show();

            }});
    }

    /**
     * Returns "" when the key is missing, so callers cannot tell a missing key from a stored empty
     * string.
     */
    public String getDefaultValue(String key)
    {
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext()).getString(key,"");
    }


    public int  getDefaultIntValue(String key)
    {
        // A missing key reads as 0.
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext()).getInt(key,0);
    }

    /**
     * Reads the millisecond count that setDefaultDateValue stores with putLong.
     */
    public static Date getDefaultDateValue(String key)
    {
        return new Date(PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext()).getLong(key, 0));

    }

    //for sub user-data, gets and creates based upon prefix
    public static void  setDefaultListValue(Map<String, String> value, String key)
    {
        // Each map entry becomes its own preference named key + ":" + entryKey. Entries already
        // stored under the prefix but absent from the map are left in place, and commit writes
        // synchronously.
        SharedPreferences.Editor myPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext()).edit();


        for (Map.Entry<String, String> entry : value.entrySet()) {
            myPref.putString(key+":"+entry.getKey(), entry.getValue());

        }

        myPref.commit();

    }

    /**
     * Gathers every preference whose name starts with key and is at least two characters longer,
     * then strips key plus one following character. For example, "KTTips:Hello" becomes "Hello".
     * Values of any stored type are turned into strings with toString.
     */
    public static Map<String, String> GetDefaultMapValue(String key)  {
        Map<String,String> info = new HashMap<>();
        Map<String, ?> keys = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext()).getAll();

        if (keys != null)
        {
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                if (entry.getKey().startsWith(key) &&
                        entry.getKey().length() > key.length()+1)
                {
                    String outKey = entry.getKey().substring(key.length()+1);
                    info.put(outKey, entry.getValue().toString());
                }
            }
            return info;
        }
        return info;
    }

    public static void      setDefaultDateValue(Date value, String key)
    {
        SharedPreferences.Editor myPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext()).edit();

        // A null date stores a null string, which SharedPreferences treats as removing the key.
        // getDefaultDateValue then returns the epoch.
        if (value != null)
        {
            myPref.putLong(key, value.getTime());
        }
        else
        {
            myPref.putString(key, null);
        }
        myPref.commit();
    }

    /**
     * Stores the value with a synchronous commit, so a read right after this call sees it.
     */
    public void setDefaultValue(String value, String key)
    {
        SharedPreferences.Editor myPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext()).edit();
        myPref.putString(key, value);
        myPref.commit();
    }

    public void setDefaultIntValue(int value, String key)
    {
        SharedPreferences.Editor myPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext()).edit();
        myPref.putInt(key, value);
        myPref.commit();
    }

    /**
     * Static counterpart of setDefaultIntValue, usable without an instance.
     */
    public static void setDefault(int value, String key)
    {
        SharedPreferences.Editor myPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext()).edit();
        myPref.putInt(key, value);
        myPref.commit();
    }

    /**
     * Static counterpart of getDefaultIntValue; a missing key reads as 0.
     */
    public static int getDefault(String key)
    {
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext()).getInt(key,0);
    }

    /**
     * Removing the key makes later reads return their defaults: "" for strings, 0 for ints and the
     * epoch for dates.
     */
    public void clearDefaultValue(String key)
    {
        SharedPreferences.Editor myPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext()).edit();

        myPref.remove(key);
        myPref.commit();

    }

    public int compareVersions(String  ver1,String ver2)
    {

        return 0;
    }


    /**
     * Builds the path <private dir>/tmp/<fileName> and creates the tmp folder with a single mkdir
     * when it is absent. The folder's parent comes from getDir, which creates that directory
     * itself.
     */
    String makePathInTemp(Talk main, String fileName)
    {
        String temPath = "";

        if (main.MainContext == null)
            Log.e("subs", "no context");

        temPath = main.MainContext.getDir(temPath, Context.MODE_PRIVATE).getAbsolutePath();

        temPath =  temPath  + "/tmp/";

        File directory = new File(temPath);

        if (!directory.exists() || !directory.isDirectory()) {
            directory.mkdir();
        }

        return temPath + fileName;
    }


    //have to assume this is  filename for now,
    static String  getUniqueFilePath(String matchName, String givenExtension, char removeOldFiles)
    {
        String newFileBase = matchName;
        long newFileInt = 0;

        String extension = givenExtension;

        if (givenExtension != null)
        {
            if (givenExtension.length()  >= 1)
            {
                if ( givenExtension.startsWith( "." ) == false)
                    extension = "." + givenExtension;
            }
        }

        if (extension == null) extension ="";

        String filename = "error";

        while (newFileInt < 99999)
        {
            newFileInt++;

            String paddedNumber = ""+newFileInt;

            paddedNumber = padNumberString(paddedNumber, 5);

            filename =   newFileBase + paddedNumber + extension;

            File file = new File(filename);

            if (file.exists() == false)
                return filename;

            if (removeOldFiles > 0)
                file.delete();

        }

        filename = "error";

        return (filename);
    }

    /**
     * Follows the same numbering, extension and deletion rules as getUniqueFilePath: it returns
     * the first free name from 00001 to 99999, or "error" when none is free.
     */
    static String  getUniqueFile(String matchName, String givenExtension, char removeOldFiles)
    {
        String newFileBase = matchName;
        long newFileInt = 0;

        String extension = givenExtension;

        if (givenExtension != null)
        {
            if (givenExtension.length()  >= 1)
            {
                if ( givenExtension.startsWith( "." ) == false)
                    extension = "." + givenExtension;
            }
        }

        if (extension == null) extension ="";

        String filename = "error";

        while (newFileInt < 99999)
        {
            newFileInt++;

            String paddedNumber = ""+newFileInt;

            paddedNumber = padNumberString(paddedNumber, 5);

            filename =   newFileBase + paddedNumber + extension;

            File file = new File(filename);

            if (file.exists() == false)
                return filename;

            if (removeOldFiles > 0)
                file.delete();

        }

        filename = "error";

        return (filename);

    }

    /**
     * Left-pads with zeros up to padLength; for example, ("7", 5) gives "00007". Text already at
     * or over that length comes back unchanged.
     */
    static String padNumberString(String text, int padLength)
    {
        String newText = text;

        while (newText.length() < padLength)
        {
            newText =  "0"+newText;
        }
        return (newText);
    }

    //get's size of the file in bytes
    static long getFileLen(String path, char isFullPath)
    {
        String thispath = path;
        if (isFullPath < 1)
            thispath = makePathInDocuments(path);

        File file = new File(thispath);
        return file.length();
    }


    /**
     * fileName is appended with no separator, so it needs its own leading "/"; for example,
     * "/a.txt" gives "<Downloads>/a.txt".
     */
    static String  makePathInDocuments(String fileName)
    {
        String path = "";

        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).
                getAbsolutePath();

        path =  path + fileName;
        return path;
    }



    void debugLog(String text)
    {
        debugLog(text, 0);
    }


    /**
     * Writes a line under the tag "Party" only while KISH_DEBUG is true. Empty text is replaced
     * with a marker, and a positive error is appended; for example, ("load", 2.5f) logs " - load,
     * with error=2.5".
     */
    void debugLog( String text, float error)
    {
        if (KISH_DEBUG == true)
        {
            String debugText = "";

            debugText =  debugText + (" - ");

            if (text.length() > 0)
                debugText = debugText + (text);
            else
                debugText = debugText + ("string value was zero!");

            if (error > 0)
            {
                debugText = debugText + (", with error=");
                debugText=  debugText +  (error  );
            }

            Log.e("Party", debugText);

            debugText +=	"\r\n";
        }
    }

    /**
     * An ok_title shorter than two characters shows as "OK". The cancel button does nothing, and
     * the handler is called only from the positive button, with "1". The dialog is built on the
     * calling thread and shown on the UI thread.
     */
    void verifyAlert(String title, final String message, String ok_title,String cancelTitle, Context context, final ReturnAction handler)
    {
        String okButtonTitle = ok_title;
        if (ok_title.length() < 2)
            okButtonTitle = "OK";


        completionHandler = handler;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set title
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (handler != null)
                            handler.perform("1");
                    }
                });

        // create alert dialog
        AlertDialog  ourAlert = alertDialogBuilder.create();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ourAlert.show();
            }});
    }


    /**
     * Returns without showing anything when the tip text is already a key in the stored "KTTips"
     * map. The positive button is "Don't Show Again", which reports "1" and reaches hintFinished;
     * the "OK" button is the negative one and records nothing.
     */
    void  showTip(String tip)
    {
        Map<String, String> finishedTips = GetDefaultMapValue("KTTips");

        if (finishedTips != null)
        {
            if (finishedTips.get(tip) != null)
                return;
        }

        // ourHint is one shared field, so if a second tip is shown before the first is answered,
        // the stored record goes to the second tip's text.
        ourHint = tip;

        verifyAlert("Tip", tip, "Don't Show Again", "OK", activity, new subs_objective.ReturnAction() {
            @Override
            public void perform(String result) {

                int which = Integer.parseInt(result);
                hintFinished(which);
            }
        });
    }

    String ourHint;

    void  hintFinished( int which)
    {
        // the positive "Don't Show Again" button reports 1
        if (which >= 1)
        {
            // Reloads the stored map and adds the tip, and setDefaultListValue then writes it as
            // "KTTips:<tip>" = "1", the form that showTip checks.
            Map<String, String> tips = GetDefaultMapValue("KTTips");
            if (tips == null) tips = new HashMap<String, String>();
            tips.put(ourHint, "1");

            setDefaultListValue(tips, "KTTips");
        }
    }

    //put this on the screen "verifyAlertARC"
    void verifyAlertARC( String title, String message,String ok_title,	String cancelTitle, Context context, final ReturnAction handler)
    {
        verifyAlert(title,message,ok_title,cancelTitle, context, handler);
    }

    ReturnAction delayedProcedure;
    ReturnAction    cancelProcedure;
    ReturnAction urlProcedure;
    ReturnBitmapAction returnBitmap;

    /**
     * Static and set by every constructor, so getLocalFileLen reads whichever Talk was given last.
     */
    static Talk     ourMain;

    ReturnFloatAction urlProgressProcedure;



    interface ReturnFloatAction {
        void perform(Float error);
    }

    interface ReturnAction {
        void perform(String result);
    }

    interface ReturnBitmapAction {
        void perform(Bitmap image);
    }


    /**
     * Opens the name inside the app's private files folder through openFileInput and takes its
     * size from the stream's channel. A missing file or any I/O error returns 0.
     */
    public static long getLocalFileLen(String path, char isFullPath) {
        long outValue;

        FileInputStream inputStream= null;
        try {
            inputStream = ourMain.MainContext.openFileInput(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (inputStream == null)
            return 0;
        try {
            outValue = inputStream.getChannel().size();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            outValue = 0;
        }

        return outValue;


    }


    /**
     * Downloads and decodes the image on a background thread, and the callback runs on that same
     * background thread, not the UI thread. On an IOException the callback is never called. If
     * decodeStream cannot decode the data, the callback receives null.
     */
    @SuppressLint("NewApi")
    void loadURL(final String src, boolean allowCache, final ReturnBitmapAction returnBitmap) {
        async = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL url = new URL(src);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    if (returnBitmap != null)
                        returnBitmap.perform(myBitmap);

                } catch (IOException e) {
                }

                return null;
            }
        };
        // executeOnExecutor with the thread pool lets downloads run in parallel. Older releases
        // fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            async.execute();
        }
    }

    /**
     * defaultText becomes the field's hint, not its content, so pressing OK on an untouched field
     * passes "" to the handler. The dialog is not cancelable and has only the OK button.
     */
    void getInputARC(final String question, final String message, final String defaultText, final boolean isSecure, Context context, final ReturnAction givenHandler)
    {
        // givenHandler is used directly rather than stored in the shared completionHandler, so
        // other alerts cannot replace it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText input = new EditText(context);
                input.setId(99887766);


                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(input);

                if (defaultText != null)
                    input.setHint(defaultText);

                alertDialogBuilder.setTitle(question);

                // set dialog message
                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String value = input.getText().toString();
                                if (givenHandler != null)
                                    givenHandler.perform(value);

                            }
                        });


                if (Looper.myLooper() == null) {
                    Looper.prepare();
                    Looper.loop();
                }


                AlertDialog ourAlert = alertDialogBuilder.create();
                ourAlert.show();

            }});

    }

    /**
     * min is inclusive and max is an exclusive upper bound; (3, 10) yields 3 to 9.
     * max must exceed min or nextInt throws.
     */
    public int randomNumberInRange(int min, int max){
        Random r = new Random();
        return r.nextInt(max - min) + min;
    }

    /**
     * JPEG at quality 100 drops any transparency, and the bytes are Base64-encoded with DEFAULT
     * flags, which add line breaks.
     */
    public static String encodeTobase64(Bitmap image)
    {
        Log.e("create", "encode pic");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * BitmapFactory returns null when the decoded bytes are not an image it can read, and invalid
     * Base64 makes Base64.decode throw.
     */
    public static Bitmap decodeBase64(String input)
    {
        Log.e("create", "decode pic");
        byte[] decodedByte = Base64.decode(input , Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }



}
