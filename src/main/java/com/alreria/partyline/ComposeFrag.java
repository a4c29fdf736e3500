/*
 * Shows a read-only message and shares it on one of four channels chosen by the where code: 1
 * Facebook, 2 Twitter, 3 email, 4 SMS. The package-private constructor binds the fragment to
 * MainActivity and its Talk state and registers it as activity.myComposeFrag, while the
 * no-argument constructor leaves those fields null. For email and text a contact row appears whose
 * Add button opens the contacts picker through the activity, and addContact appends the picked
 * addresses. Send posts to Facebook or Twitter and awards credits, or hands email and SMS to an
 * external app via startActivityForResult.
 */
package com.alreria.partyline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class ComposeFrag extends Fragment {
	
	TextView titleLabel;
	Button BackButton;
    EditText messageView;
    EditText contactView;
    Button MessageButton;
    Button AddButton;
    private MainActivity activity;
    private Talk ourMain;
    private subs_objective subs_objectives;
    /**
     * myWhat is the text to share; myWhere is the channel code that drives the header, the contact
     * row and sendPushed.
     */
    String myWhat;
    int myWhere;
    LinearLayout Contact;
	private ProgressDialog pDialog;
	String header;
	    
	/**
	 * Reassigned by the Twitter task on each run to read the stored OAuth token and secret under
	 * the keys below.
	 */
	private static SharedPreferences mSharedPreferences;
    // Shared preference keys
    private static final String PREF_NAME = "twitter_pref";
    private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	
    /**
     * For the system to re-create the fragment; MainActivity then shows its own screen.
     */
    public ComposeFrag() {
        super();
    }

    /**
     * activity.ourMain must already be set, because subs_objectives is read from it at once and a
     * null ourMain throws here.
     */
    ComposeFrag(MainActivity myActivity, int where, String what) {
        super();
    	this.activity = myActivity;
    	activity.myComposeFrag = this;
        this.ourMain = activity.ourMain;
        this.subs_objectives = ourMain.subs_objectives;
        this.myWhere = where;
        this.myWhat = what;
        
		// Codes outside 1 to 4 get the Facebook title, while sendPushed takes no action for them.
		switch(myWhere) {
	        case 1: header = "Post to Facebook";
	        break;
	        case 2: header = "Post to Twitter";
	        break;
	        case 3: header = "Email to Friends";
	        break;
	        case 4: header = "Text to Friends";
	        break;
	        default: header = "Post to Facebook";
	        break;
		}
    }
 

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.composescreen, container, false);
      
      titleLabel = (TextView)rootView.findViewById(R.id.titleLabel);
      messageView = (EditText)rootView.findViewById(R.id.messageView);
      messageView.setText(myWhat);
      // The field only displays myWhat and is disabled, so the shared text cannot be edited on
      // this screen.
      messageView.setEnabled(false);
      MessageButton = (Button)rootView.findViewById(R.id.MessageButton);
      BackButton = (Button)rootView.findViewById(R.id.BackButton);
      MessageButton.setOnClickListener(myhandler1);
      BackButton.setOnClickListener(myhandler1);
      
  	  Contact = (LinearLayout)rootView.findViewById(R.id.Contact);
	  // Only email and text need recipients, and emailList is created only in this branch, so
	  // addContact works only for codes 3 and 4.
	  if ((myWhere == 3)|(myWhere == 4)) { //email or text
		  Contact.setVisibility(View.VISIBLE);
	      AddButton = (Button)rootView.findViewById(R.id.AddButton);
	      contactView = (EditText)rootView.findViewById(R.id.contactView);
	      AddButton.setOnClickListener(myhandler2);
	      emailList = new ArrayList<String>();
	  } else {
		  Contact.setVisibility(View.GONE);
	  }
      
      titleLabel.setText(header);
      
  
      // Hides the soft keyboard as soon as the message field loses focus.
      messageView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
          @Override
          public void onFocusChange(View v, boolean hasFocus){
              if(!hasFocus)
              {
                  hideKeyboard();
              }
          }
      });
      
      return rootView;
  }
  
  List<String> emailList;
  
  /**
   * Appends one address and rebuilds the contact field from the whole list joined by comma and
   * space, so adding b@x after a@x shows "a@x, b@x", and any typed edits are replaced on the next
   * add.
   */
  void addContact(String email) {
	  
	  emailList.add(email);
	  
	  contactView.setText(TextUtils.join(", ", emailList));
  }
  	
	void sendPushed() {
  	// The field holds myWhat, so this check rejects an empty text or the literal placeholder
  	// sentence before any channel is used.
  	if ((messageView.getText().toString().length() < 1)||(messageView.getText().toString().matches("Enter message here."))) {
			subs_objectives.quickalert("No Message", "Please type something in the message field to send.", "OK", activity, null);
			return;
		} 
		
  	switch(myWhere) {
  		case 1: 
               activity.myFaceBook.postStatusMessage(myWhat);
               activity.ourMain.subs_objectives.setDefaultValue("1", "facebookOffer");
               addCredits(5);
  		break;
  		case 2: 
        	// execute returns at once, so the offer flag and credits below are recorded without
        	// waiting for the background post to finish.
        	new updateTwitterStatus().execute(myWhat);
        	activity.ourMain.subs_objectives.setDefaultValue("1", "twitterOffer");
            addCredits(5);
 		break;
  		case 3: 
  			sendEmail();
  		break;
		case 4: 
			sendSMS();
		break;
		default: 
		break;  		
  	}

	}
	
	/**
	 * Request codes for the SMS and email hand-offs, kept distinct from the contact picker codes
	 * further down.
	 */
	static int textRequestCode = 19922;
	static int emailRequestCode = 19911;
	
	void sendSMS() {
		activity.TextFlag = true;
		// The whole contact field, as joined by addContact, becomes the smsto recipient string.
		Uri uri = Uri.parse("smsto:" + contactView.getText().toString());
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", ""+myWhat);
		try{
			startActivityForResult(it, textRequestCode);
			// numContacts is recorded only when an SMS app was found, and counts the addresses
			// added through addContact.
			activity.numContacts = emailList.size();
			
		}catch(android.content.ActivityNotFoundException e){
			subs_objectives.quickalert("No SMS", "There is no SMS client installed.", "OK", activity, null);
		}
	}
	
	void sendEmail() {
		activity.EmailFlag = true;
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));

		emailIntent.setType("text/plain");
		// The recipients go in as one array entry holding the comma-joined field, not one entry
		// per address.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactView.getText().toString()});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "re: PartyLine - Live Chat");
		emailIntent.putExtra(Intent.EXTRA_TEXT, ""+myWhat);
		
		try{
			startActivityForResult(emailIntent, emailRequestCode);
			activity.numContacts = emailList.size();
		}catch(android.content.ActivityNotFoundException e){
			subs_objectives.quickalert("No Email", "There is no email client installed.", "OK", activity, null);
		}
	}
	
	/**
	 * Picker request codes; the activity receives these, one for email contacts and one for text
	 * contacts.
	 */
	static final int CONTACT_PICKER_RESULT = 1221;
	static final int TEXT_PICKER_RESULT = 1441;
	
	View.OnClickListener myhandler2 = new View.OnClickListener() {
	    @SuppressWarnings("deprecation")
		@Override
	    public void onClick(View v) {
	    	// activity.startActivityForResult delivers the picked contact to MainActivity's result
	    	// handling rather than this fragment's.
	    	Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			if (myWhere == 3) {
 				activity.startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
			} //email
			if (myWhere == 4) {
	    		activity.startActivityForResult(contactPickerIntent, TEXT_PICKER_RESULT);
			} //text
	    }
	};
	
	
	View.OnClickListener myhandler1 = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	// The shared handler tells the two buttons apart by comparing view identity.
	    	if (v == MessageButton) {
	    		sendPushed();
	    	}
	    	
	    	if (v == BackButton) {
	    		cancelPushed();
	    	}
	    }
	};	
	
    void addCredits(int creditsAdded) {
    	
    	// The alert is shown first, then friendCredits is saved as the current value plus
    	// creditsAdded, written as a string.
    	activity.ourMain.subs_objectives.quickalert("Post Successful", "Your message was successfully sent and you received "+creditsAdded+" free credits.", "OK", activity, null);
        
    	//update the user's credits
    	
    	activity.ourMain.login.setValue(""+(activity.ourMain.login.friendCredits+creditsAdded), "friendCredits");
    	
		//if stored value of unpostedCredits > 0 add to it else set to creditsAdded
  		int unposted = 0;
  		// A positive stored value is increased, anything else is replaced: stored "10" plus 5
  		// gives 15, while a missing, non-numeric or zero value gives 5.
  		if (activity.ourMain.subs_objectives.getDefaultValue("unpostedCredits") != null) {
  			try{
  				unposted = Integer.parseInt(activity.ourMain.subs_objectives.getDefaultValue("unpostedCredits"));
  			} catch(NumberFormatException nfex) {

  			}
  		}
  		
  		if (unposted > 0) {
  			unposted += creditsAdded;
  		} else {
  			unposted = creditsAdded;
  		}
  		
  		activity.ourMain.subs_objectives.setDefaultValue(""+unposted, "unpostedCredits");

  		// Leaves the compose screen only after both credit values have been stored.
  		activity.GoFree(null);
  		
 	}
    
    void cancelPushed() {
    	activity.GoFree(null);
    }
	    
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageView.getWindowToken(), 0);
    }

	
    /**
     * Posts the status with the app icon attached on a background thread, showing a non-cancelable
     * progress dialog before it starts and dismissing it when it ends.
     */
    @SuppressWarnings("deprecation")
	class updateTwitterStatus extends AsyncTask<String, String, Void> {
      /**
       * Before starting background thread Show Progress Dialog
       * */
      @Override
      protected void onPreExecute() {
          super.onPreExecute();
          pDialog = new ProgressDialog(activity);
          pDialog.setMessage("Posting to twitter...");
          pDialog.setIndeterminate(false);
          pDialog.setCancelable(false);
          pDialog.show();
      }
      /**
       * Posting the status with the app icon attached
       * */
      @Override
      protected Void doInBackground(String... args) {
          String status = args[0];
          try {
              ConfigurationBuilder builder = new ConfigurationBuilder();
              builder.setOAuthConsumerKey(activity.getString(R.string.twitter_consumer_key));
              builder.setOAuthConsumerSecret(activity.getString(R.string.twitter_consumer_secret));
              
              // Token and secret come from the twitter_pref preferences, with the empty string
              // used when a key is absent.
              mSharedPreferences = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
              // Access Token 
              String access_token = mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
              // Access Token Secret
              String access_token_secret = mSharedPreferences.getString(PREF_KEY_OAUTH_SECRET, "");
              
              AccessToken accessToken = new AccessToken(access_token, access_token_secret);
              Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
              
              // Update status
              StatusUpdate statusUpdate = new StatusUpdate(status);

              // The app icon from resources is attached as the media file named test.jpg.
              InputStream is = activity.getResources().openRawResource(R.drawable.icon);
              statusUpdate.setMedia("test.jpg", is);
              
              twitter4j.Status response = twitter.updateStatus(statusUpdate);
              
              Log.d("Status", response.getText());
          } catch (TwitterException e) {
              // A TwitterException is only logged, so the user gets no error from this task.
              Log.d("Failed to post!", e.getMessage());
          }
          return null;
      }
      /**
       * After completing background task Dismiss the progress dialog
       * **/
      @Override
      protected void onPostExecute(Void result) {
          // Runs on the UI thread after doInBackground returns, whether or not the post succeeded.
          pDialog.dismiss();
      }
  }
}
