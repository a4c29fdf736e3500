/*
 * Lets the user review the person just matched: optionally add them as a friend, rate them, then
 * return to the match screen. onCreateView needs MainActivity's Talk state and a current matcher,
 * and without them sends the user home and leaves the controls unbound. The Done handler sends an
 * add-friend request when the switch is on, and sends a rating when the positive option is picked
 * and the user's own rating is not negative. It then clears the matcher and moves on.
 */
package com.alreria.partyline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Map;

public class ConversationReviewFrag extends Fragment {

	SmallSegmented option2;
	SmallSegmented option3;
	ToggleButton addFriendSwitch;
	Button DoneReviewButton;
    private MainActivity activity;
    TextView nametextView;
    Talk ourMain;
    subs_objective subs_objectives;

	
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
      View rootView = 
    		  inflater.inflate(R.layout.conversationreview, container, false);
      
      activity = (MainActivity) getActivity();
      ourMain = activity.ourMain;
      
      // When either check fails the view is returned with no controls bound, so the Done handler
      // is never attached.
      if (ourMain == null) {
    	  activity.goHome();
      } else {
    	  
    	  if (ourMain.ourMatcher == null) {
        	  activity.goHome();  
          } else {	  
        	  this.subs_objectives = ourMain.subs_objectives;
        	  nametextView = (TextView)rootView.findViewById(R.id.nametextView);
        	  nametextView.setText("Review for: " + ourMain.ourMatcher.matchedName);
              
              	option2 = (SmallSegmented) rootView.findViewById(R.id.option2);
              	option3 = (SmallSegmented) rootView.findViewById(R.id.option3);
              	// Neutral is preselected, so tapping Done without a choice sends no rating.
              	option2.setChecked(true);
        		DoneReviewButton = (Button) rootView.findViewById(R.id.DoneReviewButton);
        		DoneReviewButton.setOnClickListener(myhandler1);
        		addFriendSwitch = (ToggleButton) rootView.findViewById(R.id.addFriendSwitch);
        	  	
          }
      }
      return rootView;
  }
  
	View.OnClickListener myhandler1 = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    		
		  if (addFriendSwitch.isChecked()==true) { //we want to add this person to friend list.
			  
				Map<String, String> items = new HashMap<String, String>();
				// The request carries the user's own ID and the matched user's ID.
				items.put("userID", ourMain.login.userID+""); 
				items.put("remoteID", ourMain.ourMatcher.matchedInfo.userID+""); 
				HttpSend ourRequest = new HttpSend(ourMain);
				ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERADDFRIEND.ordinal(), items, 0,  new TransactionAction() {
	    	
				    @Override
				    public void perform(Map<String, String> items) {
				
						int result = 0;
						
						// An empty response map is treated as a failed connection.
						if (items.size() < 1) {
					  		Log.e("Communication Error", "Can't login. Check connection");
					  		subs_objectives.quickalert("Communication Error", "There was an error communicating with the server and this person could not be added as a friend.", "OK", activity, null);
												
						} else {
							// A missing or non-numeric result leaves result at 0, which counts as
							// failure like any value below 1.
							try {
						    	result = Integer.parseInt(items.get("result"));
								} catch (NumberFormatException nfex) {
							}
					    	if (result < 1) {
						  		subs_objectives.quickalert("Communication Error", "There was an error communicating with the server and this person could not be added as a friend.", "OK", activity, null);
					    	} else {
					    		// The friend list is reloaded from the response items.
					    		ourMain.loadFriends(items);
					    	}
						}
				    }
				});  		  
		  }
		  
		  // option2 maps to 1 (neutral) and option3 to 2; with neither checked the value stays 1
		  // and nothing is sent.
		  int intRating = 1;
		  if (option2.isChecked()) {intRating = 1;}
		  if (option3.isChecked()) {intRating = 2;}
		  
		  if (intRating == 1) {
			  ; //do nothing
		  } else {
			   // A user with a negative rating cannot rate: the choice is reset to neutral and
			   // only an alert is shown.
			   if (ourMain.login.rating < 0) {
				   if (intRating != 1) {
				  	option2.setChecked(true); //neutral
				  	subs_objectives.quickalert("Can't Rate", "Sorry, users with a negative rating can not rate other users.", "OK", activity, null);
				   } else {
					   ; //do nothing
				   }
			   } else { //not negatively rated so go ahead and rate the other guy.
				   
					  // For example, option3 gives 2, which is sent as feedback 1.
					  intRating = intRating-1; //convert to the server's rating value
					  
					  Map<String, String> items = new HashMap<String, String>();
					  items.put("userID", ourMain.ourMatcher.matchedInfo.userID+""); 
					  items.put("feedback", intRating+""); 
					  HttpSend ourRequest = new HttpSend(ourMain);
					  ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERUPDATERATING.ordinal(), items, 0,  new TransactionAction() {
			    	
					    @Override
					    public void perform(Map<String, String> items) {
							//nothing to do with the response
					    }
					  });  		  
				  
			   } //end else for users positive ratings.
		  } //end of else for rating <> 1
		  
		  // The matcher is cleared only after both request maps have copied the matched user ID,
		  // since the lines above dereference it.
		  ourMain.ourMatcher = null;
    	  ourMain.checkForReview();
		  activity.goMatchScreen(); //send the user back to the match screen
		    	
		  }
	};
}
