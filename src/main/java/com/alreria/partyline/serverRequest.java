/*
 * Sends one request to the app's server and hands the parsed key/value reply to a caller's
 * callback. startRequest picks the endpoint by appending a path to ourMain.urlBase, stores the
 * items, retry count and handler in fields, then calls tryRequest, which sends through HttpSend by
 * GET or POST. Each reply comes back to processResponse. An empty reply is retried after two
 * seconds while attempts remain; otherwise null values become empty strings, the handler is called
 * once and the state is cleared. Because all request state lives in fields, one instance carries
 * one request at a time, and a second startRequest overwrites the first one's URL, items and
 * handler.
 */
package com.alreria.partyline;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class serverRequest
{
	MainActivity    activity;
	Talk            ourMain;
	subs_objective  subs_objectives;
	
    String          currentURL;
    
	//blocks for server requests
	// ---> Callback Types
	interface ReturnMap { void perform(Map<String, String> response); }
	
	
	enum ServerFunctionCodes
	{
		SERVERNEWUSER,
		SERVERUPDATEACCOUNT,
		SERVERLOGIN,
		SERVERADDFRIENDS,
		SERVERDECREMENTFRIENDCREDITS,
		SERVERADDTIME,
		SERVERDEVICETOKEN,
	    SERVERSENDMESSAGE,
	    SERVERUPDATERATING,
	    SERVERADDFRIEND,
	    SERVERDELETEFRIEND,
	    SERVERCONVERSATIONENDED,
	    SERVERGETCONVERSATIONS,
	    SERVERGETRATING,
	    SERVERGETAVAILABLE,
	    SERVERMAKEAVAILABLE,
	    SERVERCHANGEBUSY
	};
	/**
	 * Cached so startRequest can turn an int into a code by its position in the enum: 0 is
	 * SERVERNEWUSER and 2 is SERVERLOGIN. An int outside 0..16 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	final static ServerFunctionCodes [] vals = ServerFunctionCodes.values(); 
	
	// the externally visible variables
	Map<String, String> items;
	
	//helper functions
	int intValueForKey(String key, Map<String,String> dictionary) 
	{
		String value = dictionary.get(key);
		// Integer.parseInt throws NumberFormatException when the key is absent or its value is not
		// a whole number.
		return Integer.parseInt(value);
	}
	
	boolean checkSessionStatus(Map<String, String> response)
	{
		String statusText;
		int sessionStatus;
		
		if(response==null) return false;

		statusText = response.get("sessionStatus");
		// A missing or empty sessionStatus counts as invalid without showing the alert.
		if(statusText==null || statusText.length()<1) { return false; }
		// Text that is not a whole number, such as "ok", throws NumberFormatException here instead
		// of returning false.
		sessionStatus = Integer.parseInt(statusText);
		// Zero or a negative number shows the logged-out alert and returns false. For example, "0"
		// gives the alert and false, while "1" gives true.
		if(sessionStatus < 1)
		{
			subs_objectives.quickalert("Session Invalid", "You are logged out and your session is invalid.  Please log in and try again.", "OK", activity.ourMain.MainContext, null);
			return false;
		}
		else
		{
			return true;
		}
	}
	
	// ---> Methods
	public serverRequest(MainActivity sentActivity)
	{
		activity = sentActivity;
		ourMain = activity.ourMain;
		
		// Supplies quickalert, which is used for the session and no-response alerts.
		subs_objectives = new subs_objective(activity);
	}
	
	// completionHandler
	ReturnMap _completionHandler;
    
    int retryAttempts;
    void startRequest(int type, Map<String, String> givenItems, int givenRetryAttempts, ReturnMap handler)
    {
        retainedSelf = this;
        _completionHandler = handler;
        
        items = givenItems;
        retryAttempts = givenRetryAttempts;
        
        // The URL is rebuilt from the base on each call so endpoint suffixes never pile up.
        // usePost is reset here so that only the new-user and update-account cases below send by
        // POST.
        currentURL = ourMain.urlBase;
        usePost = false;
        
        switch(vals[type])
        {
            case SERVERNEWUSER:
                currentURL += "newUser2";
                usePost = true;
                break;
            case SERVERUPDATEACCOUNT:
                currentURL +="updateAccount2";
                usePost = true;
                break;
            case SERVERLOGIN:
                currentURL += "login";
                break;
            case SERVERADDFRIENDS:
                currentURL += "addFriends";
                break;
            case SERVERDECREMENTFRIENDCREDITS:
                currentURL += "decrementFriends";
                break;
            case SERVERADDTIME:
                currentURL += "addTime";
                break;
            case SERVERDEVICETOKEN:
                currentURL += "deviceToken";
                break;
            case SERVERSENDMESSAGE:
                currentURL += "sendMessage";
                break;
            case SERVERUPDATERATING:
                currentURL += "updateRating";
                break;
            case SERVERADDFRIEND:
                currentURL += "addFriend";
                break;
            case SERVERDELETEFRIEND:
                currentURL += "deleteFriend";
                break;
            case SERVERCONVERSATIONENDED:
                currentURL += "conversationEnded";
                break;
            case SERVERGETCONVERSATIONS:
                currentURL += "getConversations";
                break;
            case SERVERGETRATING:
                currentURL += "getRating";
                break;
            case SERVERGETAVAILABLE:
                currentURL += "getAvailable";
                break;
            case SERVERMAKEAVAILABLE:
                currentURL += "makeAvailable";
                break;
            case SERVERCHANGEBUSY:
                currentURL += "changeBusy";
                break;                
        };
        
        Log.e("serverRequest","url="+ currentURL);
        tryRequest();
    }
    
	serverRequest retainedSelf;
	boolean usePost;
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void processResponse(Map<String, String> data)
	{
		boolean retry = false;
		
		// empty response: retry after two seconds while attempts remain
		retry = (   (data.size() < 1) &   (retryAttempts-- > 0)  );
		if(retry)
		{
	        final Timer timer = new Timer();
			TimerTask timerTask = new TimerTask()
	        {
	            @Override
				public void run()
				{
	                tryRequest();
	                timer.cancel();
	            }
	        };
	        // Each retry makes a new Timer, so tryRequest runs again after 2000 ms on that timer's
	        // thread, not the caller's; the timer's thread ends after that one run.
	        timer.schedule(timerTask, 2000);
		}
		else
		{
            final boolean KISH_DEBUG = false;
			if (KISH_DEBUG && (data.size() < 1))
			{
				subs_objectives.quickalert("Server No Response", "The request "+ currentURL + " generated no response from the server.  The request and response has been copied to the clipbord.", "OK", ourMain.MainContext, null );
				
				String str = "\r\r" + currentURL + "\r<<No Response From Server>>";
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					android.content.ClipboardManager  clipboard = (android.content.ClipboardManager) ourMain.MainContext.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("text label",str);
		            clipboard.setPrimaryClip(clip);
				}
				else
				{
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ourMain.MainContext.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(str);
				}
			}
			
			if(data.size() > 0)
			{
				// put on a key already in the map only replaces its value. Callers then get ""
				// instead of null for every key the server returned.
				for (Map.Entry<String, String> entry : data.entrySet()) 
				{ 
				   if(entry.getValue() == null) data.put(entry.getKey(),"");
			    }
			}
			
			if(_completionHandler != null)
			{
				_completionHandler.perform(data);
				// Cleared after one call so that a later reply for this instance cannot call the
				// same handler again.
				_completionHandler = null;
			}
			cleanUp();
		}
	}

	void tryRequest()
	{
		// A new sender is made for each attempt. Both branches route back to processResponse, so a
		// retry reuses the URL, items and method that startRequest stored.
		HttpSend ourSend = new HttpSend(ourMain);
		if(!usePost)
		{
			Log.e("sr","no post");
			ourSend.sendToURLGetMethod(currentURL, items, null, new TransactionAction() 
			{	@Override public void perform(Map<String, String> response) { processResponse(response); } } );
		}
		else
		{
			Log.e("sr", "post");
			ourSend.sendToURL(currentURL, items, true, true, null, new TransactionAction() 
			{	@Override public void perform(Map<String, String> response) { processResponse(response); } } );
		}
	}
	
	void cleanUp()
	{
        // Only the handler and the self reference are dropped here. currentURL, items and
        // retryAttempts keep their last values until the next startRequest.
        _completionHandler = null;
        retainedSelf = null;
    }
};
