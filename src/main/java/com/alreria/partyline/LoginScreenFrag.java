/*
 * Runs the login screen: onCreateView inflates the layout, wires the two buttons, and fills the
 * fields from storage when the LoginSwitch setting is 1. The login button hides the keyboard and
 * calls LoginClicked, which checks both fields, records the remember choice and sends a server
 * login request. Its callback shows an alert on failure. On success it hands the reply to
 * ourMain.login and loadFriends, saves credentials as the toggle says, registers GCM and goes
 * home. The cancel button hides the keyboard and returns through goBase.
 */
package com.alreria.partyline;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Map;

public class LoginScreenFrag extends Fragment
{
	EditText _usernameField;
	EditText _passwordField;
	ToggleButton _rememberSwitch;
	private MainActivity activity;
	Button btnLogin;
	Button CancelButton;
	subs_objective subs_objectives;
	Talk ourMain;

	/**
	 * The keyboard is closed through the username field's window token; that window also holds the
	 * password field, so this works whichever field has focus.
	 */
	View.OnClickListener myhandler1 = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_usernameField.getWindowToken(), 0);
			LoginClicked();
		}
	};

	View.OnClickListener myhandler2 = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_usernameField.getWindowToken(), 0);
			activity.goBase();
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater
				.inflate(R.layout.loginscreen, container, false);
		activity = (MainActivity) getActivity();
		ourMain = activity.ourMain;
		subs_objectives = activity.ourMain.subs_objectives;
		_usernameField = (EditText) rootView.findViewById(R.id.userNameField);
		_passwordField = (EditText) rootView.findViewById(R.id.passwordField);
		_usernameField.requestFocus();
		_rememberSwitch = (ToggleButton) rootView.findViewById(R.id.rememberSwitch);
		// Fields are filled only when the last login had the remember toggle on, so the username
		// kept after an unremembered login is not shown here.
		if (subs_objective.getDefault("LoginSwitch") == 1)
		{
			_usernameField.setText(subs_objectives
					.getDefaultValue("savedUsername"));
			_passwordField.setText(subs_objectives
					.getDefaultValue("savedPassword"));
			_rememberSwitch.setChecked(true);
		}

		btnLogin = (Button) rootView.findViewById(R.id.LoginPushed);
		btnLogin.setOnClickListener(myhandler1);

		CancelButton = (Button) rootView.findViewById(R.id.CancelButton);
		CancelButton.setOnClickListener(myhandler2);

		return rootView;
	}

	public void LoginClicked()
	{
		// The username is checked before the password, so with both empty only the username alert
		// appears.
		if (_usernameField.getText().length() < 1)
		{
			subs_objectives
					.quickalert(
							"Username Required",
							"The username is required.  If you don't have an account touch Create Account to create a new one.",
							"OK", activity, null);
		}
		else if (_passwordField.getText().length() < 1)
		{
			subs_objectives.quickalert("Password Required",
					"The password is required.", "OK", activity, null);
		}
		else
		{
			// The remember choice is stored before the request is sent, so it holds even if the
			// login then fails.
			if (!_rememberSwitch.isChecked())
			{
				//User does not want us to remember his login.
				subs_objectives.setDefaultValue(null, "savedUsername");
				subs_objectives.setDefaultValue(null, "savedPassword");
				subs_objective.setDefault(0, "LoginSwitch");
			}
			else
			{
				subs_objective.setDefault(1, "LoginSwitch");
			}
			subs_objective.setDefault(1, "saveLogin");
			WifiManager m_wm = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);
			// The Wi-Fi MAC address goes to the server as udid, the same as in LoginInfo.reLog.
			String m_deviceId = m_wm.getConnectionInfo().getMacAddress();
			Map<String, String> items = new HashMap<String, String>();
			items.put("username", _usernameField.getText().toString());
			items.put("password", _passwordField.getText().toString());
			items.put("udid", m_deviceId);
			// These capture the text at click time for the reply map; the credential saving
			// further down reads the fields again when the response arrives.
			final String uName = _usernameField.getText().toString();
			final String uPass = _passwordField.getText().toString();
			HttpSend ourRequest = new HttpSend(activity.ourMain);
			// The ordinal of SERVERLOGIN is the request code, so the enum order must not change.
			ourRequest.startRequest(
					HttpSend.ServerFunctionCodes.SERVERLOGIN.ordinal(), items, 0,
					new TransactionAction()
					{
						public void perform(Map<String, String> items)
						{
							if (items.size() < 1)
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
									// A missing or non-numeric result stays 0 and counts as an
									// invalid login; 2 means the device is blocked, and any other
									// positive value is success.
									result = Integer.parseInt(items.get("result"));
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
														getActivity(), null);
									}
									else
									// login success!
									{
										// processLogin reads username and password from this map,
										// so they are added before it runs.
										items.put("username", uName);
										items.put("password", uPass);
										activity.ourMain.login.processLogin(items);
										activity.ourMain.loadFriends(items);
										// With the toggle on, both credentials are stored. With it
										// off, only the username is kept and the fields are
										// emptied before the screen is left.
										if (_rememberSwitch.isChecked())
										{
											Log.e("login", "switch_on");
											subs_objectives.setDefaultValue(_usernameField
													.getText().toString(), "savedUsername");
											subs_objectives.setDefaultValue(_passwordField
													.getText().toString(), "savedPassword");
											activity.RegisterGCM();
											activity.goHome();
										}
										else
										{
											subs_objectives.setDefaultValue(_usernameField
													.getText().toString(), "savedUsername");
											// Clearing the fields and navigating are posted to the
											// UI thread with runOnUiThread.
											activity.runOnUiThread(new Runnable()
											{

												@Override
												public void run()
												{
													_usernameField.setText("");
													_passwordField.setText("");
													activity.RegisterGCM();
													activity.goHome();
												}
											});
										}
									}
								}
							}
						}
					});
		}
	}

	boolean checkRating()
	{
		return true;
	}
}
