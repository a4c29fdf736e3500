/*
 * Hosts every screen as a fragment in one container and moves between them, building the shared
 * Talk state on creation and reaching it as ourMain throughout. On start it restores a saved login
 * and goes either home or to the base screen, then handles any push message saved under
 * savedOutMap. Screen changes go through showFrag. Network work goes through HttpSend with
 * TransactionAction callbacks, and results come back to the UI thread through runOnUiThread. A
 * static instance and the application context let other code reach the live activity.
 */
package com.alreria.partyline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.facebook.StatusPoster;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import billing.PlayBilling;

/**
 * The app's start: holds ourMain and shows each screen in the container.
 */
public class MainActivity extends FragmentActivity
{
	/**
	 * Sender ID passed to GoogleCloudMessaging.register in RegisterGCM.
	 */
	static final String SENDER_ID = "partyline";
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
	 * newer activity whose onCreate ran before an older one's onDestroy keeps its reference.
	 */
	private static MainActivity instance;
	private static Context appContext;

	/**
	 * Assigned by the Talk constructor rather than by this class; every member that uses it
	 * assumes onCreate has already run.
	 */
	Talk ourMain;
	boolean TESTMODE = false;
	boolean isRunning;
	/**
	 * When set, the next onResume clears it and grants numContacts credits for the email or text
	 * share offer.
	 */
	boolean EmailFlag;
	boolean TextFlag;
	/**
	 * Credit count granted by onResume after an email or text share.
	 */
	int numContacts;
	/**
	 * Compose screen of the current share offer; onActivityResult adds picked contacts to it and
	 * nextFrag returns to it.
	 */
	ComposeFrag myComposeFrag;
	StatusPoster myFaceBook;
	UiLifecycleHelper uiHelper;
	Map<String, String> savedOutMap;

	public static MainActivity getInstance()
	{
		return instance;
	}

	public static Context getAppContext()
	{
		return appContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;
		appContext = getApplicationContext();
		// The Talk constructor stores itself in ourMain, so it must run before the next lines read
		// ourMain.login.
		new Talk(this);
		myFaceBook = new StatusPoster();
		uiHelper = new UiLifecycleHelper(this, null);

		LoginInfo login = ourMain.login;
		// A stored login is loaded only when the saveLogin default is 1; the username check below
		// then chooses between home and the base screen.
		if (subs_objective.getDefault("saveLogin") == 1)
			login.loadLogin();
		if (login.username != null)
		{
			// Logs in again with the remembered credentials and registers for push messages before
			// showing home.
			login.reLog(login.username, login.password);
			RegisterGCM();
			goHome();
		}
		else
			goBase();

		if (subs_objective.getDefault("gotSavedOutMap") == 1)
		{
			// The flag is cleared before the stored message is handled, so the message is acted on
			// once even if handling throws.
			subs_objective.setDefault(0, "gotSavedOutMap");
			remoteNotification(subs_objective.GetDefaultMapValue("savedOutMap"));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// isRunning and ourMain.inBackground mark the app as in the foreground; onPause sets them
		// the other way.
		isRunning = true;
		ourMain.inBackground = false;
		if (EmailFlag)
		{
			// Each flag is cleared before crediting, so a later resume cannot credit the same
			// share twice. The offer is recorded as used by storing "1" under emailOffer or
			// textOffer.
			EmailFlag = false;
			ourMain.subs_objectives.setDefaultValue("1", "emailOffer");
			myComposeFrag.addCredits(numContacts);
		}
		if (TextFlag)
		{
			TextFlag = false;
			ourMain.subs_objectives.setDefaultValue("1", "textOffer");
			myComposeFrag.addCredits(numContacts);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isRunning = false;
		ourMain.inBackground = true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (instance == this) instance = null;
	}

	@Override
	public void onBackPressed()
	{
		// On the home or base screen, Back keeps its default behaviour. On any other screen it
		// returns to home when a user is logged in (userID above 0) and to the base screen
		// otherwise.
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
		if (shown instanceof HomeScreenFrag || shown instanceof BaseScreenFrag)
			super.onBackPressed();
		else if (ourMain.login.userID > 0)
			goHome();
		else
			goBase();
	}

	/**
	 * The contact picker of the share offers: CONTACT_PICKER_RESULT picks an e-mail address, TEXT_PICKER_RESULT a phone number.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result with no data or no contact URI, ends here without changing
		// the compose screen.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
		// The last path segment of the picked contact URI is the contact ID, which selects that
		// contact's email or phone rows.
		String id = data.getData().getLastPathSegment();
		Cursor c = null;
		if (requestCode == ComposeFrag.CONTACT_PICKER_RESULT)
			c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS},
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] {id}, null);
		if (requestCode == ComposeFrag.TEXT_PICKER_RESULT)
			c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {id}, null);
		// Any other request code leaves c null and is ignored.
		if (c == null) return;
		// Only the first address or number is added; a contact that has none gets an alert
		// instead.
		if (c.moveToFirst())
			myComposeFrag.addContact(c.getString(0));
		else
			ourMain.subs_objectives.quickalert("No Address", "The contact you picked has none to send to.", "OK", this, null);
		c.close();
	}

	void showFrag(final Fragment frag)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// runOnUiThread lets showFrag be called from any thread. commitAllowingStateLoss
				// avoids the exception a plain commit throws after the activity's state has been
				// saved, at the cost of losing this change if that state is restored.
				getSupportFragmentManager().beginTransaction().replace(R.id.container, frag).commitAllowingStateLoss();
			}
		});
	}

	public void goBase()
	{
		showFrag(new BaseScreenFrag());
	}

	public void goLogin(View v)
	{
		showFrag(new LoginScreenFrag());
	}

	public void goCreateAccount(View v)
	{
		// editingAccount false means creating an account; GoAccount sets it true to edit the
		// current account, and the same fragment class serves both.
		ourMain.editingAccount = false;
		showFrag(new CreateAccountFrag());
	}

	public void GoAccount(View v)
	{
		ourMain.editingAccount = true;
		showFrag(new CreateAccountFrag());
	}

	public void goHome()
	{
		// Every return to home first tries to send unsent credits to the server.
		ourMain.postCredits();
		showFrag(new HomeScreenFrag());
	}

	public void goHome(View v)
	{
		goHome();
	}

	public void goMatchScreen()
	{
		showFrag(new MatchViewFrag());
	}

	public void goMatching()
	{
		showFrag(new MatchingScreenFrag());
	}

	public void goApprovalScreen()
	{
		showFrag(new MatchApprovalFrag());
	}

	// ConversationViewFrag makes its Handler when constructed, so it is built on the UI thread
	// (MatchApprovalFrag calls this from a Timer thread).
	public void goConversationScreen()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				showFrag(new ConversationViewFrag());
			}
		});
	}

	public void goReviewScreen()
	{
		showFrag(new ConversationReviewFrag());
	}

	public void GoFriends()
	{
		showFrag(new FriendsViewFrag());
	}

	public void goRecent()
	{
		showFrag(new RecentConversationsFrag());
	}

	public void goBuyCredits()
	{
		showFrag(new BuyFriendsFrag());
	}

	public void goCompose(int where, String what)
	{
		showFrag(new ComposeFrag(this, where, what));
	}

	/**
	 * SelectContactsFrag's Next: back to the share offer's compose screen.
	 */
	public void nextFrag()
	{
		// With no compose screen to return to, it falls back to home.
		if (myComposeFrag != null)
			showFrag(myComposeFrag);
		else
			goHome();
	}

	public void nextFrag(View v)
	{
		nextFrag();
	}

	public void goFriendCall()
	{
		goMatching();
	}

	public void goMenu()
	{
		List<String> buts = new ArrayList<String>();
		buts.add("Edit Account");
		buts.add("Friends");
		buts.add("Recent Conversations");
		buts.add("Free Credits");
		buts.add("Buy Credits");
		buts.add("Log Out");
		// The callback's result is read as the 1-based position of the picked entry in buts, so
		// reordering buts also means reordering the cases below.
		ourMain.subs_objectives.multiActionSheetARC("Menu", null, "Cancel", null, buts, this, new subs_objective.ReturnAction()
		{
			public void perform(String result)
			{
				switch (Integer.parseInt(result))
				{
					case 1: GoAccount(null); break;
					case 2: GoFriends(); break;
					case 3: goRecent(); break;
					case 4: shareOffers(); break;
					case 5: goBuyCredits(); break;
					case 6:
						ourMain.login.logout();
						goBase();
						break;
				}
			}
		});
	}

	/**
	 * With the Free button, offers the four share offers; with null (leaving the compose
	 * screen) returns to the credits screen.
	 */
	public void GoFree(View v)
	{
		if (v != null)
			shareOffers();
		else
			goBuyCredits();
	}

	void shareOffers()
	{
		// Each share method is given ourMain.ourHome, the home screen fragment held by Talk.
		final Share share = new Share(this);
		List<String> buts = new ArrayList<String>();
		buts.add("Facebook");
		buts.add("Twitter");
		buts.add("Email");
		buts.add("Text");
		// Uses the same 1-based numbering as goMenu, from 1 for Facebook to 4 for Text.
		ourMain.subs_objectives.multiActionSheetARC("Free Credits", null, "Cancel", null, buts, this, new subs_objective.ReturnAction()
		{
			public void perform(String result)
			{
				switch (Integer.parseInt(result))
				{
					case 1: share.facebookShare(ourMain.ourHome); break;
					case 2: share.tweetShare(ourMain.ourHome); break;
					case 3: share.emailShare(ourMain.ourHome); break;
					case 4: share.textShare(ourMain.ourHome); break;
				}
			}
		});
	}

	void goFriendClass(final Friend friend)
	{
		// The friend call starts only after the user confirms in this alert.
		ourMain.subs_objectives.verifyAlert("Call Friend", "Call " + friend.displayName + "?  A friend call uses your friend credits.", "Call", "Cancel", this, new subs_objective.ReturnAction()
		{
			public void perform(String result)
			{
				// The new Matcher is not kept here; the next line reaches a matcher through
				// ourMain.ourMatcher.
				new Matcher(MainActivity.this);
				ourMain.ourMatcher.startMatch(ourMain.login.displayName, "", '\0', '\0', '\0', friend.userID, true);
				goMatching();
			}
		});
	}

	/**
	 * "Pick My Match": the people online, and a picked match with the one chosen.
	 */
	void goPickMatch()
	{
		Map<String, String> items = new HashMap<String, String>();
		items.put("userID", "" + ourMain.login.userID);
		// Asks the server for the users available now. The callback may run off the UI thread, so
		// the list is shown through runOnUiThread.
		new HttpSend(ourMain).startRequest(HttpSend.ServerFunctionCodes.SERVERGETAVAILABLE.ordinal(), items, 0, new TransactionAction()
		{
			public void perform(Map<String, String> response)
			{
				final List<PickPerson> people = new ArrayList<PickPerson>();
				try
				{
					JSONArray list = new JSONArray(response.get("list"));
					for (int i = 0; i < list.length(); i++)
					{
						JSONObject o = list.getJSONObject(i);
						PickPerson p = new PickPerson();
						p.userID = o.getLong("userID");
						p.name = o.optString("displayName");
						// A gender of "1" is shown as Male, and any other value, including a
						// missing one, as Female. An isBusy of "1" marks the person unavailable.
						p.gender = "1".equals(o.optString("gender")) ? "Male" : "Female";
						p.age = o.optString("age");
						p.rating = o.optString("rating");
						p.available = !"1".equals(o.optString("isBusy"));
						p.picture = o.optString("profilePicture");
						people.add(p);
					}
				}
				catch (JSONException e)
				{
					// A parse error keeps the people read before it; if none were read,
					// showPickList shows the nobody-online alert.
					ourMain.addToLog("no available list");
				}
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						showPickList(people);
					}
				});
			}
		});
	}

	void showPickList(final List<PickPerson> people)
	{
		if (people.isEmpty())
		{
			ourMain.subs_objectives.quickalert("Pick My Match", "Nobody is online right now.  Please try again later.", "OK", this, null);
			return;
		}
		// The adapter gets an array copy of the list but shares the same PickPerson objects, so a
		// picture set on one of them later appears after notifyDataSetChanged.
		final PickAdapter adapter = new PickAdapter(this, R.layout.pickcontent, people.toArray(new PickPerson[0]));
		for (final PickPerson p : people)
		{
			// People with no picture path get no image. The others load from the server host in
			// the background, and each arrival refreshes the list on the UI thread.
			if (p.picture.length() < 1) continue;
			ourMain.subs_objectives.loadURL("http://" + ourMain.host + "/" + p.picture, true, new subs_objective.ReturnBitmapAction()
			{
				public void perform(final Bitmap image)
				{
					p.pic = image;
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							adapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
		new AlertDialog.Builder(this).setTitle("Pick My Match").setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// clickPerson maps the tapped row to its PickPerson.
				PickPerson person = adapter.clickPerson(which);
				new Matcher(MainActivity.this);
				// Set on the Matcher just created, after its construction; goFriendClass does not
				// set it.
				ourMain.ourMatcher.isPickedMatch = true;
				ourMain.ourMatcher.startMatch(ourMain.login.displayName, "", '\0', '\0', '\0', person.userID, true);
				goMatching();
			}
		}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Buys through the store. Credits are added the way the share offers count them.
	 */
	void purchaseItem(String sku)
	{
		subs_objective subs_objectives = ourMain.subs_objectives;
		// When PlayBilling.purchase reports false, this stops with an alert before any credit or
		// unlock is recorded.
		if (!PlayBilling.purchase(sku))
		{
			subs_objectives.quickalert("Purchase Not Completed", "The store did not complete the purchase, so nothing was bought.", "OK", this, null);
			return;
		}
		if (sku.endsWith("credits"))
		{
			// The SKU's leading number is the credit count: "10credits" gives 10.
			int credits = Integer.parseInt(sku.substring(0, sku.length() - "credits".length()));
			// A missing or non-numeric unpostedCredits counts as 0, and Math.max keeps a negative
			// stored value from lowering the new total.
			int unposted = 0;
			try
			{
				unposted = Integer.parseInt(subs_objectives.getDefaultValue("unpostedCredits"));
			}
			catch (NumberFormatException e)
			{
			}
			// Example: with friendCredits 2, unpostedCredits "3" and SKU "10credits",
			// friendCredits becomes 12 and unpostedCredits 13, and postCredits then sends 13 to
			// the server.
			ourMain.login.setValue("" + (ourMain.login.friendCredits + credits), "friendCredits");
			subs_objectives.setDefaultValue("" + (Math.max(unposted, 0) + credits), "unpostedCredits");
			ourMain.postCredits();
		}
		if (sku.equals("onesoundproduct"))
			subs_objective.setDefault(1, subs_objectives.getDefaultValue("purchasingSoundName"));
		if (sku.equals("allsoundsproduct"))
			subs_objective.setDefault(1, "AllSoundsPurchased");
		subs_objectives.quickalert("Purchase Complete", "Thank you for your purchase.", "OK", this, null);
	}

	/**
	 * Registers this device for push messages and tells the server its token.
	 */
	void RegisterGCM()
	{
		// Registration blocks on network I/O, so it runs on its own thread. If no token is
		// obtained, the server is not contacted.
		new Thread()
		{
			public void run()
			{
				try
				{
					ourMain.deviceToken = GoogleCloudMessaging.getInstance(MainActivity.this).register(SENDER_ID);
				}
				catch (IOException e)
				{
					ourMain.addToLog("no device token");
					return;
				}
				Map<String, String> items = new HashMap<String, String>();
				items.put("userID", "" + ourMain.login.userID);
				items.put("deviceToken", ourMain.deviceToken);
				new HttpSend(ourMain).startRequest(HttpSend.ServerFunctionCodes.SERVERDEVICETOKEN.ordinal(), items, 0, null);
			}
		}.start();
	}

	/**
	 * A push message: f > 0 is a friend's call request, anything else a message to show.
	 */
	void remoteNotification(final Map<String, String> m)
	{
		// f stays 0 when "f" is missing or not a number, because Integer.parseInt then throws
		// NumberFormatException, and the push is shown as a message.
		int f = 0;
		try
		{
			f = Integer.parseInt(m.get("f"));
		}
		catch (NumberFormatException e)
		{
		}
		if (f > 0)
		{
			// runOnUiThread lets this be called from threads other than the UI thread.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					ourMain.subs_objectives.verifyAlert("Friend Call", m.get("dispname") + " is calling you.  Answer?", "Answer", "Ignore", MainActivity.this, new subs_objective.ReturnAction()
					{
						public void perform(String result)
						{
							// Answering stores the caller's "from", "u" and "t" values on ourMain
							// before going home. Long.parseLong throws if "u" or "t" is missing or
							// not a number.
							ourMain.friendCallWaiting = m.get("from");
							ourMain.lastCallUserID = Long.parseLong(m.get("u"));
							ourMain.lastCallRequestID = Long.parseLong(m.get("t"));
							goHome();
						}
					});
				}
			});
		}
		else
		{
			// Any other push opens NotifyActivity with the sender's display name and the message
			// text.
			Intent intent = new Intent(this, NotifyActivity.class);
			intent.putExtra(NotifyActivity.Message, "Received from " + m.get("dispname") + ": " + m.get("message"));
			startActivity(intent);
		}
	}
}
