/*
 * Shows the user's recent conversations in a list filled from the server. onCreateView wires the
 * done button, installs an empty RecentAdapter and starts getRecents, whose callback parses the
 * returned list, hands it to the adapter and, on the UI thread, re-sets the adapter and hides the
 * progress bar. Tapping a row goes to the adapter's clickPerson, which opens the friend
 * confirmation dialog for that person.
 */
package com.alreria.partyline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// view listing recent conversations
public class RecentConversationsFrag extends Fragment {
	private MainActivity activity;
	Talk ourMain;
	subs_objective subs_objectives;
	int matchMode;
	Button doneButton;
	Map<String, String> items;
	int index;
	ProgressBar progressBar1;
	RecentAdapter adapter;
    ListView myTableView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.recentscreen, container,
				false);
		activity = (MainActivity) getActivity();
		ourMain = activity.ourMain;
		// A fresh helper for this fragment's alerts, distinct from the one the adapter reaches
		// through ourMain.
		subs_objectives = new subs_objective(activity);

		doneButton = (Button) rootView.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(ButtonHandler);
        myTableView = (ListView)rootView.findViewById(R.id.list);
        progressBar1 = (ProgressBar)rootView.findViewById(R.id.progressBar1);
        progressBar1.setVisibility(View.VISIBLE);
        // The adapter starts empty and exists before the request, whose callback fills it; the
        // progress bar stays visible until then.
        adapter = new RecentAdapter(activity, R.layout.recentitem, new RecentPerson[0]);
        myTableView.setAdapter(adapter);
        getRecents();

        myTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // clickPerson also opens the dialog, so the log line only records the tap.
                RecentPerson picked = adapter.clickPerson(position);

                Log.i("testy","I Clicked on Row "+position+" and got:"+picked.name);

            }

        });

		return rootView;
	}

	// common button handler for this view, go back to main menu if done
	View.OnClickListener ButtonHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == doneButton) {
				activity.goMenu();
			}

		}
	};

    /**
     * Returns an empty array at once; the conversations arrive later through the callback, and
     * onCreateView does not use the return value.
     */
    RecentPerson[] getRecents() {  //get recent conversations from the server and display them on screen
        Map<String,String> itemsR =new HashMap<String, String>();
        itemsR.put("userID",""+activity.ourMain.login.userID);
        // Requests 30 days of conversations, sent as a string like every request value.
        itemsR.put("days","30");

        HttpSend ourRequest = new HttpSend(ourMain);
        ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERGETCONVERSATIONS.ordinal(), itemsR, 0, new TransactionAction() {
            public void perform(Map<String,String> itemsJ){
                String listJson;
                // A null or empty map shows an alert and returns, leaving the list empty and the
                // progress bar visible.
                if( itemsJ == null || itemsJ.size() < 1 ) {
                    subs_objectives.quickalert("Can't Get Conversations", "Sorry there was an error getting your conversations.  Please check your Internet connection and try again.", "OK", activity, null);
                    return;
                }

                listJson = itemsJ.get("list");
                ArrayList<RecentPerson> recents = ourMain.RecentsFromJson(listJson);
                adapter.setData(recents);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Setting the adapter again makes the list rebuild its rows from the array
                        // just given to setData.
                        myTableView.setAdapter(adapter);
                        progressBar1.setVisibility(View.INVISIBLE);
                    }
                });
			}
		});
        return new RecentPerson[0];
	}
}
