/*
 * Runs the screen for a live voice call with a matched user. onCreateView does one-time setup
 * guarded by inited: it wires the buttons, loads the sounds and starts Handler loops that each
 * repost themselves only while their boolean flag stays true, so endCall stops every loop by
 * clearing the flags. The one-second loop checks the shared ourMain.ourMatcher state and ends the
 * call on a drop, a remote hangup or a countdown reaching zero, while faster loops pulse labels
 * and transfer icons and slower ones add or charge friend credits. Pictures go from a picker or
 * the camera through a background Timer decode and JPEG write, then back to the UI thread for
 * sending.
 */
package com.alreria.partyline;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ConversationViewFrag extends Fragment {
	TextView nameLabel,timeLabel,messageView,mutedLabel,speakNowLabel,callDurationLabel,opusLabel,IceQuestion;
	View rootView;
	Button muteButton,imageButton,addButton,speakerButton,hangupButton,cpyLogButton,emotionsButton;
	ImageView connectionLight,peerLight,uploadImageView,downloadImageView;
	TouchableImageView ourImage;
	Bitmap greenLight,redLight,lastImageReceived;
	/**
	 * Each flag named ...Timer gates the matching Runnable below: a run checks its flag before
	 * working and reposting, so setting one false stops that loop after at most one more run that
	 * does nothing. callEnded lets endCall or endCallNoAd run their body only once, and isShown
	 * stops the ice-breaker chain.
	 */
	boolean inited,conversationTimer,speakNowTimer,networkTimer,uploadDirection,downloadDirection,speakNowFadeDirection,inSpeaker,isShown,incrementCreditsTimer,decrementCreditsTimer,callEnded,initialDecrementFinished;
	/**
	 * Alpha values use the 0 to 255 scale: CurrentAlpha pulses the speak-now label, DownAlpha and
	 * UpAlpha pulse the transfer icons. conversationTimeOut counts down seconds while positive,
	 * and -1 means no limit. speakNowCycles counts fade reversals.
	 */
	int maxProgress,conversationTimeOut,speakNowCycles,CurrentAlpha,DownAlpha,UpAlpha;
	/**
	 * Set on first setup and used both for the displayed call duration and for the five-minute
	 * rule on sending pictures.
	 */
	Date startTime;
	/**
	 * Millisecond time of the last sound effect sent, 0 until the first one, used to keep effects
	 * 30 seconds apart.
	 */
	long lastSoundEffect;
	/**
	 * Camera output path with a file: prefix, set by createImageFile; the camera branch of
	 * onActivityResult reads CurrentPhoto rather than this string.
	 */
	String mCurrentPhotoPath;
	subs_objective subs_objectives;
	/**
	 * Popup showing a received picture; it is null whenever none is open, which displayImage uses
	 * to allow only one at a time.
	 */
	PopupWindow pw;
	/**
	 * Credits earned through incrementCredits during this call, reported in an alert when the call
	 * ends.
	 */
	int totalCreditsAdded;
	LinearLayout icebreak;
	/**
	 * Indices into ourMain.IceBreakers still to be shown in this round, in shuffled order;
	 * IceBreakMe takes the head and reshuffles when the list runs out.
	 */
	List<Integer> _iceBreakerOrder;
	//sounds
	ListView soundList;
	EmotionsAdapter adapter;
	/**
	 * Sound names whose order must match the position cases of the item click switch in
	 * setupSounds, because the tapped position picks the raw resource.
	 */
	ArrayList<String> MySounds = new ArrayList<String>();
	boolean ShowingSounds;
	/**
	 * Holds the beep and disconnected sounds, loaded once in onCreateView.
	 */
	private SoundPool soundPool;
	private int ourBeep,disconnectedSound;
	/**
	 * Used here only to switch the speakerphone on and off.
	 */
	AudioManager myAudio;
	int CurrentVolume,MaxVolume;

	
	/**
	 * Shared call state: the matcher for this call, the login, the audio player and the
	 * sound-effect buffers are all reached through it.
	 */
	Talk ourMain;

	/**
	 * Called when the fragment's view is destroyed
	 */
	@Override
	public void onDestroyView() {
		// With isShown false the next scheduled IceBreakMe returns without showing or
		// rescheduling, which ends its Timer chain.
		isShown=false;
	    super.onDestroyView();
	}
	/**
	 * Defaults set before any view exists. inSpeaker starts true with the speakerphone treated as
	 * off; the first speaker click flips it to false and turns the speakerphone on. isShown starts
	 * true so ice breakers may be shown.
	 */
	public ConversationViewFrag() {
		totalCreditsAdded=0;
		CurrentAlpha=255;
		DownAlpha=255;
		UpAlpha=255;
		inSpeaker=true;
		_iceBreakerOrder=new ArrayList<Integer>();
		isShown=true;
		lastSoundEffect=0;
	}
	private MainActivity activity;
	/**
	 * The inflated view is kept in rootView, so when the view is recreated the control lookups,
	 * listeners and sound list are not redone and the same view is returned. Timers, sounds and
	 * the ad are set up only on the first call, because of inited.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView==null){
			rootView = inflater.inflate(R.layout.conversationview,
					container, false);
			//get necessary objects
		    activity =(MainActivity)getActivity();
			ourMain=activity.ourMain;
			subs_objectives=ourMain.subs_objectives;
			myAudio=(AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			//get controls
	        nameLabel=(TextView)rootView.findViewById(R.id.nametype);	
	        timeLabel=(TextView)rootView.findViewById(R.id.timelefttype);	
	        mutedLabel=(TextView)rootView.findViewById(R.id.mutetype);
	        speakNowLabel=(TextView)rootView.findViewById(R.id.hellotype);	
	        callDurationLabel=(TextView)rootView.findViewById(R.id.calldurationtype);	
	        opusLabel=(TextView)rootView.findViewById(R.id.opusLabel);	
	        connectionLight=(ImageView)rootView.findViewById(R.id.connectionLight);
	        peerLight=(ImageView)rootView.findViewById(R.id.peerLight);
	        uploadImageView=(ImageView)rootView.findViewById(R.id.uploadImageView);
	        downloadImageView=(ImageView)rootView.findViewById(R.id.downloadImageView);
	        muteButton=(Button)rootView.findViewById(R.id.muteButton);
	        muteButton.setOnClickListener(muteClick);
	        imageButton=(Button)rootView.findViewById(R.id.photoButton);
	        imageButton.setOnClickListener(pictureClick);
	        speakerButton=(Button)rootView.findViewById(R.id.speakerButton);
	        speakerButton.setOnClickListener(speakerClick);
	        addButton=(Button)rootView.findViewById(R.id.addButton);
	        addButton.setOnClickListener(friendClick);
	        hangupButton=(Button)rootView.findViewById(R.id.hangupButton);
	        hangupButton.setOnClickListener(hangupClick);
	        emotionsButton=(Button)rootView.findViewById(R.id.emotionsButton);
	        emotionsButton.setOnClickListener(emotionsClick);
	        soundList=(ListView)rootView.findViewById(R.id.soundList);
	        icebreak=(LinearLayout)rootView.findViewById(R.id.icebreak);
	        IceQuestion=(TextView)rootView.findViewById(R.id.IceQuestion);
	        icebreak.setVisibility(View.INVISIBLE);
	        // The speak-now pulse starts at 200 and rising, partway through its first fade.
	        CurrentAlpha=200;
			DownAlpha=255;
			UpAlpha=255;
	        speakNowTimer=true;
	        speakNowCycles=0;

	        //set controls initial state
			setupSounds();
		}
        // Set each time the view is created so ourMain.ourConversation points at this fragment;
        // transitionOut sets it back to null.
        ourMain.ourConversation=this;
		if (!inited)
		{
			inited=true;
			// Up to 10 simultaneous streams on the music stream; the load ids kept in ourBeep and
			// disconnectedSound are what updateTimer plays.
			this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

			ourBeep=soundPool.load(activity, R.raw.beep, 1);
			disconnectedSound=soundPool.load(activity, R.raw.disconnected, 1);
			redLight=BitmapFactory.decodeResource(getResources(), R.drawable.redlight);
			greenLight=BitmapFactory.decodeResource(getResources(), R.drawable.greenlight);
			startTime=new Date();
			conversationTimer=true;
	        // The one-second loop starts before the checks below, so it keeps ticking even when
	        // setup sends the user home; updateTimer does nothing while ourMatcher is null.
	        customHandler.postDelayed(conversationTimerThread, 1000);
			// -1 disables the countdown: updateTimer decrements only positive values and ends the
			// call only at exactly 0.
			conversationTimeOut=-1;
			if (ourMain==null){
				activity.goHome();
				
				return rootView;
			}
			if (ourMain.ourMatcher==null){
				activity.goHome();
				
				return rootView;
			}
			if (ourMain.ourMatcher.matchedName==null){
				activity.goHome();
				return rootView;
			}
			nameLabel.setText(ourMain.ourMatcher.matchedName);
			// The peer light is only turned on here, from the status at setup time.
			if (ourMain.ourMatcher.status==Matcher.matchStatusCodes.STATUSCONNECTED.ordinal()) {
				peerLight.setVisibility(View.VISIBLE);
			}
			speakNowTimer=true;
	        customHandler.postDelayed(speakNowTimerThread, 100);
			networkTimer=true;
	        customHandler.postDelayed(networkTimerThread, 30);
	        // Picked matches are charged, with the first decrement after 15 seconds. Other matches
	        // that neither use friend credits nor are friend-to-friend earn one credit every 10
	        // minutes instead; non-picked matches that use friend credits or are friend-to-friend
	        // get neither loop.
	        if (ourMain.ourMatcher.isPickedMatch) {
	        	decrementCreditsTimer=true;
	        	customHandler.postDelayed(decrementCreditsTimerThread, 15000);
	        }
	        else if (!ourMain.ourMatcher.usesFriendCredits&&!ourMain.ourMatcher.friendToFriendMatch) {
	        	incrementCreditsTimer=true;
	        	customHandler.postDelayed(incrementCreditsTimerThread, 1000*60*10);
	        }
			// The ad starts loading now so endCall can show it at the end of the call if loading
			// has finished by then.
			interstitial = new InterstitialAd(activity);
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

			// Begin loading the interstitial.
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
		}

		return rootView;
	}
	private InterstitialAd interstitial;
	/**
	 * Does nothing if the ad has not finished loading.
	 */
	public void displayInterstitial(){
		if (interstitial.isLoaded()){
			interstitial.show();
		}
	}
	/**
	 * Adds one credit to the login's friendCredits and one to the stored count of credits not yet
	 * posted. A stored unpostedCredits that fails to parse or is not positive counts as 0, so a
	 * stored 3 becomes 4 and an unreadable value becomes 1.
	 */
	void incrementCredits() {
		totalCreditsAdded++;
		int totalCredits=(int) (ourMain.login.friendCredits+1);
		ourMain.login.setValue(""+totalCredits,"friendCredits");
		int creditsAdded=1;
		int unposted=0;
		try
		{
			unposted=Integer.parseInt(subs_objectives.getDefaultValue("unpostedCredits"));
		}
		catch (NumberFormatException e){}
		if (unposted>0) {
			creditsAdded+=unposted;
		}
		subs_objectives.setDefaultValue(""+creditsAdded,"unpostedCredits");
	}
	/**
	 * With fewer than 1 credit the call is ended. Otherwise one credit is charged, and the first
	 * charge also posts another run of the decrement loop ten minutes out, alongside the 15-second
	 * repost that decrementCreditsTimerThread makes after every run.
	 */
	void decrementFriendCredits() {
		if (ourMain.login.friendCredits<1) {
    		endCall();
    	}
    	else {
    		ourMain.decrementFriendsCredit();
    		if (!initialDecrementFinished) {
    			initialDecrementFinished=true;
    			decrementCreditsTimer=true;
    			customHandler.postDelayed(decrementCreditsTimerThread, 1000*60*10);
    		}
    	}
	}

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * fragment; every loop below runs there and touches views.
	 */
	Handler customHandler = new Handler();
	/**
	 * Charges credits every 15 seconds while decrementCreditsTimer is set.
	 */
	private Runnable decrementCreditsTimerThread = new Runnable() {
    	@Override
    	public void run() {
      	  	if (decrementCreditsTimer){
      	  		//perform credit decrement here
      	  		decrementFriendCredits();
      	  		customHandler.postDelayed(this, 15000);  
      	  	}
      	  }
	};
	/**
	 * Adds a credit every 10 minutes (600,000 ms) while incrementCreditsTimer is set.
	 */
	private Runnable incrementCreditsTimerThread = new Runnable() {
    	@Override
    	public void run() {
      	  	if (incrementCreditsTimer){
      	  		//perform credit increment here
      	  		incrementCredits();
      	  		customHandler.postDelayed(this, 1000*60*10);  
      	  	}
      	  }
	};
	/**
	 * Refreshes status, countdown and duration once a second while conversationTimer is set.
	 */
	private Runnable conversationTimerThread = new Runnable() {
    	@Override
    	public void run() {
      	  	if (conversationTimer){
      	  		updateTimer();
      	  		customHandler.postDelayed(this, 1000);  
      	  	}
      	  }
	};
	/**
	 * Steps the speak-now fade every 100 ms; changeSpeakNow clears speakNowTimer itself after the
	 * ninth reversal.
	 */
	private Runnable speakNowTimerThread = new Runnable() {
    	@Override
    	public void run() {
      	  	if (speakNowTimer){
      	  		changeSpeakNow();
      	  		customHandler.postDelayed(this, 100);  
      	  	}
      	  }
    };
	/**
	 * Animates the transfer icons every 30 ms, about 33 times a second, while networkTimer is set.
	 */
	private Runnable networkTimerThread = new Runnable() {
    	@Override
    	public void run() {
      	  	if (networkTimer){
      	  		animateNetwork();
      	  		customHandler.postDelayed(this, 30);  
      	  	}
      	  }
	};
	/**
	 * Friend status comes back as a char and is compared with friendStatusCodes ordinals. For any
	 * other status a SERVERADDFRIEND request is sent with both user ids; the success alert appears
	 * at once, before the reply, and an error alert follows if the reply is empty or its result is
	 * missing, unparsable or below 1.
	 */
	View.OnClickListener friendClick = new View.OnClickListener() {
		public void onClick(View v) {
			char friendStatus=ourMain.getFriendStatus(ourMain.ourMatcher.matchedInfo.userID);
			if (friendStatus==Talk.friendStatusCodes.VERIFIEDFRIENDS.ordinal()) {
				subs_objectives.quickalert("Already Friends", "You are already friends with this person.", "OK", activity, null);
			}
			else if (friendStatus==Talk.friendStatusCodes.YOUREQUESTEDFRIEND.ordinal()) {
				subs_objectives.quickalert("Already Requested", "You have already requested that this person be your friend.", "OK", activity, null);
			}
			else {
				Map<String, String> items=new HashMap<String, String>();
				items.put("userID", ""+ourMain.login.userID);
				items.put("remoteID",""+ourMain.ourMatcher.matchedInfo.userID);
				subs_objectives.quickalert("Friend Added", "You have added this person as a friend.  Remember the other person has to also request that you be their friend before you can be verified friends.", "OK", activity, null);
				HttpSend ourRequest=new HttpSend(ourMain);
				ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERADDFRIEND.ordinal(),items, 0, new TransactionAction() {
					public void perform(Map<String, String> response) {
						Log.e("cv", "back");
						if (response.size()<1) {
							Log.e("Communication Error", "Can't login. Check connection");
							subs_objectives.quickalert("Communication Error", "There was an error communicating with the server and this person could not be added as a friend.", "OK", activity, null);
						}	
						else
						{

							int result=0;
							try
							{
								result=Integer.parseInt(response.get("result"));
							}
							catch (NumberFormatException e){}

							if (result<1){

								subs_objectives.quickalert("Communication Error", "There was an error communicating with the server and this person could not be added as a friend.", "OK", activity, null);
							}
							else{

								// Only a result of 1 or more passes the reply on to
								// ourMain.loadFriends.
								ourMain.loadFriends(response);

							}
							
						}
					}
				});
				
			}
		}
	};
	View.OnClickListener hangupClick = new View.OnClickListener() {
		public void onClick(View v) {
			endPushed();
		}
	};
	/**
	 * The label is set from the value before the toggle: muting shows it, unmuting hides it.
	 */
	View.OnClickListener muteClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (!ourMain.ourMatcher.muted) {
				mutedLabel.setVisibility(View.VISIBLE);
			}
			else {
				mutedLabel.setVisibility(View.INVISIBLE);
			}
			ourMain.ourMatcher.muted=!ourMain.ourMatcher.muted;
		}
	};
	View.OnClickListener speakerClick = new View.OnClickListener() {
		public void onClick(View v) {
			inSpeaker=!inSpeaker;
			if (inSpeaker){
				myAudio.setSpeakerphoneOn(false);
				speakerButton.setBackgroundResource(R.drawable.speaker_off);
			}
			else{
				myAudio.setSpeakerphoneOn(true);
				speakerButton.setBackgroundResource(R.drawable.speaker_on);
			}
		}
	};
	View.OnClickListener pictureClick = new View.OnClickListener() {
		public void onClick(View v) {
			sendPicturePushed();
		}
	};
	/**
	 * Shows or hides the sound-effect list, with ShowingSounds mirroring its visibility.
	 */
	View.OnClickListener emotionsClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (ShowingSounds){
				ShowingSounds=false;
				soundList.setVisibility(View.INVISIBLE);
			}
			else
			{
				ShowingSounds=true;
				soundList.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Runs every second and does nothing while ourMatcher is null. Checks are ordered: a
	 * disconnected or unmatched status first, then a remote hangup, each ending the call with a
	 * sound and an alert; only otherwise does the normal tick refresh the link light, countdown
	 * and duration.
	 */
	void updateTimer() {
		if (ourMain.ourMatcher!=null) {
			if (ourMain.ourMatcher.status==Matcher.matchStatusCodes.STATUSDISCONNECTED.ordinal()||ourMain.ourMatcher.status==Matcher.matchStatusCodes.STATUSNOMATCH.ordinal()){
				ourMain.ourAudio.stopAudio();
				soundPool.play(disconnectedSound, 0.75f, 0.75f, 1, 0, 1.0f);
				subs_objectives.quickalert("Connection Dropped", "Sorry, the connection with the other user has been dropped.  Please try another match.", "OK", activity, null);
				endCall();
			}
			else if (ourMain.ourMatcher.conversationEnded){
				ourMain.ourAudio.stopAudio();
				soundPool.play(disconnectedSound, 0.75f, 0.75f, 1, 0, 1.0f);
				subs_objectives.quickalert("Conversation Ended", "The other person has ended the call.", "OK", activity, null);
				endCall();
			}
			else{
				// The label always reads unlimited, whatever conversationTimeOut holds.
				String text="Time Left: ";
				text+="unlimited";	
				timeLabel.setText(text);

				// The zero check runs before the decrement below, so the call ends one tick after
				// the countdown reaches 0: from 1, a tick decrements to 0 and beeps, and the next
				// tick ends the call. After endCall this tick still finishes the light and
				// duration updates.
				if (conversationTimeOut==0){
					ourMain.ourAudio.stopAudio();
					soundPool.play(disconnectedSound, 0.75f, 0.75f, 1, 0, 1.0f);
					subs_objectives.quickalert("Time Finished", "The time for the conversation has finished.  If you want to have conversation with no time limit for 30 days, please purchase this option from the login screen.", "OK", activity, null);
					endCall();

				}
				// A matchTimeout below 9 shows the red light, 9 or more the green one.
				if (ourMain.ourMatcher.matchTimeout<9){
					connectionLight.setImageBitmap(redLight);
				}
				else{
					connectionLight.setImageBitmap(greenLight);
				}
				if (conversationTimeOut>0) {
					conversationTimeOut--;
					// Every tick that leaves 10 or fewer seconds beeps, so each of the last
					// seconds beeps.
					if (conversationTimeOut<=10){
						soundPool.play(ourBeep, 0.75f, 0.75f, 1, 0, 1.0f);
					}
				}
	        //find call duration and display it
				Date now=new Date();
				// Formats as [h:]mm:ss once a minute has passed, otherwise seconds only. For
				// 3725.4 s, hours 1 leaves 125.4 and gives 1:, minutes 2 is padded to 02: leaving
				// 5.4, and seconds pad to 05, giving 1:02:05. For 42.7 s the result is 42, and for
				// 65 s it is 01:05.
				float elapsed=(now.getTime()-startTime.getTime())/1000.0f;
				String interval="";
				if (elapsed>=60*60) {
					int hours=(int)(elapsed/60/60);
					interval+=hours+":";
					elapsed-=hours*60*60;
				}
				// Minutes are written whenever hours were, even when zero, so 3605 s gives
				// 1:00:05.
				if ((elapsed>=60)||(interval.length()>0)) {
					int minutes=(int) (elapsed/60);
					if (minutes<10){
						interval+="0";
					}
					interval+=minutes+":";
					elapsed-=minutes*60;
				}
				if (elapsed<10) {
					interval+="0";
				}
				interval+=((int) elapsed);
				callDurationLabel.setText("Call Duration: "+interval);
			}
		}
	}
	/**
	 * Pulses the label by 15 alpha per 100 ms tick. Starting at 200 and rising, it reaches 230
	 * after two ticks and reverses; each later leg takes nine ticks, 230 down to 95 or back up. A
	 * reversal is counted at each bound, and on the ninth, about 7.4 seconds in, the label is
	 * hidden, the loop stops and the ice breakers begin.
	 */
	void changeSpeakNow() {
		if (!speakNowFadeDirection) {
			CurrentAlpha+=15;
			speakNowLabel.setTextColor(speakNowLabel.getTextColors().withAlpha(CurrentAlpha));
			
		}
		else {
			CurrentAlpha-=15;
			speakNowLabel.setTextColor(speakNowLabel.getTextColors().withAlpha(CurrentAlpha));
		}
		if ((CurrentAlpha<100)||(CurrentAlpha>=230)) {
			speakNowFadeDirection=!speakNowFadeDirection;
			speakNowCycles+=1;
			if (speakNowCycles>8) {
				
				speakNowLabel.setTextColor(speakNowLabel.getTextColors().withAlpha(0));
				speakNowTimer=false;
	            speakNowLabel.setVisibility(View.INVISIBLE);
	            IceBreakMe();
			}
		}
	}
	/**
	 * Returns at once after the call ends or the view is destroyed, which is what stops the
	 * ten-second chain.
	 */
	void IceBreakMe() {
		if (!isShown){
			return;
		}
	    //show the icebreaker
		icebreak.setVisibility(View.VISIBLE);
	    // When a round is used up, every index is put in temp and moved one at a time to
	    // _iceBreakerOrder, each picked by subs_objectives.randomNumberInRange and removed from
	    // temp, so no question repeats within a round.
	    if (_iceBreakerOrder.size()<1) {//need to build a random ordering
        	List<Integer> temp=new ArrayList<Integer>();
        	for (int x=0;x<ourMain.IceBreakers.length;x++) {
        		temp.add(x);
        	}
        	while (temp.size()>0) {
        		int select=subs_objectives.randomNumberInRange(0,temp.size());
        		_iceBreakerOrder.add(temp.get(select));
        		temp.remove(select);
        	}
    	}
	    // Shows the head and drops it, so the next call moves on to the following question.
	    IceQuestion.setText(ourMain.IceBreakers[_iceBreakerOrder.get(0)]);
        _iceBreakerOrder.remove(0);
        // A new java.util.Timer is made for each question. Its task runs on the timer's own
        // thread, so it switches to the UI thread with runOnUiThread before touching views.
        Timer nextIceBreakerTimer = new Timer();
        //show the next icebreaker after 10 seconds
        TimerTask showNextIceBreaker=new TimerTask() {
			public void run() {
				 activity.runOnUiThread(new Runnable() {
		    	        public void run() {
		    	        	IceBreakMe();
		        		}
				 });
			}
			
        };
        nextIceBreakerTimer.schedule(showNextIceBreaker, 1000*10);
	}
	/**
	 * Same toggle as muteClick, but it also relabels muteButton and hides the label with GONE, so
	 * it takes no space.
	 */
	void mutePushed(View view) {
		if (!ourMain.ourMatcher.muted) {
			mutedLabel.setVisibility(View.VISIBLE);
			muteButton.setText("Unmute");
			
		}
		else {
			mutedLabel.setVisibility(View.GONE);
			muteButton.setText("Mute");
		}
		ourMain.ourMatcher.muted=!ourMain.ourMatcher.muted;
	}
	
	/**
	 * The confirmation callback does not look at Result and calls ourMain.endCall.
	 */
	void endPushed() {
    	subs_objectives.verifyAlertARC("End Call?", "Are you sure you want to end this call?", "End", "Cancel", activity, new subs_objective.ReturnAction() {
			public void perform(String Result) {
				ourMain.endCall();
			}
		});
	}
	/**
	 * Refuses while any outgoing file is unfinished. Then someone who is not a verified friend
	 * must wait until the call has lasted 300 seconds: at 240 seconds the alert is shown and no
	 * source is offered. Camera is offered only when the device reports a camera feature.
	 */
	void sendPicturePushed() {
		for (sendingFile thisFile:ourMain.ourMatcher.sendingFiles){
			if (!thisFile.fileFinished){
				subs_objectives.quickalert("Send Busy", "A picture is already being sent.  Please wait for the transfer to complete before sending another picture.", "OK", activity, null);
				return;
			}
		}

	   	Date now=new Date();
		float elapsed=(now.getTime() - startTime.getTime())/1000.0f;
        if ((ourMain.getFriendStatus(ourMain.ourMatcher.matchedInfo.userID)!=Talk.friendStatusCodes.VERIFIEDFRIENDS.ordinal())&&elapsed<300) {
        	subs_objectives.quickalert("Can't Send Picture", "Sorry, you can only send pictures to people who are your friends or if this conversation has lasted 5 minutes or longer.", "OK", activity, null);
        	return;
		}
        List<String> buts=new ArrayList<String>();
        buts.add("Library");
		if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
		    buts.add("Camera");
		}
		subs_objectives.multiAlertARC("Send Picture", "Please select the image source.", "", buts, activity, new subs_objective.ReturnAction() {
			public void perform(String Result) {
				// Result 1 is Library and 2 is Camera; anything below 1 does nothing.
				int which=Integer.parseInt(Result);
				if (which<1) {
					return;
				}
				if (which==1) {
					startImagePicker(true);
				}
				if (which==2) {
					startImagePicker(false);
				}
			}
		});
	}
	
	/**
	 * Like friendClick, but the status is narrowed to a byte and the success alert waits for a
	 * reply with a result of 1 or more; a null reply, or a missing, unparsable or lower result,
	 * gives the error alert.
	 */
	void addFriendPushed(View view) {
		byte friendStatus=(byte) ourMain.getFriendStatus(ourMain.ourMatcher.matchedInfo.userID);
		if (friendStatus==Talk.friendStatusCodes.VERIFIEDFRIENDS.ordinal()) {
			subs_objectives.quickalert("Already Friends", "You are already friends with this person.", "OK", activity, null);
		}
		else if (friendStatus==Talk.friendStatusCodes.YOUREQUESTEDFRIEND.ordinal()) {
			subs_objectives.quickalert("Already Requested", "You have already requested that this person be your friend.", "OK", activity, null);
		}
		else {
			Map<String, String> items=new HashMap<String,String>();
			items.put("userID", ""+ourMain.login.userID);
			items.put("remoteID",""+ourMain.ourMatcher.matchedInfo.userID);
			HttpSend ourRequest=new HttpSend(ourMain);
			ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERADDFRIEND.ordinal(),items, 0, new TransactionAction() {
				public void perform(Map<String, String> response) {
					if (response==null) {
						subs_objectives.quickalert("Communication Error", "There was an error communicating with the server and this person could not be added as a friend.", "OK", activity, null);
					}	
					else
					{
						int result=0;
						try
						{
							result=Integer.parseInt(response.get("result"));
						}
						catch (NumberFormatException e){}

						if (result<1){
							subs_objectives.quickalert("Communication Error", "There was an error communicating with the server and this person could not be added as a friend.", "OK", activity, null);
						}
						else{
							subs_objectives.quickalert("Friend Added", "You have added this person as a friend.  Remember the other person has to also request that you be their friend before you can be verified friends.", "OK", activity, null);
							ourMain.loadFriends(response);
						}
						
					}
				}
			});
		}
	}

	void copyLogPushed(View view) {
	}
	/**
	 * Request code marking a gallery pick in onActivityResult; REQUEST_TAKE_PHOTO marks a camera
	 * capture.
	 */
	private static int RESULT_LOAD_IMAGE=17468;
	/**
	 * The library path opens the picker over external images; the camera path goes through
	 * dispatchTakePictureIntent.
	 */
	void startImagePicker(boolean fromLibrary) {
		if (fromLibrary) {
			Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			startActivityForResult(i, RESULT_LOAD_IMAGE);
		}
		else {
			dispatchTakePictureIntent();
		}
	}
	File CurrentPhoto;
	static final int REQUEST_TAKE_PHOTO = 661;
	/**
	 * Creates an empty, uniquely named .jpg in the external storage root, with a JPEG_ and
	 * timestamp prefix, and returns null if that fails. It stores the file in CurrentPhoto, which
	 * the camera result handler later reads, so it must run before the camera is started.
	 */
	private File createImageFile()  {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = Environment.getExternalStorageDirectory();
	    Log.e("conView",imageFileName+":"+storageDir);
	    File image = null;
	    try {
	    	image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    	);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    if (image==null) {
	    	return null;
	    }

	    mCurrentPhotoPath = "file:" + image.getAbsolutePath();
	    Log.e("conView",mCurrentPhotoPath);
	    CurrentPhoto=image;
	    return image;
	}
	/**
	 * If no app handles the capture intent, or the file cannot be made, no activity is started and
	 * the user sees nothing.
	 */
	private void dispatchTakePictureIntent() {
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
	        // Create the File where the photo should go
	        File photoFile = createImageFile();
	        // Continue only if the File was successfully created
	        if (photoFile != null) {
	            // EXTRA_OUTPUT asks the camera app to write the full image into that file instead
	            // of returning only a thumbnail.
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
	                    Uri.fromFile(photoFile));
	            startActivityForResult(takePictureIntent,REQUEST_TAKE_PHOTO);
	        }
	    }
	}

    /**
     * Reads the MediaStore orientation column, in degrees, for the given image. Any row count
     * other than exactly one gives -1, which the caller treats as no rotation.
     */
    public static int getOrientation(Context context, Uri photoUri) {
    	Cursor cursor = context.getContentResolver().query(photoUri,
        new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
    	int ret;
	    if (cursor.getCount() != 1) {
	     ret= -1;
	    }
		else{
	    cursor.moveToFirst();
	    ret= cursor.getInt(0);
		}
	    return ret;
	}
	/**
	 * Maps the three EXIF rotation codes to 90, 180 or 270 degrees; every other code gives 0.
	 */
	private static int exifToDegrees(int exifOrientation) {        
	    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
	        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
	        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }            
	        return 0;    
	    }
	int RESULT_OK=1;
	/**
	 * Both picture branches hand their work to a one-shot Timer task that starts after 10 ms and
	 * ends in processImage; other request codes go to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data){
		Log.e("convView","got picture to send a:"+requestCode+":"+resultCode+":"+data);
		// Any result other than RESULT_CANCELED is accepted. The platform's RESULT_OK is -1,
		// not the RESULT_OK field above.
		if (requestCode == RESULT_LOAD_IMAGE && (resultCode != Activity.RESULT_CANCELED) && data!=null) {
			Log.e("convView","got picture to send b");

			Uri selectedImage=Uri.parse(data.getDataString());
			// Orientation is read from MediaStore on the UI thread before decoding; -1 and 0 both
			// leave the bitmap unrotated.
			int orientation=getOrientation(activity,selectedImage);
			final ContentResolver resolver = activity.getContentResolver();
			InputStream imageStream=null;
			try {
				imageStream=resolver.openInputStream(selectedImage);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// A final copy is needed for the TimerTask to capture it, and that stream serves only
			// the bounds pass.
			final InputStream streamCopy=imageStream;
			imageButton.setClickable(false);
			// Decoding and compressing run on a Timer thread to keep the UI thread free. The
			// picture button stays unclickable until sendImage succeeds or processImage finds
			// no picture to send.
			Timer decodeTimer=new Timer();
			decodeTimer.schedule(new TimerTask(){
				public void run(){
					// First decode with inJustDecodeBounds=true to check dimensions
				    final BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inSampleSize = 0;
				    options.inJustDecodeBounds = true;
				    // This pass reads only the size, consuming streamCopy without allocating
				    // pixels. When nothing could be read, outWidth is not positive, and that case
				    // goes to processImage(null).
				    BitmapFactory.decodeStream(streamCopy,null,options);
					int longestSide=options.outWidth;
					if (longestSide > 0) {
						if (options.outHeight>longestSide){
							longestSide=options.outHeight;
						}
						// A fresh stream is opened because the bounds pass used up the first one.
						InputStream imageStream=null;
						try {
							imageStream=resolver.openInputStream(selectedImage);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
			            BitmapFactory.Options options1 = new BitmapFactory.Options();
			            // Sample size is the longest side divided by 960, rounded down; the
			            // decoder rounds it down to a power of two, and 0 or 1 decode at full
			            // size. A 4032 x 3024 photo gives 4, about 1008 x 756, while a 1500-pixel
			            // side gives 1 and stays full size.
			            options1.inSampleSize = longestSide/960;
			            options1.inJustDecodeBounds = false;
			            Bitmap image = BitmapFactory.decodeStream(imageStream,null,options1);
			            if (image==null){
			            	Log.e("create","null picture");
			            }
			            // Rotation builds a new bitmap through a matrix with filtering on; at 90
			            // or 270 degrees its width and height swap.
			            if (orientation>0&&image!=null){
			            	Matrix matrix =new Matrix();
			            	matrix.postRotate(orientation);
			            	image=Bitmap.createBitmap(image,0,0,image.getWidth(), image.getHeight(), matrix, true);
			            }
			            processImage(image);
		            
					}
					else
						processImage(null);
				}
			},10);
		}	
		else if (requestCode==REQUEST_TAKE_PHOTO&&resultCode != Activity.RESULT_CANCELED) {
			// The camera wrote into CurrentPhoto, so the bytes and the EXIF rotation come from
			// that file; the intent's data URI is only a fallback when the file cannot be opened.
			imageButton.setClickable(false);
			Timer decodeTimer=new Timer();
			decodeTimer.schedule(new TimerTask(){
				public void run(){
					BitmapFactory.Options options1;
					int longestSide=0;
					InputStream imageStream=null;
					try {
						imageStream = new FileInputStream(CurrentPhoto);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					ExifInterface exif=null;
					try {
						exif = new ExifInterface(CurrentPhoto.getPath());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// EXIF orientation codes are turned into degrees. Flipped or transposed codes,
					// and a photo file that cannot be read, give 0 and are left unrotated.
					int exifOrientation=exif==null?ExifInterface.ORIENTATION_NORMAL:exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
					final int rotationInDegrees = exifToDegrees(exifOrientation);
		            // data can be null for a camera result, so the fallback checks both it and its
		            // URI before opening.
		            if (imageStream==null&&data!=null&&data.getData()!=null) {
						try {
							imageStream= activity.getContentResolver().openInputStream(data.getData());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
		            }
				    BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inSampleSize = 0;
				    options.inJustDecodeBounds = true;
				    // As in the library branch, this bounds pass consumes the stream, so the file
				    // is opened again before the real decode.
				    BitmapFactory.decodeStream(imageStream,null,options);
					longestSide=options.outWidth;
					Log.e("create","size:"+longestSide);
					if (longestSide > 0) {
						if (options.outHeight>longestSide){
							longestSide=options.outHeight;
						}
						try {
							imageStream = new FileInputStream(CurrentPhoto);
						} catch (FileNotFoundException e1) {
							// The bounds came from the content URI, so the picture is read from there.
							try {
								imageStream= activity.getContentResolver().openInputStream(data.getData());
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
			            options1 = new BitmapFactory.Options();
			            // Same downscale rule as the library branch: longest side divided by 960.
			            options1.inSampleSize = longestSide/960;
			            options1.inJustDecodeBounds = false;
			            Bitmap image = BitmapFactory.decodeStream(imageStream,null,options1);
			            if (image==null){
			            	Log.e("create","null picture");
			            }
			            if (rotationInDegrees>0&&image!=null){
				            	Matrix matrix =new Matrix();
				            	// preRotate on a fresh matrix gives the same single rotation as
				            	// postRotate would.
				            	matrix.preRotate(rotationInDegrees);
				            	image=Bitmap.createBitmap(image,0,0,image.getWidth(), image.getHeight(), matrix, true);
			            }


			            processImage(image);
		            
					}
					else
						processImage(null);
				}
			},10);
		}
	    else{
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	/**
	 * Runs on the decoding thread. It writes the image as JPEG at quality 50 to a unique temp
	 * file, then hands the path to the UI thread. With no image it only gives the picture button
	 * back.
	 */
	void processImage(Bitmap image) {
        if (image==null) {
            Log.e("conView","null image");
            // Nothing is sent, so the picture button is given back.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    imageButton.setClickable(true);
                }
            });
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 50 of 100 gives a smaller file to transfer at the cost of detail.
        image.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] data=stream.toByteArray();
        String path=subs_objective.getUniqueFile(subs_objectives.makePathInTemp(ourMain,"image"),"jpg", (char) 0);
        FileOutputStream fileOutputStream= null;
			try {
				fileOutputStream = new FileOutputStream(path);
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			} 
        try {
			fileOutputStream.write(data);
			fileOutputStream.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
        // sendImage changes imageButton and shows an alert, so it is posted to the UI thread.
        activity.runOnUiThread(
				  new Runnable() {
				    public void run() {
				      sendImage(path);
				    }
				  }
			);
	}
	void sendImage(String path) {
        // Here the button is re-enabled only when the send actually starts.
        if (path!=null&&ourMain!=null&&ourMain.ourMatcher!=null) {
            ourMain.ourMatcher.sendFile(path);
            subs_objectives.quickalert("Picture Sending", "Your picture is being sent.  This make take a few moments depending on your bandwidth.", "OK", activity, null);
            imageButton.setClickable(true);
        }
	}

	/**
	 * Only the latest picture is kept: one arriving before an earlier one is viewed replaces it,
	 * and either prompt then shows the newest. The prompt is posted to the UI thread, and its
	 * callback ignores Result.
	 */
	void receivedImage(Bitmap image) {
        if (image!=null) {
            lastImageReceived=image;
            activity.runOnUiThread(new Runnable(){
            	public void run(){
	                 subs_objectives.verifyAlertARC("Picture Received", "A picture was received, would you like to view it?", "View", "Ignore", activity, new subs_objective.ReturnAction() {
						public void perform(String Result) {
							displayImage();
						}
                    });
            	}
             });
        }
	}
	void displayImage() {
		// Only one viewer popup at a time. Closing it (close button, back or an outside tap) clears
		// pw so a later image can open a new one.
		if (pw==null){
			//instantiate the touchview layout
	        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View popupView = layoutInflater.inflate(R.layout.touchview, null,false);
	         // 400 x 620 dp converted to pixels for this screen; at density 2.0 that is 800 x 1240
	         // pixels.
	         int popupWidth=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
	         int popupHeight=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 620, getResources().getDisplayMetrics());
	         pw = new PopupWindow(popupView,popupWidth, popupHeight, true);
	         pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                 public void onDismiss() {
                	 pw=null;
                 }
	         });
	         // Centered over the activity's container view.
	         pw.showAtLocation((View) activity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
	         ImageView image = (ImageView) popupView.findViewById(R.id.touchImageView);
	         image.setImageBitmap(lastImageReceived);
	         // Getting a reference to Close button, and close the popup when clicked.
	         Button closebutton = (Button) popupView.findViewById(R.id.closeButton);
	         closebutton.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                	 pw.dismiss();
                	 pw=null;
                 }
	         });			
		}
		
	}
	/**
	 * Sets conversationTimeOut to -1 whatever it held, so updateTimer neither counts down nor ends
	 * the call for time.
	 */
	void purchased() {
		conversationTimeOut=-1;
		ourMain.ourMatcher.currentMessage="unlm";//this informs the connector that we have unlimited conversations purchased
	}
	/**
	 * Only a countdown that is running or at 0 is switched off and announced; at -1 the call is
	 * already unlimited and nothing is shown.
	 */
	void remotePurchased() {
	    if (conversationTimeOut>=0) {
        //the timer is still running and we should turn it off.
	        conversationTimeOut=-1;
	        subs_objectives.quickalert("Unlimited Conversation", "The other person has purchased unlimited length conversations and this conversation now has no time limit.  Please be sure to thank them.", "OK", activity, null);
	    }
	}
	/**
	 * Runs every 30 ms. Each icon pulses while its list has entries and is hidden again in the
	 * same tick once every file in that list is finished, so an icon stays visible only while a
	 * transfer is unfinished.
	 */
	void animateNetwork() {
		if (ourMain==null)
		{
			return;
		}
		if (ourMain.ourMatcher==null){
			return;
		}
		if (ourMain.ourMatcher.receivingFiles==null){
			//no change no animation
        	downloadImageView.setVisibility(View.INVISIBLE);
		}
		else if (ourMain.ourMatcher.receivingFiles.size()<1) {
            downloadImageView.setVisibility(View.INVISIBLE);
		}
		else {
			//we have downloads
		    boolean foundFile=false;
		    animateDownload();
		    for (receivingFile thisFile:ourMain.ourMatcher.receivingFiles){
		    	if (!thisFile.fileFinished){
		    		foundFile=true;
		    		break;
		    	}
		    }
		    if (!foundFile) {
		    	downloadImageView.setVisibility(View.INVISIBLE);
		    }
		}
		if (ourMain.ourMatcher.sendingFiles==null) {
		    //we have no files sending so remove button from the screen
		    uploadImageView.setVisibility(View.INVISIBLE);
		}
		else if (ourMain.ourMatcher.sendingFiles.size()>=1) {
		    //we have active files being sent so animate the progress
		    animateUpload();
		    boolean foundFile=false;
		    for (sendingFile thisFile:ourMain.ourMatcher.sendingFiles){
		    	if (!thisFile.fileFinished){
		    		foundFile=true;
		    		break;
		    	}
		    }
		    if (!foundFile) {
		    	uploadImageView.setVisibility(View.INVISIBLE);
		    }
		}
		else {
		    uploadImageView.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Fades alpha in steps of 2 per tick between about 127 and 255. From 255 rising it goes to
	 * 257, is clamped to 255 and turns down; 64 steps reach 127, where it turns up again, so one
	 * full pulse takes about 128 ticks, near 3.8 seconds at 30 ms.
	 */
	void animateDownload() {
		downloadImageView.setVisibility(View.VISIBLE);
		if (downloadDirection) {
			DownAlpha-=2;
			downloadImageView.setAlpha(DownAlpha);
		}
		else {
			DownAlpha+=2;
			downloadImageView.setAlpha(DownAlpha);
		}
		if (DownAlpha<=128) {
			downloadDirection=!downloadDirection;
		}
		if (DownAlpha>=254) {
			DownAlpha=255;
			downloadDirection=!downloadDirection;
		}
	}
	/**
	 * Same pulse as animateDownload, except the low end is clamped to 128 before it turns.
	 */
	void animateUpload() {
        uploadImageView.setVisibility(View.VISIBLE);
        if (uploadDirection) {
        	UpAlpha-=2;
        	uploadImageView.setAlpha(UpAlpha);
        }
		else {
			UpAlpha+=2;
			uploadImageView.setAlpha(UpAlpha);
		}
		if (UpAlpha<=128) {
			UpAlpha=128;
			uploadDirection=!uploadDirection;
		}
		if (UpAlpha>=254) {
			UpAlpha=255;
			uploadDirection=!uploadDirection;
		}
	}
	/**
	 * Its body runs only once per fragment because of callEnded. It sets the matcher's message to
	 * decl, reports the end to the server with connectionType 0 while still connected and 1
	 * otherwise, clears every loop flag and isShown, disconnects and reports earned credits.
	 * Navigation then goes through transitionOut, either at once or after the interstitial closes.
	 */
	void endCall() {
		Log.e("conV","end Call");
		if (!callEnded){
			callEnded=true;
			Log.e("convView","ending call");
			String connectionType="1";
		    ourMain.ourMatcher.currentMessage="decl";
		    if (ourMain.ourMatcher.status==Matcher.matchStatusCodes.STATUSCONNECTED.ordinal()) {
		        connectionType="0";
		    }
		    Map<String, String> items=new HashMap<String,String>();
		    items.put("status","1");
			items.put("connectionType",connectionType);
			items.put("connectionID",""+ourMain.ourMatcher.matchPairID);
			HttpSend ourRequest=new HttpSend(ourMain);
			ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERCONVERSATIONENDED.ordinal(),items,0,null);
			decrementCreditsTimer=false;
			incrementCreditsTimer=false;
			conversationTimer=false;
			speakNowTimer=false;
			networkTimer=false;
			isShown=false;
			ourMain.ourMatcher.disconnect();
			if (totalCreditsAdded>0) {
				subs_objectives.quickalert("Credits Earned", "You've earned "+totalCreditsAdded+" credit(s) for this conversation.", null, activity, null);
			}

			if (interstitial!=null){
				boolean loaded=interstitial.isLoaded();
				// The ad is shown only when loaded and no screen reader is active, and
				// transitionOut then waits for onAdClosed; in every other case transitionOut runs
				// at once.
				if (ourMain.isScreenReaderActive()==false&loaded){

					interstitial.show();
				interstitial.setAdListener(new AdListener() {
				    @Override
				    public void onAdClosed() {
				        	    transitionOut();
				    }
				});
				}
			    else{
				transitionOut();
			    }
			}
			else{
				transitionOut();
			}
			
		}
	}
	/**
	 * Same teardown as endCall, but it disconnects through disconnectNoAd, shows no interstitial
	 * and does not call transitionOut, so ourMain.ourConversation still points at this fragment.
	 */
	void endCallNoAd() {
		if (!callEnded){
			callEnded=true;
			Log.e("convView","ending call no ad");
			String connectionType="1";
		    ourMain.ourMatcher.currentMessage="decl";
		    if (ourMain.ourMatcher.status==Matcher.matchStatusCodes.STATUSCONNECTED.ordinal()) {
		        connectionType="0";
		    }
		    Map<String, String> items=new HashMap<String,String>();
		    items.put("status","1");
			items.put("connectionType",connectionType);
			items.put("connectionID",""+ourMain.ourMatcher.matchPairID);
			HttpSend ourRequest=new HttpSend(ourMain);
			ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERCONVERSATIONENDED.ordinal(),items,0,null);

			decrementCreditsTimer=false;
			incrementCreditsTimer=false;
			conversationTimer=false;
			speakNowTimer=false;
			networkTimer=false;
			isShown=false;
			ourMain.ourMatcher.disconnectNoAd();
		    if (totalCreditsAdded>0) {
		    	subs_objectives.quickalert("Credits Earned", "You've earned "+totalCreditsAdded+" credit(s) for this conversation.", null, activity, null);
		    }
		}
	}
	/**
	 * Friend-to-friend calls that were not picked matches, made while the user is not available,
	 * go to the friends list with ourMatcher cleared; every other call goes to the review screen
	 * with ourMatcher left in place. Either way this fragment stops being ourMain.ourConversation.
	 */
	void transitionOut() {
	    if (ourMain.ourMatcher.friendToFriendMatch&&!ourMain.ourMatcher.isPickedMatch&&!ourMain.login.isAvailable) {
	        //friend to friend calls while not available skip the review screen
	        ourMain.ourMatcher=null;
	        activity.GoFriends();
	    }
	    else{
	        activity.goReviewScreen();
	    }
	    ourMain.ourConversation=null;
	}
	/**
	 * Builds the effect list shown in soundList, checking each name that it or the all-sounds flag
	 * marks as bought in subs_objective defaults. A tapped position maps to a raw resource, then
	 * an unowned sound offers preview and purchase, while an owned one is sent.
	 */
	void setupSounds() {
		MySounds.add("applause");
		MySounds.add("crazy laugh");
		MySounds.add("evil laugh");
		MySounds.add("failure");
		MySounds.add("girl crying");
		MySounds.add("girl laughing");
		MySounds.add("growl");
		MySounds.add("guy laughing");
		MySounds.add("heartbeat");
		MySounds.add("hey boy");
		MySounds.add("kiss1");
		MySounds.add("kiss2");
		MySounds.add("ohbaby");
		MySounds.add("omg");
		MySounds.add("snoring");
		MySounds.add("wee");
		MySounds.add("whistle");
		subs_objective.setDefault(1,"girl laughing");//girl laughing is free
		subs_objective.setDefault(1,"guy laughing");//guy laughing is free
		SoundEmotion[] newData = new SoundEmotion[MySounds.size()];
		for (int i=0;i<MySounds.size();i++){
			SoundEmotion sound=new SoundEmotion();
			sound.name=MySounds.get(i);
			int sAvail=subs_objective.getDefault(sound.name);
			if ((sAvail!=1)&(subs_objective.getDefault("AllSoundsPurchased")!=1)){
				sound.checked=false;//neither this sound nor all sounds have been purchased
			}
			else
			{
				sound.checked=true;//this sound is purchased
			}
			newData[i]=sound;
		}
		adapter = new EmotionsAdapter(activity, R.layout.sounditem, newData);
		soundList.setAdapter(adapter);
		soundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	//check to see if sound has been purchased or all are purchased
            	
            	final String sName=MySounds.get(position);
		        final int resNum;
            	// Cases follow the order of MySounds; a position outside 0 to 16 falls back to the
            	// girl laughing effect.
            	switch(position){
                    case 0://applause
                        resNum=R.raw.effect_applause;
                        break;
                    case 1://"crazy laugh":
                        resNum=R.raw.effect_crazy_laugh;
                        break;
                    case 2://"evil laugh":
                        resNum=R.raw.effect_evil_laugh;
                        break;
                    case 3://"failure":
                        resNum=R.raw.effect_failure;
                        break;
                    case 4://"girl crying":
                        resNum=R.raw.effect_girl_crying;
                        break;
                    case 5://"girl laughing":
                        resNum=R.raw.effect_girl_laughing;
                        break;
                    case 6://"growl":
                        resNum=R.raw.effect_growl;
                        break;
                    case 7://"guy laughing":
                        resNum=R.raw.effect_guy_laughing;
                        break;
                    case 8://"heartbeat":
                        resNum=R.raw.effect_heartbeat;
                        break;
                    case 9://"hey boy":
                        resNum=R.raw.effect_hey_boy;
                        break;
                    case 10://"kiss1":
                        resNum=R.raw.effect_kiss1;
                        break;
                    case 11://"kiss2":
                        resNum=R.raw.effect_kiss2;
                        break;
                    case 12://"ohbaby":
                        resNum=R.raw.effect_ohbaby;
                        break;
                    case 13://"omg":
                        resNum=R.raw.effect_omg;
                        break;
                    case 14://"snoring":
                        resNum=R.raw.effect_snoring;
                        break;
                    case 15://"wee":
                        resNum=R.raw.effect_wee;
                        break;
                    case 16://"whistle":
                        resNum=R.raw.effect_whistle;
                        break;
                    default:
                    	resNum=R.raw.effect_girl_laughing;
                    	break;
                    		
                }
            	int sAvail=subs_objective.getDefault(sName);
            	// For an unowned sound, the menu Result selects: 1 previews by loading the effect
            	// into the local buffer only, 2 records the name under purchasingSoundName and
            	// buys the single-sound product, and 3 buys the all-sounds product. Results below
            	// 1 or with no case do nothing.
            	if ((sAvail!=1)&(subs_objective.getDefault("AllSoundsPurchased")!=1)){//sound not purchased
            		List<String> items=new ArrayList<String>();
            		items.add("Preview");
            		items.add("Buy This Sound");
            		items.add("Buy All Sounds");
            		items.add("Restore Purchases");
            		
            		subs_objectives.multiAlertARC("Sound Not Purchased", "You have not bought this sound.  You can buy this single sound for this device only for $.99 or you can buy all sounds that will work on any of your devices for $4.99.  Touch preview to preview this sound.  The other person will not hear a preview.", null, items, activity, new subs_objective.ReturnAction() {
						@Override
						public void perform(String Result) {
							int which=Integer.parseInt(Result);
							if (which<1){
								return;
							}
							switch (which){
								case 1:
									InputStream inStream = activity.getResources().openRawResource(resNum);
									byte[] effect;
									try {
										effect = convertStreamToByteArray(inStream);
										// Errors while reading the preview are swallowed, so a
										// failed preview simply does nothing.
										ourMain.soundEffectsLocalBuffer.storeData(effect);
									} catch (Exception e) {
									}
									
									break;
								case 2:
									subs_objectives.setDefaultValue(sName,"purchasingSoundName");
									String mSKU="onesoundproduct";
									activity.purchaseItem(mSKU);
									break;
								case 3:
									mSKU="allsoundsproduct";
									activity.purchaseItem(mSKU);
									break;
							}
						}
            		});
            	
            	}
            	else{
                	// An owned sound plays only while soundEffectsLocalBuffer.available is 0;
                	// otherwise the tap is ignored with no message. Effects must also be 30
                	// seconds apart: a tap 12 seconds after the last one shows Please Wait.
                	if (ourMain.soundEffectsLocalBuffer.available==0){
                		if ((lastSoundEffect==0)||(new Date().getTime()-lastSoundEffect)>30000)
                		{
	        				try{
								InputStream inStream = activity.getResources().openRawResource(resNum);
	        					byte[] b = convertStreamToByteArray(inStream);
	        					inStream.close();//close now that we have the stream
	        					// The same bytes go into the local and the remote buffer, and
	        					// lastSoundEffect is updated only after both stores succeed; an
	        					// exception leaves it unchanged.
	        					ourMain.soundEffectsLocalBuffer.storeData(b);//store in local buffer
	        					ourMain.soundEffectsBuffer.storeData(b);//store in remote buffer
	        					lastSoundEffect=new Date().getTime();
	        				}
	        				catch(Exception e){
	        					
	        				}
                		}
                		else{
                            subs_objectives.quickalert("Please Wait", "Please wait 30 seconds between playing sound effects.", null, activity, null);
                            
                	}
                	}
                }
            	
            }
        });
		
	}
  //Convert InputStream to ByteArray:
  	public  static byte[] convertStreamToByteArray(InputStream is) throws IOException {
  		// Copies the stream in reads of up to 10240 bytes until read returns 0 or -1, and does not
  		// close it. A 25,000-byte stream might take reads of 10240, 10240 and 4520 before -1 ends
  		// the loop.
  		ByteArrayOutputStream baos = new ByteArrayOutputStream();
  		    byte[] buff = new byte[10240];
  		    int bytesRead;
  		    while ((bytesRead = is.read(buff, 0, buff.length)) > 0) {
  		        baos.write(buff, 0, bytesRead);
  		    }

  		    return baos.toByteArray(); // be sure to close InputStream in calling function
  		}
}
