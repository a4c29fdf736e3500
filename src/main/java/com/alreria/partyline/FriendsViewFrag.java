/*
 * Runs the friends screen: one list that switches between verified friends, requests other users
 * sent, and requests the user sent, plus Add and Refresh buttons. Refreshing sends a login request
 * with the stored credentials. The reply goes to ourMain.loadFriends, which fills the three lists
 * in the shared Talk object, and the list chosen by fChoice is then copied into the ListView.
 * Tapping a row reads the same index from the list that matches fChoice, so the shown rows must
 * stay index-aligned with that list. Approving, withdrawing or adding a friend each send a server
 * request and, on success, schedule a delayed full refresh.
 */
package com.alreria.partyline;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FriendsViewFrag extends Fragment
{

	Button addButton,RefreshButton;
	Button doneButton;
	/**
	 * Shared state taken from MainActivity in onCreateView. It holds login, the friends,
	 * friendRequests and unverifiedFriends lists, and subs_objectives.
	 */
	Talk ourMain;
    subs_objective subs_objectives;  
    ListView myTableView;
    StableArrayAdapter adapter;
    enum friendListTypes{VERIFIEDLIST,REQUESTSFORMELIST,REQUESTSBYMELIST}; 
    /**
     * Which list is shown: 1 is verified friends, 2 is requests from others, 3 is requests the
     * user made. It starts at 1 to agree with option1 being checked in onCreateView, and both
     * onItemClick and refreshPushed branch on it.
     */
    int fChoice  = 1;
    /**
     * One segment control for each value of fChoice.
     */
    SmallSegmented option1, option2, option3;	
    View rootView;
    private MainActivity activity;
	ProgressBar progressBar1;	

	View.OnClickListener addHandler = new View.OnClickListener()
	{
		@Override
		public void onClick (View v)
		{
			addPushed();
		}
	};

	View.OnClickListener refreshHandler = new View.OnClickListener()
	{
		@Override
		public void onClick (View v)
		{
			refreshPushed();
		}
	};
	
	//create the drawing view
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        
         rootView = inflater.inflate(R.layout.friendsscreen, container, false); 
         
         // The host must be a MainActivity, or this cast throws ClassCastException; ourMain and
         // subs_objectives are read from it before any listener is set.
         activity = (MainActivity)getActivity();
        ourMain = activity.ourMain;
        subs_objectives = ourMain.subs_objectives;
        // Records the current activity in the shared Talk object.
        ourMain.MainContext = activity;
 
        progressBar1 = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        
        myTableView = (ListView) rootView.findViewById(R.id.listView1);
        myTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
            {
              // position indexes whichever list fChoice names. This works because FillList makes
              // exactly one row per entry, so row 2 is entry 2 of that list.
              switch (fChoice) 
              {
              case 1: // verified Friend. Open the friend screen
                // A verified friend opens its own screen through MainActivity.
                Friend myFriend = ourMain.friends.get(position);
               activity.goFriendClass (myFriend);
                break;
                
              case 2: // requests by others. Bring up our pop-up
                  // A request from another user offers an Approve button. The Friend is final so
                  // the nested callbacks can capture it.
                  final Friend thisFriend = ourMain.friendRequests.get(position);
                   List<String> buts = new ArrayList<String>();
                   
                   buts.add("Approve");
                   subs_objectives.multiAlertARC ("Approve Friend", 
                       "Do you want to approve "+thisFriend.displayName +" as a friend of yours?  Unapproved friends will automatically be deleted after 30 days.", null,buts, activity, new subs_objective.ReturnAction()
                                                 {
                                                     @Override
                                                     public void perform(String Result)
                                                     {
                                                         // Only a choice that parses to 1 sends the approval;
                                                         // any other parsed value does nothing.
                                                         if (Integer.parseInt (Result) == 1)
                                                         {
                                                             Map<String, String> items = new HashMap<String, String>();
                                                             items.put("userID", "" + ourMain.login.userID);                     
                                                             items.put("remoteID", "" + thisFriend.userID);
                                     
                                                             // send our user ID and the friend's ID to the server
                                                             HttpSend ourRequest = new HttpSend(ourMain);
                                                             // Approval uses SERVERADDFRIEND with userID and
                                                             // remoteID, while addPushed sends userID and
                                                             // username to the same server function.
                                                             ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERADDFRIEND.ordinal(), items, 0, new TransactionAction()
                                                            {
                                                                @Override
                                                                public void perform(Map<String, String> response)
                                                                {
                                                                    // Success needs a non-empty reply whose result
                                                                    // parses to 1. Every other outcome shows the same
                                                                    // connection alert.
                                                                    if (response == null || response.size() < 1)
                                                                    {                       
                                                                        subs_objectives.quickalert("Communication Error", "There was an error communicating with the server.  Please check your Internet connection and try again.",  "OK", activity, null);
                                                                    }
                                                                    else if ( Integer.parseInt (response.get("result")) != 1 )
                                                                    {                       
                                                                        subs_objectives.quickalert("Communication Error", "There was an error communicating with the server.  Please check your Internet connection and try again.",  "OK", activity, null);
                                                                    }
                                                                    else
                                                                    {                       
                                                                        subs_objectives.quickalert("Friend Added", thisFriend.displayName + " is now your friend.",  "OK", activity, null);
                                                                        // The reply goes to loadFriends first, then
                                                                        // refreshPusheddelayed reloads everything through a
                                                                        // new login request 500 ms later.
                                                                        ourMain.loadFriends(response);
                                                                        refreshPusheddelayed();
                                                                    }
                                                                }
                                                            });    
                                                         }
                                                         
                                                     }
                                                 });
                break;
                
              case 3: // requests by us. Bring up our pop-up
                // A request the user sent offers a Delete button that withdraws it.
                final Friend unverifiedFriend = ourMain.unverifiedFriends.get(position);
                buts = new ArrayList<String>();
                
                buts.add("Delete");
                subs_objectives.multiAlertARC ("Verify Delete Request", 
                    "Are you sure you want to delete your request for "+unverifiedFriend.displayName+" to be your friend?", null, buts, activity, new subs_objective.ReturnAction()
                 {
                     @Override
                     public void perform(String Result)
                     {
                         if (Integer.parseInt (Result) == 1)
                         {
                             Map<String, String> items = new HashMap<String, String>();
                             items.put("userID", "" + activity.ourMain.login.userID);                     
                             items.put("remoteID", "" + unverifiedFriend.userID);
                             
                             // send our user ID and the friend's ID to the server
                             HttpSend ourRequest = new HttpSend(ourMain);
                             // Sends SERVERDELETEFRIEND with the user's ID and the other user's
                             // ID.
                             ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERDELETEFRIEND.ordinal(), items, 0, new TransactionAction()
                            {
                                @Override
                                public void perform(Map<String, String> response)
                                {
                                    // A null reply, or any result other than the exact string "1",
                                    // counts as failure. That includes an empty map or a missing
                                    // key, because "1".equals(null) is false.
                                    if (response == null || !"1".equals(response.get("result")))
                                    {
                                        activity.ourMain.subs_objectives.quickalert("Communication Error", "There was an error communicating with the server.  Please check your Internet connection and try again.",  "OK", activity, null);
                                    }
                                    else
                                    {
                                        activity.ourMain.subs_objectives.quickalert("Friend Deleted", "The friend "+unverifiedFriend.displayName+" has been deleted.", "OK", activity, null);
                                        // Same pattern as approval: load the reply now, then
                                        // refresh again after 500 ms.
                                        activity.ourMain.loadFriends(response);
                                        refreshPusheddelayed();
                                    }
                                }
                            });    
                         }
                         
                     }
                 });
                 break;

              default:
                 break;
              }
            }
        }
        );
 

        option1 = (SmallSegmented) rootView.findViewById(R.id.option1);
        option2 = (SmallSegmented) rootView.findViewById(R.id.option2);
        option3 = (SmallSegmented) rootView.findViewById(R.id.option3);
        
		// Checked at start so the selected segment matches the initial fChoice of 1.
		option1.setChecked(true);
	  
		// All three segments share myhandler1, which tells them apart by view identity.
		option1.setOnClickListener(myhandler1);
		option2.setOnClickListener(myhandler1);
		option3.setOnClickListener(myhandler1);
		
		addButton = (Button) rootView.findViewById(R.id.addButton);
		addButton.setOnClickListener(addHandler);
        
		RefreshButton = (Button) rootView.findViewById(R.id.refreshButton);
		RefreshButton.setOnClickListener(refreshHandler);
		// Initial load. The list stays empty and the progress bar visible until the login reply
		// arrives.
		refreshPushed();
		
		return rootView;
    }

	/**
	 * Waits 500 ms on a Timer thread, then runs refreshPushed on the UI thread, because
	 * refreshPushed changes the progress bar and the list. Each call creates a new Timer, which
	 * ends its thread once the task has run.
	 */
	void refreshPusheddelayed()
	{
		Log.e("friend", "refresh");
			final Timer mNewTimer = new Timer( );
			mNewTimer.schedule(new TimerTask()
							{
				              @Override
				              public void run( )
				              {	
				                  mNewTimer.cancel();
				                  activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											refreshPushed();
										}
									});
				              }    
									
							}, 500);				
	}
  /**
   * Logs in again under SERVERLOGIN with the stored username, password and udid, because that
   * reply carries the rating, friendCredits and the friend lists. The progress bar is shown first
   * and hidden on both the failure and the success path. Changes to views are posted with
   * runOnUiThread.
   */
  void refreshPushed()
  {
	  progressBar1.setVisibility(View.VISIBLE);
      Map<String, String> items = new HashMap<String, String>();
      // The "" prefix turns a null username into the text "null"; password and udid are put as
      // they are.
      items.put("username", ""+ourMain.login.username);
      items.put("password", ourMain.login.password);
      items.put("udid", ourMain.udid);
      
      // send udid, username & password to server
      HttpSend ourRequest = new HttpSend(ourMain);
      ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERLOGIN.ordinal(), items, 0, new TransactionAction()
     {
         @Override
         public void perform(Map<String, String> response)
         {
             // A null or empty reply shows the alert and hides the bar, and changes nothing else,
             // so the list keeps its old rows.
             if (response == null || response.size() < 1)
             {
        		subs_objectives.quickalert("Refresh Failed", "Can't refresh.  Please check your Internet connection and try again.",  "OK", activity, null);             	
        		activity.runOnUiThread(new Runnable() { public void run() { progressBar1.setVisibility(View.INVISIBLE); } });
                return;
             }
             
             // get the return items
            try
            {
            	// Integer.parseInt throws NumberFormatException for a null or non-numeric value.
            	// An absent rating or friendCredits therefore leaves the previous login value in
            	// place.
            	ourMain.login.rating = Integer.parseInt (response.get("rating"));
            }
            catch (NumberFormatException nfe)
            {
            }            
            
            try
            {
            	ourMain.login.friendCredits = Integer.parseInt (response.get("friendCredits"));
            }
            catch (NumberFormatException nfe)
            {
            }            
            
            // loadFriends runs before the UI post, so the switch below copies the freshly loaded
            // lists.
            ourMain.loadFriends(response);
            
            activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// fChoice is read when this runnable runs, not when the request
							// started. A segment picked while the request was pending decides
							// which list is filled.
							switch (fChoice) 
					        {
					        case 1:
					          FillList (ourMain.friends);
					          break;
					          
					        case 2:
					          FillList (ourMain.friendRequests);
					          break;
					          
					        case 3:
					          FillList (ourMain.unverifiedFriends);
					          break;
					          
					        }
							
							progressBar1.setVisibility(View.INVISIBLE);
						}
					});
         }
     });     
	  
  }
  
  
  
	/**
	 * Switches lists using data already loaded, with no server request. Both this handler and row
	 * taps run on the UI thread, so the rows and fChoice change together between taps.
	 */
	View.OnClickListener myhandler1 = new View.OnClickListener() 
	{
		public void onClick (View v) 
		{
			// switch the shown list by the selected segment
			if (v == option1)
			{
				FillList (ourMain.friends);
				fChoice = 1;
			}
		     if (v == option2)
		     {
		          FillList (ourMain.friendRequests);
		          fChoice=2;
		     }
		    if (v == option3)
		    {
		          FillList (ourMain.unverifiedFriends);
		          fChoice=3;
		    }
		}
	};  
  
  /**
   * A null list leaves the current adapter in place. Entries that are null or have a null
   * displayName get a blank row, and each call installs a new adapter.
   */
  public void FillList(List<Friend> Flist)
  {
    if (Flist != null)
    {
      List<String> list = new ArrayList<String>();
      for (Friend Fitem: Flist)
      {
        // One row per entry, blank for one without a name, so row positions stay the list's indexes.
        if ((Fitem!=null)&&(Fitem.displayName!=null))
        {
          list.add(Fitem.displayName);
        }
        else
        {
          list.add("");
        }
      }

      // This local variable shadows the adapter field, which is not assigned here; only the
      // ListView holds the new adapter.
      StableArrayAdapter adapter = new StableArrayAdapter(activity, R.layout.friend_item, list);
      
      // Replacing the adapter redraws the whole list from the new rows.
      myTableView.setAdapter(adapter);    
    }
  }
  void addPushed()
  {
      subs_objectives.getInputARC("Add a Friend", "Please enter the username of the friend you want to add.", "",false, activity, new subs_objective.ReturnAction()
                   {
                       @Override
                       public void perform(String name)
                       {
                  
                  
                           // A null or empty name sends nothing.
                           if (( name != null ) && (name.length() >= 1))
                           {
                               
                               // build the request
                               Map<String, String> items = new HashMap<String, String>();
                               // The friend is identified by username here, unlike the approve and
                               // delete requests, which send a remoteID.
                               items.put("userID", ""+ ourMain.login.userID);          
                               items.put("username", name);       
                     
                               // send our user ID and the friend's username to the server
                               HttpSend ourRequest = new HttpSend(ourMain);
                               ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERADDFRIEND.ordinal(), items, 0, new TransactionAction()
                             {
                                  @Override
                                  public void perform(Map<String, String> response)
                                  {
                                      if (response == null || response.size() < 1)
                                      {
                                              subs_objectives.quickalert("Communication Error", "There was an error communicating with the server.  Please check your Internet connection and try again.",  "OK", activity, null);
                                        return;
                                      }
                                      
                                    // get the return items
			                    	int result = Integer.parseInt (response.get("result"));
			                          
			                        // Result codes: 2 means no user has that username, 1 means the
			                        // request was made, and any other value gets the connection
			                        // alert.
			                        if (result == 2)
			                        {       
			                            subs_objectives.quickalert("User Not Found", "Couldn't find a user with that username.",  "OK", activity, null);
			                        }
			                        else if (result != 1)
			                        {                       
			                            subs_objectives.quickalert("Communication Error", "There was an error communicating with the server.  Please check your Internet connection and try again.",  "OK", activity, null);
			                        }                        
			                        else
			                        {       
			                          subs_objectives.quickalert("Friend Requested", name + " has been requested to be your friend.  They have 30 days to approve the request.",  "OK", activity, null);
			                          // On success the reply is loaded, and a full refresh follows
			                          // after 500 ms so the new request appears in the third list.
			                          ourMain.loadFriends(response);			                          
			                          refreshPusheddelayed();
			                        }
                                      
                                      
                                  }
                              });  

                           }
                       }            
                   });    
  }

  //create an arrayadapter for the listview
  private class StableArrayAdapter extends ArrayAdapter<String> 
  {
    /**
     * Maps each row text to its position. Because keys are texts, a repeated name or blank row
     * keeps the last index it appears at.
     */
    HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();      
    
    public StableArrayAdapter(Context context, int textViewResourceId,List<String> objects) 
    {
      super(context, textViewResourceId, objects);  
      // A later equal text overwrites the earlier entry. For rows ["Ann","","Bo",""], the map is
      // Ann→0, Bo→2, ""→3.
      for (int i = 0; i < objects.size(); ++i) 
      {
        mIdMap.put(objects.get(i), i);
      }
    }
    @Override
    public long getItemId(int position) 
    {
      String item = getItem(position);
      // Unboxes the stored Integer to long. With the rows above, getItemId(1) returns 3, the same
      // ID as row 3.
      return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() 
    {
      // Reports IDs as stable, which tells the ListView that an ID names the same item across data
      // changes.
      return true;
    }
  }
}
