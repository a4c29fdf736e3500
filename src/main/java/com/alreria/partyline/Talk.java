/*
 * Holds the state that every screen shares through ourMain: server settings, the logged-in
 * account, three friend lists, the current match's fragments and matcher, and the buffers of a
 * call. The constructor attaches itself to MainActivity and sizes the audio buffers. During a
 * call, setUpAudio starts a thread that takes PCM from outputBuffer, mixes in sound effects and
 * encodes the result into compressedOutputBuffer; tearDown stops that thread. Credits move between
 * the local defaults and the server through postCredits and decrementFriendsCredit.
 */
package com.alreria.partyline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's state, shared by every screen as ourMain: server settings, the login, friends,
 * the current match and the audio buffers of a call.
 */
public class Talk
{
	// server settings: the match server and its HTTP API run on this host (a loopback address)
	String host = System.getProperty("partyline.host", "127.0.0.1");
	boolean usingDebugServer = true;
	/**
	 * Built once from host when the object is created, so a later change to host does not change
	 * urlBase.
	 */
	String urlBase = "http://" + host + "/";
	int startPort = 9000;
	byte[] key = "partyline-stand-in-packet-key-32".getBytes();

	MainActivity activity;
	Context MainContext;
	subs_objective subs_objectives;
	LoginInfo login;
	String udid;
	String deviceToken;
	int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	boolean editingAccount;
	boolean useSpeex;
	boolean audioTest;
	boolean inBackground;
	int countForReview;

	String[] IceBreakers = {
			"Where are you from?",
			"What do you do for fun?",
			"What is the best movie you have seen lately?",
			"If you could travel anywhere, where would you go?",
			"What music do you listen to?",
			"What is your favorite food?",
			"Do you have any pets?",
			"What would you do with a million dollars?",
			"What was the best day of your life?",
			"What are you doing this weekend?"};
	String[] badWords = {"fuck", "shit", "bitch", "cunt", "asshole", "nigger", "whore", "slut"};

	public static enum friendStatusCodes
	{
		NOTFRIENDS, VERIFIEDFRIENDS, YOUREQUESTEDFRIEND, FRIENDREQUESTEDYOU
	}

	public static enum genderMatchCodes
	{
		MATCHGENDERNONE, MATCHGENDERMALE, MATCHGENDERFEMALE
	}

	List<Friend> friends = new ArrayList<Friend>();
	List<Friend> friendRequests = new ArrayList<Friend>();
	List<Friend> unverifiedFriends = new ArrayList<Friend>();
	String friendCallWaiting;
	long lastCallUserID;
	long lastCallRequestID;

	Matcher ourMatcher;
	AudioHandler ourAudio;
	audioChannel inputChannel;
	OpusCodec ourOpus;
	CircularBuffer outputBuffer = new CircularBuffer();
	CircularBuffer compressedOutputBuffer = new CircularBuffer();
	CircularBuffer soundEffectsBuffer = new CircularBuffer();
	CircularBuffer soundEffectsLocalBuffer = new CircularBuffer();
	long numOpusFramesInput;
	long numOpusFramesCompressed;
	boolean encoding;

	ConversationViewFrag ourConversation;
	MatchApprovalFrag ourMatchApproval;
	MatchViewFrag ourMatchController;
	MatchingScreenFrag ourMatching;
	HomeScreenFrag ourHome;

	Talk(MainActivity givenActivity)
	{
		activity = givenActivity;
		MainContext = givenActivity;
		// Registers itself as activity.ourMain before building subs_objective and LoginInfo;
		// MainActivity.onCreate relies on this right after new Talk(this).
		activity.ourMain = this;
		subs_objectives = new subs_objective(activity);
		login = new LoginInfo(this);
		WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		udid = wm.getConnectionInfo().getMacAddress();
		// outputBuffer holds one second of PCM frames, the compressed buffer four seconds at the
		// average Opus frame size, and each effects buffer ten seconds of PCM.
		outputBuffer.setUpWithLength(SoundHeader.FRAMESIZE * SoundHeader.FRAMESPERSECOND);
		compressedOutputBuffer.setUpWithLength(SoundHeader.OPUSAVERAGECOMPRESSEDFRAMESIZE * SoundHeader.FRAMESPERSECOND * 4);
		soundEffectsBuffer.setUpWithLength((int) SoundHeader.BYTESPERSECOND * 10);
		soundEffectsLocalBuffer.setUpWithLength((int) SoundHeader.BYTESPERSECOND * 10);
	}

	char getFriendStatus(long userID)
	{
		// The lists are checked in the order friends, unverified, requests, so an ID found in more
		// than one list gets the first match. The enum ordinal is returned as a char; for example
		// FRIENDREQUESTEDYOU comes back as (char) 3.
		for (Friend f : friends)
			if (f.userID == userID) return (char) friendStatusCodes.VERIFIEDFRIENDS.ordinal();
		for (Friend f : unverifiedFriends)
			if (f.userID == userID) return (char) friendStatusCodes.YOUREQUESTEDFRIEND.ordinal();
		for (Friend f : friendRequests)
			if (f.userID == userID) return (char) friendStatusCodes.FRIENDREQUESTEDYOU.ordinal();
		return (char) friendStatusCodes.NOTFRIENDS.ordinal();
	}

	/**
	 * Each list arrives as JSON text of {"userID":"displayName"} entries; a list the response
	 * doesn't hold is left as it is.
	 */
	void loadFriends(Map<String, String> response)
	{
		friends = friendsFromJson(response.get("friends"), friends);
		friendRequests = friendsFromJson(response.get("friendRequests"), friendRequests);
		unverifiedFriends = friendsFromJson(response.get("unverifiedFriends"), unverifiedFriends);
	}

	List<Friend> friendsFromJson(String list, List<Friend> old)
	{
		// A null list, meaning the response had no such key, returns the old list itself.
		// Otherwise a new list replaces it, and a key that is not a number after trimming makes
		// Long.parseLong throw.
		if (list == null) return old;
		List<Friend> result = new ArrayList<Friend>();
		for (Map.Entry<String, String> e : JsonUtils.fromJsonToMap(list).entrySet())
		{
			Friend f = new Friend();
			f.userID = Long.parseLong(e.getKey().trim());
			f.displayName = e.getValue();
			result.add(f);
		}
		return result;
	}

	ArrayList<RecentPerson> RecentsFromJson(String list)
	{
		ArrayList<RecentPerson> result = new ArrayList<RecentPerson>();
		try
		{
			JSONArray a = new JSONArray(list);
			for (int i = 0; i < a.length(); i++)
			{
				JSONObject o = a.getJSONObject(i);
				// Friend status comes from whatever friend lists loadFriends last stored.
				RecentPerson p = new RecentPerson(o.optString("date"), o.optString("name"), o.optString("time"),
						o.optString("age"), "", false, this, null);
				p.userID = o.getLong("userID");
				p.friendStatus = getFriendStatus(p.userID);
				result.add(p);
			}
		}
		catch (JSONException e)
		{
			// On a JSON error, the people parsed before it are still returned.
			Log.e("talk", "bad conversation list");
		}
		return result;
	}

	/**
	 * Called when a match is found: audio in and out, and the encoder that moves each 640-byte
	 * block of microphone PCM, mixed with the sound effects the peer hears, into
	 * compressedOutputBuffer as [length byte][opus bytes].
	 */
	void setUpAudio()
	{
		countForReview = ourMatcher.COUNTFORREVIEW;
		// The codec and audio handler are created once and reused across calls; the buffers and
		// the frame counter are reset for every call.
		if (ourOpus == null) ourOpus = new OpusCodec();
		if (ourAudio == null) ourAudio = new AudioHandler(activity);
		outputBuffer.reset();
		compressedOutputBuffer.reset();
		numOpusFramesCompressed = 0;
		// An encoder thread still running from an earlier call is reused, so a second call does
		// not start a second thread.
		if (encoding) return;
		encoding = true;
		new Thread()
		{
			public void run()
			{
				while (encoding)
				{
					// With less than one frame buffered, the thread sleeps 5 ms and checks again;
					// an interrupt ends the thread.
					if (outputBuffer.available < SoundHeader.FRAMESIZE)
					{
						try
						{
							Thread.sleep(5);
						}
						catch (InterruptedException e)
						{
							return;
						}
						continue;
					}
					byte[] pcm = outputBuffer.retrieveDataAndConsume(SoundHeader.FRAMESIZE);
					if (soundEffectsBuffer.available >= 2)
					{
						// Takes an even number of effect bytes, at most one frame, so only whole
						// 16-bit samples are mixed; a shorter effect mixes only into the start of
						// the frame.
						byte[] effect = soundEffectsBuffer.retrieveDataAndConsume(Math.min(SoundHeader.FRAMESIZE, soundEffectsBuffer.available & ~1));
						for (int i = 0; i + 1 < effect.length; i += 2)
						{
							// Decodes both little-endian samples (low byte masked, high byte
							// sign-extended by the shift), adds them and clamps the sum to 16
							// bits: 30000 + 10000 = 40000 becomes 32767.
							int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) + (short) ((effect[i] & 0xff) | (effect[i + 1] << 8));
							s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
							pcm[i] = (byte) s;
							pcm[i + 1] = (byte) (s >> 8);
						}
					}
					compressedOutputBuffer.storeData(ourOpus.encodeChunk(pcm));
					numOpusFramesCompressed++;
				}
			}
		}.start();
	}

	void tearDown()
	{
		// Clearing encoding lets the encoder thread leave its loop at its next check.
		encoding = false;
		if (ourAudio != null) ourAudio.stopAudio();
	}

	void endCall()
	{
		if (ourConversation != null) ourConversation.endCall();
	}

	void decrementFriendsCredit()
	{
		// The local count drops at once; the server is told without waiting for its answer.
		login.setValue("" + (login.friendCredits - 1), "friendCredits");
		Map<String, String> items = new HashMap<String, String>();
		items.put("userID", "" + login.userID);
		new HttpSend(this).startRequest(HttpSend.ServerFunctionCodes.SERVERDECREMENTFRIENDCREDITS.ordinal(), items, 0, null);
	}

	/**
	 * Sends the credits earned on this device ("unpostedCredits") to the server, and clears them
	 * once the server took them.
	 */
	void postCredits()
	{
		final String unposted = subs_objectives.getDefaultValue("unpostedCredits");
		if (unposted.length() < 1 || unposted.equals("0")) return;
		Map<String, String> items = new HashMap<String, String>();
		items.put("userID", "" + login.userID);
		items.put("credits", unposted);
		new HttpSend(this).startRequest(HttpSend.ServerFunctionCodes.SERVERADDFRIENDS.ordinal(), items, 0, new TransactionAction()
		{
			public void perform(Map<String, String> response)
			{
				// Clears only when the server answered result "1" and unpostedCredits still holds
				// the value that was sent, so credits added while the request was out (for example
				// "3" raised to "13") are not wiped.
				if ("1".equals(response.get("result")) && unposted.equals(subs_objectives.getDefaultValue("unpostedCredits")))
					subs_objectives.setDefaultValue("0", "unpostedCredits");
			}
		});
	}

	/**
	 * Once the user has had countForReview conversations, asks one time to rate the app.
	 */
	void checkForReview()
	{
		// The conversation count grows on every call and is kept in the defaults. reviewAsked is
		// set before the dialog appears, so the prompt shows once whether the user rates or
		// declines.
		int count = subs_objective.getDefault("conversationCount") + 1;
		subs_objective.setDefault(count, "conversationCount");
		if (count < countForReview || subs_objective.getDefault("reviewAsked") == 1) return;
		subs_objective.setDefault(1, "reviewAsked");
		subs_objectives.verifyAlert("Rate PartyLine", "Do you enjoy PartyLine?  Please take a moment to rate it.", "Rate", "No Thanks", activity, new subs_objective.ReturnAction()
		{
			public void perform(String result)
			{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
			}
		});
	}

	boolean isScreenReaderActive()
	{
		AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Counts as active only when accessibility is on and touch exploration, the mode screen
		// readers use, is enabled.
		return am.isEnabled() && am.isTouchExplorationEnabled();
	}

	/**
	 * Returns the refused word that the name holds, or null.
	 */
	String nameHasBadWord(String name)
	{
		// Matches case-insensitively on substrings, so a name that merely contains a listed word
		// is refused; the first listed word found is returned.
		String lower = name.toLowerCase();
		for (String word : badWords)
			if (lower.contains(word)) return word;
		return null;
	}

	void addToLog(String text)
	{
		Log.i("PartyLine", text);
	}
}
