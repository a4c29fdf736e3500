/*
 * Holds the signed-in user's profile and moves it between a server login reply, a string map
 * stored through subs_objective under the key loginInfo, and these fields. A reply handled in
 * reLog goes to processLogin, which parses the fields and ends with saveLogin. loadLogin restores
 * the fields from the stored map, and setValue changes one field and saves. logout clears every
 * field and the stored map, and sets the saveLogin flag to 0, while each save sets it to 1.
 */
package com.alreria.partyline;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LoginInfo
{
	String password;
	String username;
	long userID;
	String displayName;
	Date notifyMeExpiration;
	boolean gender;
	int rating;
	short birthYear;
	long friendCredits;
	String profileURL;
	int profileStatus;
	boolean isAvailable;
	int availableMatchMode;
	int availableAgeStart;
	int availableAgeEnd;

	Talk ourMain;
	MainActivity activity;
	subs_objective subs_objectives;

	public LoginInfo(Talk passedMain)
	{
		ourMain = passedMain;
		activity = ourMain.activity;
		subs_objectives = ourMain.subs_objectives;
	}

	public void processLogin(Map<String, String> response)
	{
		username = response.get("username");
		password = response.get("password");
		// Unlike the fields below, userID has no fallback: a missing or non-numeric value throws
		// NumberFormatException out of processLogin before anything is saved.
		userID = Long.parseLong(response.get("userID"));
		displayName = response.get("displayName");
		gender = ConvertToBoolean(response.get("gender"));

		try
		{
			// Integer.parseInt(null) also throws NumberFormatException, so a missing key falls
			// into the catch and gives 0, the same as bad text.
			birthYear = (short) Integer.parseInt(response.get("birthYear"));
		}
		catch (NumberFormatException nfe)
		{
			birthYear = 0;
		}
		try
		{
			// The short cast wraps values outside -32768..32767 before widening back to int:
			// "70000" gives 4464.
			rating = (short) Integer.parseInt(response.get("rating"));
		}
		catch (NumberFormatException nfe)
		{
			rating = 0;
		}
		try
		{
			// Parsed as int and widened to long, so a value beyond the int range falls into the
			// catch and becomes 0.
			friendCredits = Integer.parseInt(response.get("friendCredits"));
		}
		catch (NumberFormatException nfe)
		{
			friendCredits = 0;
		}
		isAvailable = ConvertToBoolean(response.get("isAvailable"));
		// When the reply has no picture path, profileURL keeps whatever value it held before.
		if ((response.get("profilePictureURL")) != null
				&& response.get("profilePictureURL").length() > 0)
		{
			if (!ourMain.usingDebugServer)
			{
				// The server's relative picture path is prefixed with the scheme and ourMain.host
				// to form a full URL.
				profileURL = "https://" + ourMain.host + "/"
						+ response.get("profilePictureURL");
			}
			else
			{
				profileURL = "http://" + ourMain.host + "/"
						+ response.get("profilePictureURL");
			}
		}
		try
		{
			profileStatus = Integer.parseInt(response.get("profilePictureStatus"));
		}
		catch (NumberFormatException nfe)
		{
			profileStatus = 0;
		}
		if (isAvailable)
		{
			// These three are parsed without a guard, so for an available user a reply missing any
			// of them makes processLogin throw before saving.
			availableMatchMode = Integer.parseInt(response.get("isAvailableMatchMode"));
			availableAgeStart = Integer.parseInt(response.get("isAvailableAgeStart"));
			availableAgeEnd = Integer.parseInt(response.get("isAvailableAgeEnd"));
			notifyMeExpiration = subs_objective
					.getDefaultDateValue("notifyMeExpiration");
			if (notifyMeExpiration != null)
			{
				Calendar cal = Calendar.getInstance();
				// An expiry already in the past is cleared both in memory and in storage, so later
				// loads see no expiration.
				if (cal.getTime().after(notifyMeExpiration))
				{
					notifyMeExpiration = null;
					subs_objective.setDefaultDateValue(null, "notifyMeExpiration");
				}
			}
		}

		saveLogin();
	}

	void setValue(String value, String key)
	{
		// Keys are the names saveLogin writes, such as profileURL, not the server's names. Every
		// check runs, an unknown key changes nothing, and the record is saved either way.
		if (key.equals("username"))
		{
			username = value;
		}

		if (key.equals("password"))
		{
			password = value;
		}

		if (key.equals("userID"))
		{
			userID = Long.parseLong(value);
		}

		if (key.equals("displayName"))
		{
			displayName = value;
		}

		if (key.equals("gender"))
		{
			gender = ConvertToBoolean(value);
		}

		if (key.equals("birthYear"))
		{
			// Unlike processLogin, the numeric keys here have no fallback, so bad text throws and
			// skips the save.
			birthYear = (short) Integer.parseInt(value);
		}

		if (key.equals("rating"))
		{
			rating = Integer.parseInt(value);
		}

		if (key.equals("friendCredits"))
		{
			friendCredits = Integer.parseInt(value);
		}

		if (key.equals("isAvailable"))
		{
			isAvailable = ConvertToBoolean(value);
		}

		if (key.equals("profileURL"))
		{
			profileURL = value;
		}

		if (key.equals("profileStatus"))
		{
			profileStatus = Integer.parseInt(value);
		}

		if (key.equals("availableMatchMode"))
		{
			availableMatchMode = Integer.parseInt(value);
		}

		if (key.equals("availableAgeStart"))
		{
			availableAgeStart = Integer.parseInt(value);
		}

		if (key.equals("availableAgeEnd"))
		{
			availableAgeEnd = Integer.parseInt(value);
		}

		saveLogin();
	}

	void logout()
	{
		username = null;
		password = null;
		userID = 0;
		displayName = null;
		gender = false;
		birthYear = 0;
		rating = 0;
		friendCredits = 0;
		isAvailable = false;
		profileURL = null;
		profileStatus = 0;
		availableMatchMode = 0;
		availableAgeStart = 0;
		availableAgeEnd = 0;
		// Only the in-memory expiry is cleared; the date stored under its own key is left as it
		// was.
		notifyMeExpiration = null;

		subs_objectives.setDefaultValue(null, "loginInfo");
		subs_objective.setDefault(0, "saveLogin");
	}

	void saveLogin()
	{

		Map<String, String> info = new HashMap<String, String>();

		// Empty strings are left out, so loadLogin reads those keys back as null. Numbers and
		// booleans are always written, as decimal text and true or false, the forms loadLogin
		// parses.
		if (username != null && username.length() > 0)
			info.put("username", username);
		if (password != null && password.length() > 0)
			info.put("password", password);
		info.put("userID", "" + userID);
		if (displayName != null && displayName.length() > 0)
			info.put("displayName", displayName);
		info.put("gender", "" + gender);
		info.put("birthYear", "" + birthYear);
		info.put("rating", "" + rating);
		info.put("friendCredits", "" + friendCredits);
		info.put("isAvailable", "" + isAvailable);
		if (profileURL != null && profileURL.length() > 0)
		{
			info.put("profileURL", profileURL);
		}
		info.put("profileStatus", "" + profileStatus);
		info.put("availableMatchMode", "" + availableMatchMode);
		info.put("availableAgeStart", "" + availableAgeStart);
		info.put("availableAgeEnd", "" + availableAgeEnd);

		// notifyMeExpiration is not part of this map; it is kept under its own key through
		// setDefaultDateValue.
		subs_objective.setDefaultListValue(info, "loginInfo");
		subs_objective.setDefault(1, "saveLogin");
	}

	void loadLogin()
	{
		Map<String, String> info = subs_objective.GetDefaultMapValue("loginInfo");
		// An empty stored map means no saved user, and every field is reset through logout.
		if (info.size() < 1)

		{
			logout();
		}
		else
		{
			username = info.get("username");
			password = info.get("password");
			// userID, birthYear, rating and friendCredits are parsed unguarded, relying on
			// saveLogin always writing them.
			userID = Long.parseLong(info.get("userID"));
			displayName = info.get("displayName");
			gender = ConvertToBoolean(info.get("gender"));
			birthYear = (short) Integer.parseInt(info.get("birthYear"));
			rating = Integer.parseInt(info.get("rating"));
			friendCredits = Integer.parseInt(info.get("friendCredits"));
			isAvailable = ConvertToBoolean(info.get("isAvailable"));
			// saveLogin keeps the whole URL
			profileURL = info.get("profileURL");
			if (info.get("profileStatus") == null)
			{
				profileStatus = 0;
			}
			else
			{
				profileStatus = Integer.parseInt(info.get("profileStatus"));
			}
			// When the user is not available, the three availability fields keep their previous
			// values instead of being reset.
			if (isAvailable)
			{
				if (info.get("availableMatchMode") != null)
				{
					availableMatchMode = Integer.parseInt(info.get("availableMatchMode"));
				}
				if (info.get("availableAgeStart") != null)
				{
					availableAgeStart = Integer.parseInt(info.get("availableAgeStart"));
				}
				if (info.get("availableAgeEnd") != null)
				{
					availableAgeEnd = Integer.parseInt(info.get("availableAgeEnd"));
				}
				notifyMeExpiration = subs_objective
						.getDefaultDateValue("notifyMeExpiration");
				if (notifyMeExpiration != null)
				{
					Calendar cal = Calendar.getInstance();
					if (cal.getTime().after(notifyMeExpiration))
					{
						notifyMeExpiration = null;
						subs_objective.setDefaultDateValue(null, "notifyMeExpiration");
					}
				}
			}
		}
	}

	boolean ConvertToBoolean(String string)
	{
		boolean toReturn = false;
		if (string != null)
		{
			// Boolean.parseBoolean ignores case, so "TRUE" and "False" both work. "1" and any case
			// of "yes" are true, and anything else, including null, "0" and "no", is false.
			if (string.equalsIgnoreCase("true") || string.equalsIgnoreCase("false"))

			{
				toReturn = Boolean.parseBoolean(string);
			}
			else if (string.equals("1"))
			{
				toReturn = true;
			}
			else if (string.equalsIgnoreCase("yes"))
			{
				toReturn = true;
			}
		}
		return toReturn;
	}

	public void reLog(final String iName, final String iPass)
	{
		WifiManager m_wm = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
		String m_deviceId = m_wm.getConnectionInfo().getMacAddress();
		Map<String, String> items = new HashMap<String, String>();
		items.put("username", iName);
		items.put("password", iPass);
		items.put("udid", m_deviceId);
		HttpSend ourRequest = new HttpSend(activity.ourMain);
		// The request code is the enum's ordinal, so reordering ServerFunctionCodes changes the
		// code that is sent.
		ourRequest.startRequest(
				HttpSend.ServerFunctionCodes.SERVERLOGIN.ordinal(), items, 0,
				new TransactionAction()
				{
					public void perform(Map<String, String> response)
					{
						if (response.size() < 1)
						{
							subs_objectives
									.quickalert("Login Failed",
											"Can't login.  Please check your Internet connection and try again.",
											"OK", activity, null);
						}
						else
						{
							int result = 0;
							try
							{
								// A missing or non-numeric result stays 0 and is reported as an
								// invalid login.
								result = Integer.parseInt(response.get("result"));
							}
							catch (NumberFormatException nfe)
							{

							}
							if (result < 1)
							{
								subs_objectives
										.quickalert(
												"Invalid Login",
												"Can't login.  Please check the username and password and try again.",
												"OK", activity, null);
							}
							else
							{
								// 2 means the device is blocked; any other result of 1 or more
								// counts as success.
								if (result == 2)// disabled
								{
									subs_objectives
											.quickalert(
													"Device Disabled",
													"You can no longer use partyline on this device since this "
															+ "device has been blacklisted.  This happened because you logged on using this device with an "
															+ "account with a rating of -5 or less.  If you feel that you have gotten this in error, email us at "
															+ "support@helpdesk.example and include this device ID: "
															+ ourMain.udid + ".", "OK",
													activity, null);
								}
								else
								// login success!
								{
									// processLogin reads username and password from this map, so
									// the typed credentials are added to the server reply first.
									response.put("username", iName);
									response.put("password", iPass);
									subs_objective.setDefault(1, "saveLogin");
									activity.ourMain.login.processLogin(response);
									activity.ourMain.loadFriends(response);
								}
							}
						}
					}
				});
	}

}
