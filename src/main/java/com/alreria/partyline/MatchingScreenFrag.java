/*
 * Shows the searching screen while the shared Matcher looks for a partner, then hands over to the
 * approval screen. onCreateView sets the labels for friend calls, starts an endless magnifier
 * animation driven by the MagLoc setter and getter, and starts a one-second poll. updateLoop
 * reschedules itself on the UI thread while updateTimer is true, and each tick updateStatus maps
 * the Matcher's status to views, alerts or navigation. A connected status calls startApproval,
 * which acts once per fragment. Cancelling disconnects and nulls the shared Matcher, and
 * retainedSelf keeps a reference to this fragment for three seconds after a cancel or a hand-over.
 */
package com.alreria.partyline;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class MatchingScreenFrag extends Fragment{
	Button CancelBtn;
	ImageView iconImageView, connectingImageView, magImage, iPadBackView;
	TextView statusLabel, timeLabel, titleLabel, matchFoundLabel;
	LinearLayout matchLayout, timeLayout;
	Talk ourMain;
	subs_objective subs_objectives;
	private MainActivity activity;
	/**
	 * Holds this fragment so the posted Runnable and startAnimationDelayed can pass it to the
	 * animator, since inside the Runnable "this" is the Runnable.
	 */
	MatchingScreenFrag msF;
	/**
	 * Set by cancelMatch and startApproval and cleared three seconds later by delayedShutDown on a
	 * Timer thread.
	 */
	MatchingScreenFrag retainedSelf;
	
    private int ConnectedSound;
    private int disconnectedSound;
    private SoundPool soundPool;
    private int MatchedSound;
    /**
     * When true, no-match and disconnect keep this screen open and a found match shows an alert
     * instead of switching screens.
     */
    boolean adDisplayed;
	
	/**
	 * updateTimer keeps the poll running, approvalStarted makes startApproval act once, and
	 * messageDisplayed limits the no-match or error alert to one showing.
	 */
	boolean updateTimer, inited, approvalStarted, messageDisplayed;
    View.OnClickListener CancelHandler = new View.OnClickListener() {
		 
        @Override
        public void onClick(View v) {
        	
        	// With no Matcher, cancelMatch still works because it checks for null before
        	// disconnecting.
        	if (activity.ourMain.ourMatcher == null) {
        		Log.e("Matching", "no Matcher");
        		cancelMatch();
        		activity.goMatchScreen();
        		return;
            }

        	updateTimer=false;
            // A friend-to-friend match returns to the friends list; both other branches cancel and
            // return to the match screen.
            if (activity.ourMain.ourMatcher.friendToFriendMatch) {
            	cancelMatch();
            	activity.GoFriends();
            }
        	else if (!activity.ourMain.ourMatcher.isPickedMatch) {
            	cancelMatch();
                activity.goMatchScreen();
            }
            else {
            	cancelMatch();
            	activity.goMatchScreen();
            }
        }
    };

	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  // Inflate the layout for the fragment, passing the
		    // inflated layout in and store to a local variable.
		    View rootView = inflater.inflate(R.layout.matchingscreen, container, false);
		    activity = (MainActivity) getActivity();
	        ourMain = activity.ourMain;
	        subs_objectives=ourMain.subs_objectives;
	        msF=this;
		    
		    statusLabel = (TextView) rootView.findViewById(R.id.credittype);
		    timeLabel = (TextView) rootView.findViewById(R.id.remaintype);
		    titleLabel = (TextView) rootView.findViewById(R.id.timetype);
		    matchFoundLabel = (TextView) rootView.findViewById(R.id.matchfound);
		    magImage = (ImageView) rootView.findViewById(R.id.lensView4);

		    CancelBtn = (Button) rootView.findViewById(R.id.CancelBtn);
		    iconImageView=(ImageView) rootView.findViewById(R.id.iconImageView);
		    connectingImageView=(ImageView) rootView.findViewById(R.id.Connected);
		    matchLayout=(LinearLayout) rootView.findViewById(R.id.matchLayout);
		    timeLayout=(LinearLayout) rootView.findViewById(R.id.timeLayout);

		    activity.ourMain.ourMatching=this;
	        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	        ConnectedSound = soundPool.load(activity, R.raw.connected, 1); 
	        MatchedSound = soundPool.load(activity, R.raw.m, 1); 
	        disconnectedSound = soundPool.load(activity, R.raw.disconnected, 1); 

	        // Rather than force ads, we tie it to whether or not
	        // an accessibility app (screenreader) is active.  If it is,
	    	// we don't display the ad.
	    	AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
	    	// When a screen reader is active the ad is hidden and no ad request is made.
	    	if (ourMain.isScreenReaderActive())
	    		mAdView.setVisibility(View.INVISIBLE);
	    	else {	
	    		AdRequest adRequest = new AdRequest.Builder().build();
	    		mAdView.loadAd(adRequest);
	    	}

		    
		    // Without a Matcher there is nothing to show, so the app goes home and the animation,
		    // cancel handler and poll are never started.
		    if (activity.ourMain==null) {
		    	activity.goHome();
		    }
		    else if (activity.ourMain.ourMatcher==null)
		    	activity.goHome();
		    else {
		    	// Only friend-to-friend calls change the labels; a picked friend match shows the
		    	// other-person wording.
		    	if (activity.ourMain.ourMatcher.friendToFriendMatch) {
			        if (!activity.ourMain.ourMatcher.isPickedMatch) {
					    titleLabel.setText("Friend Call");
					    statusLabel.setText("Waiting for friend to accept . . .");
			        }
			        else {
			    	    titleLabel.setText("Time for person to accept: ");
					    statusLabel.setText("Waiting for other person . . .");
			        }
		    	}

			    // A bottom under 10 is taken to mean the icon has not been laid out yet; the
			    // magnifier is sized to 2/5 of the icon height in integer steps, e.g. 250 / 5 * 2
			    // = 100.
			    if (iconImageView.getBottom()<10) {
			    	// If this is coming in during the first click of match entry then the above won't work.
			    	// Hence, the delay here.
					container.postDelayed(new Runnable() {
				        @Override
				        public void run() {
					        magImage.getLayoutParams().height = iconImageView.getHeight()/5*2;
					        magImage.getLayoutParams().width = iconImageView.getHeight()/5*2;
					        magImage.requestLayout();

						    // animation path is relative to where it's starting from.
						    // so with the scan code to relocate it, starting is 0,0 now.
						    AnimatorPath path = new AnimatorPath();
						    path.moveTo(0, 0);
						    // ObjectAnimator resolves the "MagLoc" property to setMagLoc and
						    // getMagLoc; the run lasts 3 s with linear timing and restarts
						    // forever.
						    ObjectAnimator anim = ObjectAnimator.ofObject(msF, "MagLoc", new PathEvaluator(), path.getPoints().toArray());
						    anim.setDuration(3000);
						    anim.setInterpolator(new LinearInterpolator());
						    anim.setRepeatCount(ValueAnimator.INFINITE);
						    anim.setRepeatMode(ValueAnimator.RESTART);
						    anim.start();		
				        }
			        }, 600);
			    }
			    else {
			        magImage.getLayoutParams().height = iconImageView.getHeight()/5*2;
			        magImage.getLayoutParams().width = iconImageView.getHeight()/5*2;
			        magImage.requestLayout();

				    // animation path is relative to where it's starting from.
				    AnimatorPath path = new AnimatorPath();
				    // Here layout is done, so the path starts at the icon's current left and top.
				    path.moveTo(iconImageView.getLeft(), iconImageView.getTop());
				    ObjectAnimator anim = ObjectAnimator.ofObject(this, "MagLoc", new PathEvaluator(), path.getPoints().toArray());
				    anim.setDuration(3000);
				    anim.setInterpolator(new LinearInterpolator());
				    anim.setRepeatCount(ValueAnimator.INFINITE);
				    anim.setRepeatMode(ValueAnimator.RESTART);
				    anim.start();
			    }
			    
			    CancelBtn.setOnClickListener(CancelHandler);
			    updateStatus();
			    // The flag must be set before updateLoop, which schedules a tick only while it is
			    // true.
			    updateTimer=true;
			    updateLoop();
		    }
		    
		    return rootView;
	}
	
	/**
	 * Builds the same endless 3 s animation as the laid-out branch of onCreateView, starting from
	 * the icon's position.
	 */
	public void startAnimationDelayed() {
	    // animation path is relative to where it's starting from.
	    AnimatorPath path = new AnimatorPath();
	    path.moveTo(iconImageView.getLeft(), iconImageView.getTop());
	    ObjectAnimator anim = ObjectAnimator.ofObject(msF, "MagLoc", new PathEvaluator(), path.getPoints().toArray());
	    anim.setDuration(3000);
	    anim.setInterpolator(new LinearInterpolator());
	    anim.setRepeatCount(ValueAnimator.INFINITE);
	    anim.setRepeatMode(ValueAnimator.RESTART);
	    anim.start();
	}

	  // Need these setter and getter methods to attach the object animator
	  public void setMagLoc(PathPoint newLoc){
		    // The point's coordinates become translation offsets from the magnifier's laid-out
		    // position, not absolute positions.
		    magImage.setTranslationX(newLoc.mX);
		    magImage.setTranslationY(newLoc.mY);
		  }

		 public PathPoint getMagLoc(){
		    // Returns a fresh PathPoint built from the magnifier's laid-out left and top.
		    return new PathPoint(1, magImage.getLeft(), magImage.getTop());
		  }

      /**
       * Stops the poll, disconnects and nulls the shared Matcher, so a tick already queued sees no
       * Matcher, maps it to STATUSDISCONNECTED and returns early without an alert.
       */
      void cancelMatch() {
    	
    	this.updateTimer=false;
   	  
    	if (activity.ourMain.ourMatcher != null)
    		  activity.ourMain.ourMatcher.disconnect();
    	   
    	  activity.ourMain.ourMatcher=null;
   	      retainedSelf=this;

    	   Timer m = new Timer();
		   TimerTask mTimerTask = new TimerTask(){
			   public void run () {
				   delayedShutDown();
			   }
		   };
		   // After 3 s delayedShutDown drops the reference taken just above.
		   m.schedule(mTimerTask,3000);
    }
	 
	 /**
	  * Each tick uses a new one-shot Timer; updateTimer is checked again on the UI thread, so
	  * clearing it stops the chain before the next status update.
	  */
	 void updateLoop() {
		 
		 if (this.updateTimer) {
		 TimerTask mTimerTask = new TimerTask() {
	        @Override
	        public void run() { 
	        	  activity.runOnUiThread( new Runnable () {
	  				 public void run() {
	  					 if (updateTimer) {
	  						updateStatus();
	  						updateLoop();
	  				    }	  
	  			 }
	        	  });
	        }
	    };

	    
	    Timer mTimer = new Timer();
		mTimer.schedule(mTimerTask, 1000);
		
		 }
	 }
	 
	 /**
	  * A missing Matcher is treated as STATUSDISCONNECTED; otherwise status must be a valid
	  * ordinal, since it indexes matchStatusCodes.values().
	  */
	 void updateStatus() {
		String fullStatus;
		int status;
		
		fullStatus="";
		
		if (activity.ourMain.ourMatcher==null) {
			Log.e("matchingScreen","no matcher");
			status= Matcher.matchStatusCodes.STATUSDISCONNECTED.ordinal();
		}
		else
			status=activity.ourMain.ourMatcher.status;
		
		switch( Matcher.matchStatusCodes.values()[status] ) {
		    // Any status not listed below switches to the connecting view and shows "Starting
		    // Communications . . .".
		    default:
				magImage.setVisibility(View.INVISIBLE);
				iconImageView.setVisibility(View.INVISIBLE);
				connectingImageView.setVisibility(View.VISIBLE);
				timeLayout.setVisibility(View.GONE);
				titleLabel.setVisibility(View.GONE);
				matchLayout.setVisibility(View.VISIBLE);
				matchFoundLabel.setVisibility(View.VISIBLE);

	        	fullStatus="Starting Communications . . .";
		    	break;
		    // No match stops the poll and alerts once; without an ad shown it returns to the match
		    // screen, and the return skips the label write.
		    case STATUSNOMATCH:
		        this.updateTimer=false;
				magImage.setVisibility(View.INVISIBLE);
		     	if ( this.messageDisplayed == false ) {
		     		this.soundPool.play(this.disconnectedSound, 0.75f, 0.75f, 1, 0, 1.0f);
		    		subs_objectives.quickalert("No Match","Sorry, a match couldn't be found at this time.  Please try widening your match criteria by selecting either for gender and maximizing the age range and try again.  If you decide not to try again, a push notification will be sent to you when a possible match is available.","OK",activity, null);
		     	}
		     	this.messageDisplayed = true;
		     	if ( this.adDisplayed == false ) {
		     		activity.goMatchScreen();
		     		return;
		     	}
		    	break;
		    case STATUSDISCONNECTED:
		    	// A null Matcher or a set noMessageFlag returns without sound, alert, label change
		    	// or navigation.
		    	if (ourMain.ourMatcher==null)
		    		return;
		    	if (ourMain.ourMatcher.noMessageFlag)
		    		return;
		        this.updateTimer=false;
				magImage.setVisibility(View.INVISIBLE);
		     	if ( this.messageDisplayed == false ) {
		    		soundPool.play(disconnectedSound, 0.75f, 0.75f, 1, 0, 1.0f);
		    		subs_objectives.quickalert("Communication Error","Sorry, a match couldn't be established.  Please check your Internet connection and try again","OK",activity, null);
		     	}
		     	this.messageDisplayed = true;
		     	if ( this.adDisplayed == false ) {
		     		activity.goMatchScreen();
		     		return;
		     	}
		    	break;
		    // Still searching: only the status text changes and the poll continues.
		    case STATUSMATCH:
	        	fullStatus="Waiting for match . . .";
		    	break;
		    // Both connected kinds start approval; fullStatus stays empty, so the status label is
		    // cleared.
		    case STATUSCONNECTED:
		    case STATUSRELAYCONNECTED:
		    	startApproval();
		        break;
		}
		statusLabel.setText(fullStatus);		    			
	}

	/**
	 * Acts once per fragment. With an ad showing it plays the sound and alerts while polling
	 * continues; otherwise it moves to the approval screen, stops polling and keeps this fragment
	 * referenced for 3 s.
	 */
	void startApproval() {
	  if ( !this.approvalStarted ) {
		  this.approvalStarted=true;

		  boolean inBackground=activity.ourMain.inBackground;
	    
		  // play a sound to wake user up.
		  if (adDisplayed) {
			  soundPool.play(this.MatchedSound, 0.75f, 0.75f, 1, 0, 1.0f);
				subs_objectives.quickalert("Match Ready","A match has been found.  Please touch the x to close this window and review the match.","OK",activity, null);
		  }
		  else {
			  soundPool.play(this.MatchedSound, 0.75f, 0.75f, 1, 0, 1.0f);
			  activity.goApprovalScreen();

			  this.updateTimer=false;
			  retainedSelf=this;

			  Timer m = new Timer();
			  TimerTask mTimerTask = new TimerTask(){
				  public void run () {
					  delayedShutDown();
				  }
			  };
			  m.schedule(mTimerTask,3000);
		  }
	  }
	}
	
	/**
	 * Runs on a Timer thread and only drops the reference kept by cancelMatch or startApproval.
	 */
	void delayedShutDown() {
		this.retainedSelf=null;

	}
	
	@Override
	public void onPause() {
	    super.onPause();
	}

	/**
	 * Leaving the screen (back key or any screen shown in its place) ends the status poll, so a
	 * later status no longer plays sounds, alerts or navigates from here.
	 */
	@Override
	public void onDestroyView() {
	    updateTimer=false;
	    super.onDestroyView();
	}

	/**
	 * Needs a non-null Matcher, since isPickedMatch is read before cancelMatch nulls it; a picked
	 * match goes back to the pick-match screen, any other to the match screen.
	 */
	void cancelPushed() {
		updateTimer=false;
		if (!this.ourMain.ourMatcher.isPickedMatch) {
			cancelMatch();
			activity.goMatchScreen();
		}
		else {
			cancelMatch();
			activity.goPickMatch();
		}
	}
}
