/*
 * Builds the home screen. It shows the username with the display name, the credits, and a rating
 * that adds locally stored unposted ratings to the server value. Creating the view disconnects any
 * existing matcher and registers this fragment as ourMain.ourHome. If a friend call is waiting, it
 * starts a new Matcher for the last call request and goes to the friend-call screen. The buttons
 * lead to MainActivity's match, credits and menu screens, and enterNotClicked lets the match
 * screen open only once per view.
 */
package com.alreria.partyline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class HomeScreenFrag extends Fragment
{

	Button enterButton,connectButton,getCreditsButton,hamburger;
	TextView usernameLabel,friendCreditsLabel, ratingLabel;
	
	Talk ourMain;
    private Activity activity;

    boolean enterNotClicked = true;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.homescreen, container, false); 

        activity = this.getActivity();
        
        ourMain = ((MainActivity)activity).ourMain;
        
        if (ourMain.ourMatcher != null)
        {
        	ourMain.ourMatcher.disconnect();
        	Log.e("home", "delete matcher");
        }
        
        // Both fields point to the same EnterButton view, so one tap matches both checks in
        // myhandler1 and calls EnterClicked twice. enterNotClicked makes the second call do
        // nothing.
        connectButton 		=	(Button) rootView.findViewById(R.id.EnterButton);
        getCreditsButton 			=	(Button) rootView.findViewById(R.id.GetCreditsButton);
        enterButton 		=	(Button) rootView.findViewById(R.id.EnterButton);
		
		connectButton.setOnClickListener(myhandler1);
		getCreditsButton.setOnClickListener(myhandler1);
        enterButton.setOnClickListener(myhandler1);
		
        hamburger = (Button) rootView.findViewById(R.id.hamburger);
		hamburger.setOnClickListener(myhandler1);

		usernameLabel = (TextView) rootView.findViewById(R.id.nametype);
		ratingLabel = (TextView) rootView.findViewById(R.id.ratingtype);
		
		friendCreditsLabel = (TextView) rootView.findViewById(R.id.credittype);
		
		int credits = (int) ourMain.login.friendCredits;
		
		friendCreditsLabel.setText("Credits: "+credits);
		
		usernameLabel.setText(ourMain.login.username + " ("+ourMain.login.displayName+")");
		
		int rating = ourMain.login.rating;
		
		try
		{
			// A missing or non-numeric stored value throws NumberFormatException and is ignored,
			// leaving the server rating.
			rating += Integer.parseInt(ourMain.subs_objectives.getDefaultValue("unpostedRatings"));
		}
		catch (NumberFormatException nfe)
		{
			
		}
		
		ratingLabel.setText("Rating: "+rating);
		
		ourMain.ourHome = this;
		
		// The waiting marker is cleared before the call starts, so a recreated view does not start
		// it again. Both last-call IDs are zeroed after lastCallRequestID has been used.
		if (ourMain.friendCallWaiting != null)
		{
		    ourMain.friendCallWaiting = null;
		    
            ourMain.ourMatcher = new Matcher((MainActivity)activity); 
            
            ourMain.ourMatcher.startMatch(ourMain.login.displayName, "", '\0','\0','\0',ourMain.lastCallRequestID,false);
            
            ((MainActivity)activity).goFriendCall();
            
            ourMain.lastCallUserID = 0;
            ourMain.lastCallRequestID = 0;
		}

        
		enterNotClicked = true;
		
		return rootView;
	}

	View.OnClickListener myhandler1 = new View.OnClickListener() 
	{
		   public void onClick (View v) 
		   {
			  if (v == connectButton)
			  {
				  EnterClicked ();
			  }
			  
			  if (v == getCreditsButton)
			  {
				  BuyFriendCredits ();
			  }
			  
			  if (v == enterButton)
			  {
				  EnterClicked ();
			  }
			  
			  if (v == hamburger)
			  {
				  ((MainActivity)activity).goMenu();
			  }
		   }
    };	   
	   
	   
	   protected void EnterClicked()
	   {
		   Log.e("home", "enter Click");
		   // Only the first tap after the view was created opens the match screen.
		   if (enterNotClicked)
		   {
			   ((MainActivity)activity).goMatchScreen();
		   }
		   enterNotClicked = false;
	   }
	   
	   protected void BuyFriendCredits()
	   {
	     ((MainActivity)activity).goBuyCredits();
	   }
}
