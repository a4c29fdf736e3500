/*
 * Shows a found match (name, gender, rating) and gives the local user a 30-second window to
 * approve or decline it. A self-rescheduling one-second timer calls updateTimer on the UI thread,
 * which polls the shared Matcher's status and remoteIsApproved fields and returns to the match
 * screen on timeout, a dropped connection or a remote decline. approvePushed reports approval to
 * the Matcher and starts the conversation at once if the other side already approved, while
 * declinePushed disconnects and reports the ended conversation to the server. startConversation
 * resets the shared compressed audio buffer and Opus frame count, starts audio and switches to the
 * conversation screen. approvalTimerFlag is the shared switch that ends the polling chain.
 */
package com.alreria.partyline;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MatchApprovalFrag extends Fragment{
	/**
	 * Set on the first onCreateView of this instance, so a later view creation skips filling the
	 * labels and restarting the countdown.
	 */
	boolean inited;
	Button approveButton, declineButton;
	TextView statusLabel, personLabel, matchedLabel, ratingLabel, timeLabel, yourStatusLabel;
	Talk ourMain;
	subs_objective subs_objectives;
	/**
	 * True while the countdown runs; cleared on timeout, dropped connection, decline, a hidden
	 * screen and in startConversation, and checked on the UI thread before each reschedule.
	 */
	boolean approvalTimerFlag=false;
	boolean TESTMODE;
	/**
	 * Set inside the UI-thread runnable of startConversation and checked at its start.
	 */
	boolean conversationStarted;
	private Activity activity;
    private int ConnectedSound;
    private int disconnectedSound;
    private SoundPool soundPool;
    private int MatchedSound;


	/**
	 * Seconds left to approve; updateTimer writes it to the label and then decrements it while it
	 * is positive, and startConversation sets it to -1.
	 */
	int matchApprovalTime;
	/**
	 * Length of the approval window in seconds, copied into matchApprovalTime when the screen is
	 * first set up.
	 */
	static int MATCHAPPROVALTIME=30;
	
	View.OnClickListener myhandler1 = new View.OnClickListener() {
		 
        @Override
        public void onClick(View v) {
            approvePushed();
        }
    };

	View.OnClickListener myhandler2 = new View.OnClickListener() {
		 
        @Override
        public void onClick(View v) {
            declinePushed();
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for the fragment, passing the
	    // inflated layout in and store to a local variable.
	    View rootView = inflater.inflate(R.layout.matchapproval, container, false);
	    activity = getActivity();
        // The cast requires the host activity to be MainActivity; ourMain holds the shared
        // Matcher, audio and helper objects used below.
        ourMain = ((MainActivity) activity).ourMain;
        subs_objectives=ourMain.subs_objectives;
	    personLabel = (TextView) rootView.findViewById(R.id.nameMatched);
	    statusLabel = (TextView) rootView.findViewById(R.id.otherApStat);
	    matchedLabel= (TextView) rootView.findViewById(R.id.textView1);
	    ratingLabel= (TextView) rootView.findViewById(R.id.nameRated);
	    timeLabel = (TextView) rootView.findViewById(R.id.timeNumberText);
	    yourStatusLabel = (TextView) rootView.findViewById(R.id.myApStat);
	    approveButton = (Button) rootView.findViewById(R.id.acceptButton);
	    declineButton = (Button) rootView.findViewById(R.id.declineButton);
	    approveButton.setOnClickListener(myhandler1);
	    declineButton.setOnClickListener(myhandler2);

	    
        // Up to 10 simultaneous streams.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // The IDs returned by load are what soundPool.play takes later in updateTimer and
        // startConversation.
        ConnectedSound = soundPool.load(activity, R.raw.connected, 1); 
        MatchedSound = soundPool.load(activity, R.raw.m, 1); 
        disconnectedSound = soundPool.load(activity, R.raw.disconnected, 1); 
        Log.e("matchA","new matchApproval");

        // tie the approval screen to the main application
        ((MainActivity) activity).ourMain.ourMatchApproval=this;
        // In test mode the approval step is skipped and the conversation starts by itself after
        // half a second.
        TESTMODE = ((MainActivity) activity).TESTMODE;

	    if (!inited) {
	    	inited=true;
	    	Matcher.matchInfo ourInfo=((MainActivity) activity).ourMain.ourMatcher.matchedInfo;
	    	String genderString="Female";
	    	// A gender of 1 is shown as Male; any other value, including 0, is shown as Female.
	    	if (ourInfo.gender == 1)
	    		genderString="Male";
	    	String nameAndInfo = ourMain.ourMatcher.matchedName + " (" + genderString +")";
	    	// Only a negative rating is drawn in red, e.g. -2 shows as a red "-2"; zero and
	    	// positive ratings keep the layout's colour.
	    	if ( ourInfo.rating < 0)
	    	    ratingLabel.setTextColor(Color.RED);
	    	ratingLabel.setText( "" + ourInfo.rating );
	    	personLabel.setText (nameAndInfo);
	    	matchApprovalTime=MATCHAPPROVALTIME;
	    	approvalTimerFlag=true;
	    	// The first tick fires after one second, while the direct updateTimer call shows "30
	    	// secs" at once and leaves 29; the values 30 down to 1 are shown, and the call after
	    	// "1 secs" sees 0 and times out.
	    	timerForApproval();
	    	updateTimer();
	    	this.approvalTimerFlag=true;
	    	// delay one half second and start the conversation for TEST mode
	    	if (TESTMODE) {
	    		// Runs startConversation on the timer thread, which is why startConversation posts
	    		// its label changes with runOnUiThread.
	    		Timer m = new Timer();
	    		TimerTask mTimerTask3 = new TimerTask(){
	    			public void run () {
		    			startConversation();
	    			}
	    		};
	    		m.schedule(mTimerTask3,500);
	    	}
	    }
	    
	    return rootView;
	}

	public void onClick(View v) {
		return;
	}
	
    /**
     * One-shot timer that reschedules itself from the UI thread. Clearing approvalTimerFlag ends
     * the chain within one tick. Each call creates a new Timer, which ends its thread once its
     * tick has run.
     */
    void timerForApproval() {
    	
		Timer m = new Timer();
		TimerTask mTimerTask2 = new TimerTask(){
			public void run () {
				m.cancel();
				activity.runOnUiThread( new Runnable () {
					public void run() {
						// The flag is read on the UI thread, the same thread that clears it in
						// updateTimer and the button handlers, so once cleared no further tick is
						// scheduled.
						if (approvalTimerFlag) {
					    	updateTimer();
						    timerForApproval();
						}
					}
				});
			}
		};
		m.schedule(mTimerTask2,1000);
    }
	    
    void updateTimer() {
        // disable actions if screen is not active.
        if ( this.approvalTimerFlag) {
        	// A hidden screen stops the chain after this tick, but the checks below still run once
        	// for this call.
        	if (!this.isVisible()) {
        		this.approvalTimerFlag=false;
        	}

        	// With no Matcher only a log is written; the countdown neither advances nor times out
        	// on such a tick.
        	if (((MainActivity) activity).ourMain.ourMatcher == null) {
        		Log.e("MatchApproval","no matcher");
            }
            else if ( matchApprovalTime < 1 ){
            	// match time out here.  Back to the match now.
            	this.approvalTimerFlag=false;
				// Timeout clears the flag first so no further tick runs, then shows the alert and
				// returns to the match screen.
				subs_objectives.quickalert("Approval Timeout","The approval time for this match has passed.  Please try another match.","OK",activity, null); 
        		((MainActivity) activity).goMatchScreen();
            }
			else if ((((MainActivity) activity).ourMain.ourMatcher.status == Matcher.matchStatusCodes.STATUSDISCONNECTED.ordinal()) || (((MainActivity) activity).ourMain.ourMatcher.status == Matcher.matchStatusCodes.STATUSNOMATCH.ordinal())) {
					// connection dropped.  Back to the match screen.
					soundPool.play(this.disconnectedSound, 0.75f, 0.75f, 1, 0, 1.0f);
					// A disconnected or no-match status is treated as a dropped connection: sound,
					// alert, stop polling and return to the match screen.
					subs_objectives.quickalert("Connection Dropped","Sorry, the connection with the other user has been dropped.  Please try another match.","OK",activity, null); 
	                this.approvalTimerFlag=false;
                	((MainActivity) activity).goMatchScreen();
			}
			else {
            	// either awaiting approval or approved.
                if (((MainActivity) activity).ourMain.ourMatcher.remoteIsApproved == 0) {
            	    // remoteIsApproved 0 means the other side has not answered yet; the countdown
            	    // keeps running.
            	    statusLabel.setText("Awaiting approval . . .");
                }
                else if (((MainActivity) activity).ourMain.ourMatcher.remoteIsApproved == 1) {
            	    // remoteIsApproved 1 means the other side approved; the countdown still runs
            	    // until startConversation clears the flag.
            	    statusLabel.setText("Approved!");
        	        statusLabel.setTextColor(Color.GREEN);
                }
                else {
    				// Any other value of remoteIsApproved is treated as a decline; the return
    				// skips the countdown so the label is not written after leaving.
    				Log.e("matchA","got decl");
             	   subs_objectives.quickalert("Other Person Declined","The other person declined this match.  Please try another match.","OK",activity, null); 
            	   this.approvalTimerFlag=false;
               	   ((MainActivity) activity).goMatchScreen();
               	   return;
                }
            	// count down the remaining approval time.
            	if (matchApprovalTime > 0)
            	    timeLabel.setText("" + matchApprovalTime-- + " secs");
        }
        }
    }

	  /**
	   * Clears the flag first so a pending tick does nothing, disconnects, and sends
	   * SERVERCONVERSATIONENDED with status 0, connectionType 0 and the match pair ID; the
	   * callback ignores the reply.
	   */
	  void declinePushed() {
		  this.approvalTimerFlag=false;
		  this.ourMain.ourMatcher.disconnect();
		  Log.e("matchApp","matcher:"+this.ourMain.ourMatcher);
		  Log.e("matchApp","id:"+this.ourMain.ourMatcher.matchPairID);
		  // LinkedHashMap keeps the request fields in the order they are put.
		  Map<String,String> components=new LinkedHashMap<String, String>();
		  components.put("status", "0");	
		  components.put("connectionType", "0");
		  components.put("connectionID", ""+this.ourMain.ourMatcher.matchPairID);
		  HttpSend ourRequest=new HttpSend(ourMain);
		  ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERCONVERSATIONENDED.ordinal(),components,0,
				  new TransactionAction(){
				  public void perform(Map<String, String> returnValues){
				  }
		  });
		  ((MainActivity) activity).ourMain.ourMatchApproval=null;
		  // go to match screen.
          ((MainActivity) activity).goMatchScreen();
	  }

	  /**
	   * Both buttons are disabled so neither choice can be made twice; the conversation starts
	   * here only when remoteIsApproved is already above 0.
	   */
	  void approvePushed() {
		  yourStatusLabel.setText("Approved!");
	      yourStatusLabel.setTextColor(Color.GREEN);
	      ((MainActivity) activity).ourMain.ourMatcher.approved();
		  approveButton.setEnabled(false);
		  declineButton.setEnabled(false);
		  // start right away if the other side has already approved.
		  if (((MainActivity) activity).ourMain.ourMatcher.remoteIsApproved > 0)
			  startConversation();
	   }
		  
	  /**
	   * Clearing the flag stops the countdown; the UI changes go through runOnUiThread because in
	   * test mode this runs on a Timer thread.
	   */
	  void startConversation( ) {
		  this.approvalTimerFlag=false;
		  // play sign-on sounds and emit into UI that the conversation is starting.
		  // if friendCredits are being used, debit the initiator by one.
		  if (!this.conversationStarted) {
				((MainActivity) activity).runOnUiThread( new Runnable () {
					public void run() {
						statusLabel.setText("Approved!");
						statusLabel.setTextColor(Color.GREEN);

						conversationStarted=true;
						subs_objectives.debugLog("starting conversation");
						timeLabel.setText(". . .");
					}
				});
				// now, after half a second, start audio and enter the conversation screen.
				matchApprovalTime=-1;
		  if (!TESTMODE) {
			  // After the connected sound, the rest waits 500 ms on a Timer thread: a friend call
			  // is debited one credit, the compressed buffer and frame count are reset so audio
			  // starts from empty, then the screen changes.
			  soundPool.play(ConnectedSound, 0.75f, 0.75f, 1, 0, 1.0f);
			  Timer mNewTimer = new Timer(); 
			  TimerTask mTimerTask3 = new TimerTask() {
		          public void run() {
		              // update account balance if friend call
		              if (ourMain.ourMatcher.usesFriendCredits) 
		            	  ourMain.decrementFriendsCredit();

                      ((MainActivity) activity).ourMain.compressedOutputBuffer.reset();
                      ((MainActivity) activity).ourMain.numOpusFramesCompressed=0;
                      ((MainActivity) activity).ourMain.ourAudio.startAudio();

		              ((MainActivity) activity).ourMain.ourMatcher.conversationStarted=true;
		        	  ((MainActivity) activity).goConversationScreen();
		        	  ((MainActivity) activity).ourMain.ourMatchApproval=null;
		          }
			  };
			  mNewTimer.schedule(mTimerTask3, 500);
		  }
		  else {
		      ((MainActivity) activity).ourMain.compressedOutputBuffer.reset();
		      ((MainActivity) activity).ourMain.numOpusFramesCompressed=0;
		      ((MainActivity) activity).ourMain.ourAudio.startAudio();

		      ((MainActivity) activity).ourMain.ourMatcher.conversationStarted=true;
		      ((MainActivity) activity).goConversationScreen();
		      ((MainActivity) activity).ourMain.ourMatchApproval=null;

		  }
		  }

	   }

	
	
}
