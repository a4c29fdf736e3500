/*
 * Shows one form that either registers a new account or edits the logged-in one, chosen by the
 * shared editingAccount flag read when the view is built. onCreateView wires the widgets and, in
 * edit mode, fills them from ourMain.login and locks username, age and gender. Submit runs a
 * validation chain that stops at the first broken rule with an alert: doSubmit for creation,
 * reached through a confirmation dialog, or a short precheck followed by doEdit for editing. The
 * checked fields then go to the server through HttpSend. Creation logs in from the server reply,
 * while editing sends a second login request with the new credentials. A gallery pick arrives in
 * onActivityResult, is downscaled and rotated, and is sent Base64-encoded only when imageChanged
 * is set.
 */
package com.alreria.partyline;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateAccountFrag extends Fragment{


	
	EditText _usernameField, _passwordField, _passwordRepeatField, _displayNameField, _ageNumber;
	Button _profilePictureView, _submitButton, _cancelButton, closeTermsButton;
	LinearLayout WebFrame;
	TextView _iamLabel, _titleLabel;
	ToggleButton _maleButton, _femaleButton;
	ImageView _profileStatusLight;
	
	WebView webView1;
	Intent myIntent;
	
	
	/**
	 * Set only after a gallery pick decodes; it decides whether doSubmit and doEdit send the
	 * bitmap itself or the word unchanged.
	 */
	boolean imageChanged;
	/**
	 * Read when building the picture field: when true, none is sent in place of any image, as long
	 * as a picture wider than 20 pixels is held.
	 */
	boolean imageDeleted;
	
	/**
	 * Copied from ourMain in onCreateView; it picks create or edit behaviour in every handler
	 * below.
	 */
	boolean editingAccount;
	boolean yearSelected;
	int which;
	/**
	 * Shared state taken from the activity: the login record, current year, device udid and helper
	 * methods used throughout.
	 */
	Talk ourMain;
	
	subs_objective subs_objectives;
	/**
	 * Holds either the bitmap downloaded for an existing account or the one picked from the
	 * gallery; it must be wider than 20 pixels for any picture value to be sent.
	 */
	Bitmap ProfilePicture;
	/**
	 * -1 means not chosen yet (creation only), 0 is the female toggle and 1 the male toggle;
	 * doSubmit refuses to send while it is negative.
	 */
	int gender;
	private MainActivity activity;
	
	
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		View rootView = inflater.inflate(
				R.layout.createaccount, container, false);
		// The host must be a MainActivity, since the cast fails otherwise; ourMain supplies the
		// login record, helpers and year used by every handler.
		activity = (MainActivity) getActivity();
		ourMain = activity.ourMain;
		editingAccount = ourMain.editingAccount;
		subs_objectives = ourMain.subs_objectives;
		_usernameField = (EditText) rootView.findViewById(R.id.userNameField);
		_passwordField = (EditText) rootView.findViewById(R.id.passwordField);
		_passwordRepeatField = (EditText) rootView.findViewById(R.id.repeatPasswordField);
		_displayNameField = (EditText) rootView.findViewById(R.id.displayNameField);
		_ageNumber = (EditText) rootView.findViewById(R.id.ageNumber);
		_submitButton = (Button) rootView.findViewById(R.id.LoginPushed);
		_cancelButton = (Button) rootView.findViewById(R.id.CancelButton);
		_iamLabel =  (TextView) rootView.findViewById(R.id.iamtype);
		_titleLabel =  (TextView) rootView.findViewById(R.id.textView1);
		_maleButton =  (ToggleButton) rootView.findViewById(R.id.maleSwitch);
		_femaleButton =  (ToggleButton) rootView.findViewById(R.id.femaleSwitch);
		WebFrame = (LinearLayout) rootView.findViewById(R.id.WebFrame);
		closeTermsButton = (Button) rootView.findViewById(R.id.HomeButton);
		webView1 = (WebView) rootView.findViewById(R.id.webView1);
		
		closeTermsButton.setOnClickListener(closeTermsHandler);
		
		_submitButton.setOnClickListener(myhandler1);
		_cancelButton.setOnClickListener(myhandler1);
		
		_maleButton.setOnClickListener(mySEXhandler);
		_femaleButton.setOnClickListener(mySEXhandler);
		
	
		
		_profileStatusLight = (ImageView) rootView.findViewById(R.id.pictureGreenLight);
		
		
		// A fresh form starts with no gender, so a toggle must be tapped. It also hides the status
		// light and leaves age editable.
		if (editingAccount == false) {
			gender = -1;
			_profileStatusLight.setVisibility(View.GONE);
			_titleLabel.setText("Create Account");
			_ageNumber.setEnabled(true);
		} else {
			_titleLabel.setText("Edit Account");
			gender = 0;
			// login.gender true maps to 1 (male toggle) and false to 0 (female toggle), the same
			// values mySEXhandler writes.
			if (ourMain.login.gender == true) {
				gender = 1;
			}

			if (gender == 1) {
				_maleButton.setChecked(true);
				_femaleButton.setChecked(false);
			}
			
			else {
				_maleButton.setChecked(false);
				_femaleButton.setChecked(true);
			}
			
			// Gender and age cannot change once the account exists, so the toggles and the age
			// field are locked.
			_maleButton.setClickable(false);
			_femaleButton.setClickable(false);
			

			_iamLabel.setVisibility(View.GONE);
			_submitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.change));
			_ageNumber.setEnabled(false);
			
			// Age is shown as a difference, so a birthYear 30 below currentYear shows 30; doEdit
			// never reads this field.
			int age = ourMain.currentYear - ourMain.login.birthYear;
			_ageNumber.setText("" + age);
			_usernameField.setText(ourMain.login.username);
			// Both password fields are filled with the stored password, so the match check in
			// submitClicked passes when the user leaves them alone.
			_passwordField.setText(ourMain.login.password);
			_passwordRepeatField.setText(ourMain.login.password);
			_displayNameField.setText(ourMain.login.displayName);
			// The username stays fixed in edit mode, yet its value is still sent and compared
			// after the update.
			_usernameField.setEnabled(false);
			
			Log.e("profilepic", ":" + ourMain.login.profileURL);
			// Only a non-empty URL starts a download; matches("") is true just for the empty
			// string.
			if (ourMain.login.profileURL == null || ourMain.login.profileURL.matches("")) {
				// we don't have one
			} else {
				loadProfilePicture();

				
			}
			int ProfileStatus = ourMain.login.profileStatus;
			// Status 2, 0 and 1 give red, yellow and green; any other value leaves the light with
			// its layout background.
			switch (ProfileStatus) {
			case 2:
				// red light
				_profileStatusLight.setBackgroundDrawable(getResources().getDrawable(R.drawable.redlight));
				break;
			case 0:
				// yellow light
				_profileStatusLight.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellowlight));
				break;
			case 1:
				// green light
				_profileStatusLight.setBackgroundDrawable(getResources().getDrawable(R.drawable.greenlight));
				break;
			}
			
			
		}
		
		
		
		

		_profilePictureView = (Button) rootView.findViewById(R.id.pictureButton);

		_profilePictureView.setOnClickListener(myPicHandler);
		
		
		
		return rootView;
	}
	
	

	/**
	 * Hides the terms-of-use panel that the creation dialog opens.
	 */
	View.OnClickListener closeTermsHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			WebFrame.setVisibility(View.GONE);
		}
	};

	/**
	 * One listener serves both buttons by comparing the clicked view with each field.
	 */
	View.OnClickListener myhandler1 = new View.OnClickListener() {

		public void onClick(View v) {

			if (v == _submitButton) {
				submitClicked();
			}
			if (v == _cancelButton) {
				CancelClicked();
			}
		}
	};
	
	
	/**
	 * Keeps the two toggles mutually exclusive by setting both states, and records 0 for female or
	 * 1 for male in gender.
	 */
	View.OnClickListener mySEXhandler = new View.OnClickListener() {

		public void onClick(View v) {

			if (v == _femaleButton) {
				_maleButton.setChecked(false);
				_femaleButton.setChecked(true);
				gender = 0;
			}
			if (v == _maleButton) {
				_maleButton.setChecked(true);
				_femaleButton.setChecked(false);
				gender = 1;
			}
		}
	};
	
	View.OnClickListener myPicHandler = new View.OnClickListener() {

		public void onClick(View v) {
			profilePicturePushed();
		}
	};


	
	
	
	
	/**
	 * Creation goes through a confirmation dialog before any validation. Editing runs quick checks
	 * that skip empty fields and then hands over to doEdit, which repeats them without the skip.
	 */
	public void submitClicked() {

		InputMethodManager imm = (InputMethodManager)activity.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// Dismisses the soft keyboard so alerts and the terms panel are not covered.
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			
			
			if (editingAccount == false) {
				List<String> buts = new ArrayList<String>();
				buts.add("Create");
				buts.add("View Terms of Use");
			// The result arrives as a numeric string: 1 runs doSubmit, 2 opens the terms panel,
			// and any other value does nothing, so the form stays open for changes.
			subs_objectives.multiAlertARC("Verify Values", "Please make sure your values are correct since they can not be edited after your account is created.  If everything is correct and you agree to the terms of use, touch the Create button to create your account.", "Edit", buts, activity, new subs_objective.ReturnAction() {
        		public void perform(String Result) {
        			int which = Integer.parseInt(Result);
        			if (which == 1) {
        			doSubmit();
        			}
        			if (which == 2) {
        				// view terms
        				
        				WebFrame.setVisibility(View.VISIBLE);
        				String link = "http://www.chatline.example/termsofuse.html";
        				// Returning true after loadUrl keeps followed links inside this WebView
        				// instead of handing them to an external browser.
        				webView1.setWebViewClient(new WebViewClient() {
        				    @Override                                             
        				    public boolean shouldOverrideUrlLoading(WebView view, String url) {              
        				        view.loadUrl(url);
        				        return true;
        				    }
        				});
        				webView1.loadUrl(link);
        				
        	
        				
        				
        			}
        			}
            		});
				
			} else {
			
				
			
					
					// An empty username or password passes these prechecks; doEdit then rejects it
					// under its full rules.
					if (_usernameField.getText().length() > 0 && nameFieldIsValid() == false) {
						subs_objectives.quickalert("Invalid Username", "Username must be between 6-15 characters long an contain only the characters A-Z, a-z, 0-9, a period(.), underline(_), or dash(-) characters.", "OK", activity, null);
					} else {
							
						if (_passwordField.getText().length() > 0 && (_passwordField.getText().length() < 6 || _passwordField.getText().length() > 20)) {
								subs_objectives.quickalert("Invalid Password", "Passwords must be between 6-20 characters long.", "OK", activity, null);
			
						} else {
							
								// Compared as strings, so two empty fields count as matching here.
								if (_passwordRepeatField.getText().toString().equals(_passwordField.getText().toString()) == false) {
									Log.e("pass", "passwords don't match");
									subs_objectives.quickalert("Passwords Don't Match", "Please retype the same password into both password fields and try again.", "OK", activity, null);
									
										
								} else {
						
									doEdit();
									
								}
							}
						}
			}
		
	}

	/**
	 * Creation returns to the base screen and editing to the menu.
	 */
	public void CancelClicked() {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			
			if (editingAccount == false) {
				activity.goBase();
			} else {
				activity.goMenu();
			}
		
	}
	
	/**
	 * Runs the same ordered checks as doSubmit: username, display name length, banned word,
	 * password length and match. It stops at the first failure with an alert, and only then sends
	 * SERVERUPDATEACCOUNT.
	 */
	private void doEdit() {
		
		if (nameFieldIsValid() == false) {
			subs_objectives.quickalert("Invalid Username", "Username must be between 6-15 characters long an contain only the characters A-Z, a-z, 0-9, a period(.), underline(_), or dash(-) characters.", "OK", activity, null);
		} else {
			
			if (_displayNameField.getText().length() < 1) {
					subs_objectives.quickalert("Display Name Required", "The display name is required.  The display name is what is shown to other users when in a conversation.  You can change this later if needed.", "OK", activity, null);
							
				} else if (_displayNameField.getText().length() > 20) {
					subs_objectives.quickalert("Display Name Too Long", "The display name has to be 20 characters or less.", "OK", activity, null);
									
				} else {
			
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		
				// Held as final so the server callback uses the display name entered at submit
				// time.
				final	String newDisplayName = _displayNameField.getText().toString();
					// nameHasBadWord returns the offending word, or null or empty when the name is
					// acceptable; the word is quoted back in the alert.
					String badWord = ourMain.nameHasBadWord(_displayNameField.getText().toString());
					if (badWord != null && badWord.length() > 0) {
						subs_objectives.quickalert("Display Name Not Allowed", "This display name is not allowed since it contains " + badWord + " which is not allowed.", "OK", activity, null);				
					} else {
						
		
						if (_passwordField.getText().length() < 6 || _passwordField.getText().length() > 20) {
							subs_objectives.quickalert("Invalid Password", "Passwords must be between 6-20 characters long.", "OK", activity, null);
			
						} else {
							
							if (_passwordRepeatField.getText().toString().equals(_passwordField.getText().toString()) == false) { // something wrong
									subs_objectives.quickalert("Passwords Don't Match", "Please retype the same password into both password fields and try again.", "OK", activity, null);
									} else {
									
									
									// this is a valid edit
										String imageString = "";
										// The picture field stays empty when no bitmap is held or
										// it is 20 pixels wide or less. Otherwise none wins over
										// unchanged, and only a gallery pick (imageChanged) sends
										// the JPEG as Base64. Example: a downloaded 200-pixel
										// picture with no new pick sends unchanged.
										if (ProfilePicture != null && ProfilePicture.getWidth() > 20) {
											if (imageDeleted == true) {
												imageString = "none";
											} else {
												if (imageChanged == false) {
													imageString = "unchanged";
												} else {
													imageString = encodeTobase64(ProfilePicture);
												}
											}
										}
										// Both buttons stay disabled until the server answers, so
										// a second request cannot start; the callback enables them
										// again on the UI thread.
										_submitButton.setEnabled(false);
										_cancelButton.setEnabled(false);
									

									Map<String,String> accountItems = new HashMap<String, String>();
									
									accountItems.put("userID" ,"" +  ourMain.login.userID );
									accountItems.put("username" ,_usernameField.getText().toString() );
									accountItems.put("password" ,_passwordField.getText().toString() );
									accountItems.put("displayName" ,_displayNameField.getText().toString());
									accountItems.put("profilePicture" ,imageString);
									
							
									HttpSend ourRequest = new HttpSend(ourMain);
								      // Widget changes in this callback go through runOnUiThread,
								      // so they run on the UI thread whichever thread delivers the
								      // response.
								      ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERUPDATEACCOUNT.ordinal(), accountItems, 0, new TransactionAction(){
								    	public void perform(Map<String,String> response) {
								    		
								    		activity.runOnUiThread(new Runnable() {
							      				@Override
							      				public void run() {
							      				_submitButton.setEnabled(true);
												_cancelButton.setEnabled(true);
							      				 
							      				}
							      				});
								    		// An empty map means no usable response. Otherwise
								    		// result 2 is a username clash, a value below 1 is a
								    		// failure, and any other value is success.
								    		if (response.size() < 1) {
								        		subs_objectives.quickalert("Account Update Failed", "Sorry there was an error editing the account.  Please check your Internet connection and try again.", "OK", activity, null);
								    		} else {
								    			int result = Integer.parseInt(response.get("result"));
								    			if (result == 2) {
								    				subs_objectives.quickalert("Username Already Exists", "That username already exists.  Please choose a different username.", "OK", activity, null);
								    			} else {
								    				if (result < 1) {
								    	        		subs_objectives.quickalert("Edit Account Failed", "Sorry there was an error editing the account.  Please check your Internet connection and try again.", "OK", activity, null);
								    	    		} else {
								    		
								    	    			
								    	    			/*
								    	    			 * edit succeeded
								    	    			 */
								    	    			boolean needToReLogin = false;
								    	    			String newUsername = _usernameField.getText().toString();
								    					// matches treats the stored username as a regular
								    					// expression; when it matches in full, the username
								    					// counts as unchanged and newUsername is cleared.
								    					if (newUsername == null || newUsername.matches(ourMain.login.username)) {
								    						newUsername = "";
								    					} 
								    					// doEdit only gets here after the password passed
								    					// its 6–20 length check, so the password clause is
								    					// true and a fresh login follows every successful
								    					// edit.
								    					if (newUsername.length() >= 1 || _passwordField.getText().toString().length() >= 1 || newDisplayName.length() >= 1) {
								    						needToReLogin = true;
								    					}
								    					if (needToReLogin == true) {
								    						
								    						// A length of 1 or less counts as unchanged, so only
								    						// a changed username is copied into login.
								    						if (newUsername.length() <= 1) {
								    							// username didn't change
								    						} else {
								    							ourMain.login.username = _usernameField.getText().toString();
								    						}
								    						// A one-character display name is not copied into
								    						// login here; longer ones replace the stored display
								    						// name.
								    						if (_displayNameField.getText().toString().length() <= 1) {
								    							// displayname didn't change
								    						} else {
								    							ourMain.login.displayName = _displayNameField.getText().toString();
								    						}
								    						
								    						
								    						// edit success
								    	    				Map<String,String> items = new HashMap<String, String>();
								    	    				
								    						// The re-login uses the values just sent in the
								    						// update, plus the device udid.
								    						items.put("username" , _usernameField.getText().toString());
								    	    				items.put("password" ,_passwordField.getText().toString());
								    	    				items.put("udid" ,  "" + ourMain.udid);
								    	    		        
								    	    		       
								    	    		        subs_objectives.quickalert("Account Updated", "PLEASE NOTE: Since partyline doesn't collect any personal information about you like your email address, there is no method to retrieve forgotton usernames or passwords.  So please make sure to remember your username and password.", "OK", activity, null);
								    	    			
								    	    		        Log.e("edit account", "we're done!");
								    	    				

								        		
								    			// log in again with the updated values
								    	    				
								    	    		 HttpSend ourRequest = new HttpSend(ourMain);
								    	    			      // A second request, not the update reply, is fed to
								    	    			      // processLogin, so the session reflects the edited
								    	    			      // account as the server now reports it.
								    	    			      ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERLOGIN.ordinal(), items, 0, new TransactionAction(){
								    	    			    	public void perform(Map<String,String> response) {
								    	    			    		if (response == null) {
								    	    			    			subs_objectives.quickalert("Login Failed", "Can't login.  Please check your Internet connection and try again.", "OK", activity, null);
								    	    			    		} else {
								    			    		
								    	    			    			// A missing or non-numeric result is swallowed and
								    	    			    			// left at 0, which falls into the invalid-login
								    	    			    			// branch.
								    	    			    			int result2 = 0;
								    	    			    			try {
								    	    			    				result2 = Integer.parseInt(response.get("result"));
								    	    			    			} catch (Exception e) {
								    	    			    				
								    	    			    			}

									    	    			    			if (result2 < 1) {
									    	    			    				subs_objectives.quickalert("Invalid Login", "Can't login.  Please check the username and password and try again.", "OK", activity, null);
									    	    			    			} else {
									    	    			    				// Result 2 means this device is refused; its udid is
									    	    			    				// shown in the alert.
									    	    			    				if (result2 == 2) {
									    	    			    					subs_objectives.quickalert("Device Disabled", "You can no longer use partyline on this device since this device has been blacklisted.  This happened because you logged on using this device with an account with a rating of -5 or less.  If you feel that you have gotten this in error, email us at support@chatline.example and include this device ID:" + ourMain.udid, "OK", activity, null);
									    	    			    				} else {
									    	    			    					// login good
									    	    			    					Log.e("create", "go home");
									    	    			    					// The new credentials become the saved login and are
									    	    			    					// added to the response, so processLogin receives
									    	    			    					// them alongside the server's fields.
									    	    			    					subs_objectives.setDefaultValue(_usernameField.getText().toString(), "savedUsername");
									    	    			    					subs_objectives.setDefaultValue(_passwordField.getText().toString(), "savedPassword");
									    	    			    					response.put("username", _usernameField.getText().toString());
									    	    			    					response.put("password", _passwordField.getText().toString());
									    	    			    					ourMain.login.processLogin(response);
									    	    			    					activity.goHome();
									    	    			    				}
								    	    			    					
								    	    			    				}
								    	    			    				
								    	    			    			
								    	    			    		}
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
					}
				}
			}
	}

	/**
	 * Accepts 6 to 15 characters drawn only from ASCII letters, digits, underscore, period and
	 * dash. Example: john.doe_1 passes, john doe fails on the space, and abc fails on length.
	 * Accented letters fail because only the ASCII ranges are tested.
	 */
	private boolean nameFieldIsValid(){
	 
	 char[] usernameChars = _usernameField.getText().toString().toCharArray();
	 if (_usernameField.getText().toString().length() < 6 || _usernameField.getText().toString().length() > 15) {
		return false; 
	 }
	 
	 if (usernameChars.length < 1) {
	Log.e("Name", "bad data");
	 
	 return false; 
	 } else {
		 
	  for (int i=0;i<usernameChars.length;i++)
	  {
	      int ch = usernameChars[i];
	      if ((ch == '_') || (ch == '.') || (ch == '-') || (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') ) {
	    	  
	      } else {
	    	  return false;
	      }
	  }
	 }
	 
	 return true;
	}
	
	/**
	 * Validates the creation form in a fixed order and shows one alert for the first rule broken:
	 * username, display name present and at most 20 characters, no banned word, password 6 to 20,
	 * passwords match, then age and gender. Only when all pass does it send SERVERNEWUSER.
	 */
	public void doSubmit() {
		
		if (nameFieldIsValid() == false) {
			subs_objectives.quickalert("Invalid Username", "Username must be between 6-15 characters long an contain only the characters A-Z, a-z, 0-9, a period(.), underline(_), or dash(-) characters.", "OK", activity, null);
		} else {
			
			if (_displayNameField.getText().length() < 1) {
					subs_objectives.quickalert("Display Name Required", "The display name is required.  The display name is what is shown to other users when in a conversation.  You can change this later if needed.", "OK", activity, null);
							
				} else if (_displayNameField.getText().length() > 20) {
					subs_objectives.quickalert("Display Name Too Long", "The display name has to be 20 characters or less.", "OK", activity, null);
									
				} else {
			
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		
						
					String badWord = ourMain.nameHasBadWord(_displayNameField.getText().toString());
					if (badWord != null && badWord.length() > 0) {
						subs_objectives.quickalert("Display Name Not Allowed", "This display name is not allowed since it contains " + badWord + " which is not allowed.", "OK", activity, null);				
					} else {
						
		
						if (_passwordField.getText().length() < 6 || _passwordField.getText().length() > 20) {
							subs_objectives.quickalert("Invalid Password", "Passwords must be between 6-20 characters long.", "OK", activity, null);
			
						} else {
							
							if (_passwordRepeatField.getText().toString().equals(_passwordField.getText().toString()) == false) {
									subs_objectives.quickalert("Passwords Don't Match", "Please retype the same password into both password fields and try again.", "OK", activity, null);
									
										
								} else {
						
									if (editingAccount == false) {
										int age = 0;
										// A single-digit entry is not parsed and leaves age at 0,
										// so ages under 10 are reported as missing rather than too
										// young; an age of at least 17 is required.
										if (_ageNumber.getText().toString().length() > 1) {
											age = Integer.parseInt(_ageNumber.getText().toString());
										}
										
										if (age < 17) {
											
											subs_objectives.quickalert("Age Required", "You must select your age.  You have to be at least 17 years old to use partyline.", "OK", activity, null);
											return;
										}
										
										// gender stays -1 until a toggle is tapped, so this
										// catches an untouched choice.
										if (gender < 0) {
											subs_objectives.quickalert("Gender Required", "Please select male or female.", "OK", activity, null);
											return;
										}
										
									}
									
									String imageString = "";
									if (ProfilePicture != null && ProfilePicture.getWidth() > 20) {
										if (imageDeleted == true) {
											imageString = "none";
										} else {
											if (imageChanged == false) {
												imageString = "unchanged";
											} else {
												imageString = encodeTobase64(ProfilePicture);
											}
										}
									}
									_submitButton.setEnabled(false);
									_cancelButton.setEnabled(false);
							

								// Gender and birth year go to the server as decimal strings.
								String genderString = "" + gender;

								
								// Parsed again here because the earlier age variable exists only
								// inside the creation check.
								int age = Integer.parseInt(_ageNumber.getText().toString());
								
								
								// The birth year comes from the age: an age of 25 gives
								// currentYear minus 25.
								String BirthYear = "" + (ourMain.currentYear - age);
								
								
							
								
								
				      Map<String,String> items = new HashMap<String, String>();
				      items.put("username" ,_usernameField.getText().toString() );
		    	      items.put("password" ,_passwordField.getText().toString() );
		    	      items.put("displayName" ,_displayNameField.getText().toString());
		    	    
		    	     	      items.put("birthYear" ,BirthYear);
		    	      items.put("gender" ,genderString);
		    	      items.put("profilePicture" ,imageString);
		    	      HttpSend ourRequest = new HttpSend(ourMain);
		    	      // Every failure branch enables both buttons again on the UI thread, so the
		    	      // user can correct the form and resubmit.
		    	      ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERNEWUSER.ordinal(), items, 0, new TransactionAction(){
		    	    	public void perform(Map<String,String> response) {
		    	    		Log.e("CreateAccount", "back from http");
		    	    		if (response.size() < 1) {
				        		subs_objectives.quickalert("Account Creation Failed", "Sorry there was an error creating the account.  Please check your Internet connection and try again.", "OK", activity, null);
				        		activity.runOnUiThread(new Runnable() {
		      				@Override
		      				public void run() {
		      				_submitButton.setEnabled(true);
							_cancelButton.setEnabled(true);
		      				 
		      				}
		      				});
				    		} else {
				    			// Result 2 means the username is taken, a value below 1 is a
				    			// failure, and any other value is a created account.
				    			int result = Integer.parseInt(response.get("result"));
				    			Log.e("createAccount", "creation result:" + result);
				    			if (result == 2) {
				    				
				    				subs_objectives.quickalert("Username Already Exists", "That username already exists.  Please choose a different username.", "OK", activity, null);
				    				activity.runOnUiThread(new Runnable() {
			      				@Override
			      				public void run() {
			      				_submitButton.setEnabled(true);
								_cancelButton.setEnabled(true);
			      				 
			      				}
			      				});
				    			} else {
				    				if (result < 1) {
				    	        		subs_objectives.quickalert("User Creation Failed", "Sorry there was an error creating the user.  Please check your Internet connection and try again.", "OK", activity, null);
				    					activity.runOnUiThread(new Runnable() {
				      				@Override
				      				public void run() {
				      				_submitButton.setEnabled(true);
									_cancelButton.setEnabled(true);
				      				 
				      				}
				      				});
				    	    		} else {
				    		
				    					// The reply is filled out with the submitted form values
				    					// and a starting friendCredits of 2 before processLogin
				    					// uses it as a login result.
				    					response.put("username", _usernameField.getText().toString());
				    	    			response.put("password", _passwordField.getText().toString());
				    	    			response.put("gender", "" + gender);
				    	    			// Computes the birth year from the age field the same way
				    	    			// as before sending, so the login record matches what the
				    	    			// server was given.
				    	    			int age = Integer.parseInt(_ageNumber.getText().toString());
				    	    			response.put("birthYear", "" + (ourMain.currentYear - age));
				    	    			response.put("displayName", _displayNameField.getText().toString());
				    	    			response.put("friendCredits", "2");
				    	    			
				    	    	        subs_objectives.quickalert("Account Successfully Created", "Your account was successfully created and you are logged in.  PLEASE NOTE: Since partyline doesn't collect any personal information about you like your email address, there is no method to retrieve forgotton usernames or passwords.  So please make sure to remember your username and password.", "OK", activity, null);
				    			
				    	    			Log.e("create account", "we're done!");
				    	        ourMain.login.processLogin(response);
				    		        Log.e("create", "done proc");
				    		        subs_objectives.setDefaultValue(_usernameField.getText().toString(), "savedUsername");
				    		        subs_objectives.setDefaultValue(_passwordField.getText().toString(), "savedPassword");
				    
				    		      // Both settings are set to 1 through the static setDefault,
				    		      // separately from the instance setDefaultValue calls that stored
				    		      // the credentials.
				    		      subs_objective.setDefault(1, "LoginSwitch");
				    		      subs_objective.setDefault(1, "saveLogin");
				    		        Log.e("create", "go home");
				    		        // RegisterGCM runs after processLogin, so it happens once the
				    		        // new account is logged in, and before leaving for the home
				    		        // screen.
				    		        activity.RegisterGCM();
				    		        activity.goHome();
				    	        
				    	    		}
				    			
				    		}
		    	    	}
		    	    	}
		    	      });
				
						}
						}
					}
			}
		}
	}
	
	/**
	 * Downloads the stored profile picture and shows it on the picture button. The bitmap goes
	 * into ProfilePicture without setting imageChanged, so an edit that picks no new image sends
	 * unchanged.
	 */
	void loadProfilePicture() {
		if (ourMain.login.profileURL.matches("")) {
			
		} else {
			Log.e("createaccount", "profile:" + ourMain.login.profileURL);
		subs_objectives.loadURL(ourMain.login.profileURL, false, new subs_objective.ReturnBitmapAction() {
    		public void perform(Bitmap Result) {
    		ProfilePicture = Result;	
    		// The drawable is built here but applied inside runOnUiThread, because views may only
    		// be changed on the UI thread.
    		final BitmapDrawable bdrawable = new BitmapDrawable(Result);
    		
    		activity.runOnUiThread(new Runnable() {
  				@Override
  				public void run() {
  				_profilePictureView.setBackgroundDrawable(bdrawable);
  				 
  				}
  				});
    	
    		
    		
		
			}
		});
		}
	}
	
	
	/**
	 * Compresses at JPEG quality 100 and Base64-encodes with DEFAULT flags, which wrap the output
	 * into lines of 76 characters; JPEG drops any transparency.
	 */
	public static String encodeTobase64(Bitmap image)
    {
		Log.e("create", "encode pic");
      
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
       byte[] bytes = baos.toByteArray();
      
     return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
    /**
     * Reverses encodeTobase64; BitmapFactory returns null when the bytes are not a decodable
     * image.
     */
    public static Bitmap decodeBase64(String input)
    {
    	Log.e("create", "decode pic");
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length); 
    }
    /**
     * Call To Add Images From Gallery Of Phone
     */
	public void profilePicturePushed() {
		Log.e("createAccount", "select new picture");
		
		// Opens the gallery picker; request code 1 is the value onActivityResult switches on.
		myIntent = new Intent(android.content.Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(myIntent, 1);
	}
    /**
     * Reads the MediaStore orientation, in degrees, of the picked image. It returns -1 when the
     * query gives no cursor or not exactly one row, and onActivityResult rotates only for positive
     * values.
     */
    public static int getOrientation(Context context, Uri photoUri) {
    Cursor cursor = context.getContentResolver().query(photoUri,
            new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

    if (cursor == null) {
        return -1;
    }
    if (cursor.getCount() != 1) {
        cursor.close();
        return -1;
    } 

    cursor.moveToFirst();
    int orientation = cursor.getInt(0);
    cursor.close();
    return orientation;
}
    /**
     * On Activity Result Gets The Picture, Scales And Rotates It And Sets It To The Image Frame.
     */
   
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        
        // Request 1 is the gallery pick started by profilePicturePushed.
        switch(requestCode) {
        case 1:
          
            if(imageReturnedIntent!=null){
            	Log.e("profile", "::" + imageReturnedIntent.getDataString());
            	// The picked content URI is stored as the profile URL as soon as a result arrives,
            	// before the image is decoded.
            	ourMain.login.profileURL = imageReturnedIntent.getDataString();
           final Uri contentURI = Uri.parse(imageReturnedIntent.getDataString());
            ContentResolver cr = activity.getContentResolver();
          
            InputStream in = null;
    		try {
    			in = cr.openInputStream(contentURI);
    		} catch (FileNotFoundException e1) {
    			e1.printStackTrace();
    		}
    		// first pass only reads the image size
    		final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
    		boundsOptions.inSampleSize = 0;
    		boundsOptions.inJustDecodeBounds = true;
    		// This bounds pass consumes the stream, so it is closed and a new one is opened for
    		// the real decode.
    		BitmapFactory.decodeStream(in, null, boundsOptions);
    		try {
    			if (in != null) in.close();
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
    		int longestSide = boundsOptions.outWidth;
    		
    		int orientation = getOrientation(activity, contentURI);
    			// A longest side of 0 means the bounds could not be read, and the pick is then
    			// ignored.
    			if(longestSide > 0) {
    				if (boundsOptions.outHeight > longestSide) {
    					longestSide = boundsOptions.outHeight;
    				}
    				
    				final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    				// inSampleSize divides each side: 2000 pixels gives 4, so the decode is about
    				// 500 wide. Sides under 480 give 0, which the decoder treats as 1 (no
    				// scaling), and 1500 gives 3, which the decoder rounds down to 2.
    				decodeOptions.inSampleSize = (longestSide / 480);
    				decodeOptions.inJustDecodeBounds = false;
    				try {
    					in = cr.openInputStream(contentURI);
    				} catch (FileNotFoundException e1) {
    					e1.printStackTrace();
    				}
    
    				Bitmap Thumbnail = BitmapFactory.decodeStream(in, null, decodeOptions);
    				try {
    					if (in != null) in.close();
    				} catch (IOException e1) {
    					e1.printStackTrace();
    				}
    	    	    
    				// A failed decode keeps the current picture and imageChanged as they were.
    				if (Thumbnail == null) {
    					Log.e("create", "null picture");
    					break;
    				}
    				
    				
    				// Positive orientations rotate the bitmap clockwise by that many degrees; -1
    				// from a failed query and 0 leave it as decoded.
    				if (orientation > 0) {
    					Matrix matrix = new Matrix();
    	    			matrix.postRotate(orientation);
    					Thumbnail = Bitmap.createBitmap(Thumbnail, 0, 0, Thumbnail.getWidth(), Thumbnail.getHeight(), matrix, true);
    				}
    				
    				
    				// Setting imageChanged makes the next submit send this bitmap as Base64 rather
    				// than unchanged.
    				ProfilePicture = Thumbnail;
            		imageChanged = true;
            		
            final		BitmapDrawable bdrawable = new BitmapDrawable(Thumbnail);
            		 
					// onActivityResult is delivered on the UI thread, so the view is set directly,
					// with no runOnUiThread.
					_profilePictureView.setBackgroundDrawable(bdrawable);
            		
            		
    			}
    		}
            
            break;
        

        }
        }
 
    
}
