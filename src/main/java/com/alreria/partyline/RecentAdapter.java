/*
 * Builds rows for recent conversations and drives an add, delete or approve friend flow from each
 * row. getView writes the row position and the friend status code fetched from ourMain into hidden
 * text views; a tap on a row's action button reads them back through the click handler, while a
 * tap on the row itself reaches clickPerson. Both store the person, holder and status in fields
 * and call friendsPushed, which asks for confirmation and then calls friendVerified to send the
 * server request matching the status.
 */
package com.alreria.partyline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists recent conversations with a friend action for each row. The last clicked person, holder
 * and status are kept in fields, and the dialog and network callbacks below read them.
 */
public class RecentAdapter extends ArrayAdapter<RecentPerson> {

    Context context;
    int layoutResourceId;
    /**
     * Current rows; setData swaps in a new array, and getCount and getView read this one rather
     * than the superclass list.
     */
    RecentPerson data[] = null;
    MainActivity activity;
    /**
     * These three fields are overwritten by each click, and friendsPushed and friendVerified read
     * them.
     */
    RecentPerson person;
    RecentHolder holder;
    int friendStatus;

    public RecentAdapter(Context context, int layoutResourceId, RecentPerson[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        activity = (MainActivity)context;
    }

    public int getCount() {
        return data.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // This local holder, like the local friendStatus below, shadows the field of the same
        // name, so drawing rows never changes the last-clicked state.
        RecentHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new RecentHolder();
            holder.Date = (TextView)row.findViewById(R.id.dateText);
            holder.Name = (TextView)row.findViewById(R.id.name);
            holder.Time = (TextView)row.findViewById(R.id.time);

            holder.Age = (TextView)row.findViewById(R.id.age);
            holder.Friend = (TextView)row.findViewById(R.id.friends);
            holder.Approval = (TextView)row.findViewById(R.id.approve);
            holder.position = (TextView)row.findViewById(R.id.position);
            holder.friendStatus = (TextView)row.findViewById(R.id.friendStatus);
            // One listener instance serves every row's button; it finds the row through the
            // button's parent view.
            holder.Approval.setOnClickListener(handler);

            row.setTag(holder);
        }
        else
        {
            holder = (RecentHolder)row.getTag();
        }

        // Position and status are stored as text in the row so the shared button listener can
        // recover them; a recycled row gets both rewritten here.
        holder.position.setText(""+position);
        RecentPerson person = data[position];
        holder.Name.setText(person.name);
        holder.Age.setText(person.age);
        holder.Time.setText(person.time);
        holder.Date.setText(person.date);
        // Status codes: 0 not friends, 1 friends, 2 request sent, 3 request received; any other
        // value leaves person.friend as it was and the button keeps its previous text.
        int friendStatus = activity.ourMain.getFriendStatus(person.userID);
        switch (friendStatus) {
            case 0:
                person.friend="Not Friends";
                holder.Approval.setText("Add Friend");
                break;
            case 1:
                person.friend="Friends";
                holder.Approval.setText("Delete Friend");
                break;
            case 2:
                person.friend="Request Sent";
                holder.Approval.setText("Delete Request");
                break;
            case 3:
                person.friend="Request Received";
                holder.Approval.setText("Approve Friend");
                break;
        }
        holder.Friend.setText(person.friend);
        holder.friendStatus.setText(""+friendStatus);
        return row;
    }

    /**
     * Row-tap path: returns the person at the position after opening the confirmation dialog for
     * them.
     */
    public RecentPerson clickPerson(int position){
        person=data[position];
        // A row tap doesn't give the row's views, so no button is disabled for it.
        holder=null;
        // The status is fetched afresh here, whereas the button path parses the value getView last
        // wrote into the row.
        friendStatus = activity.ourMain.getFriendStatus(person.userID);
        friendsPushed();
        return person;
    }

    /**
     * Picks the dialog wording for the stored status; for a status outside 0 to 3 both title and
     * message stay empty. The callback ignores its Result string and calls friendVerified.
     */
    void friendsPushed() {
        String title="";
        String message="";
        switch (friendStatus) {
            case 0:
                title = "Verify Friend Request";
                message ="Do you want to invite "+person.name+" to be your friend?  They must also approve you for you to be friends.";
                break;
            case 1:
                title = "Verify Delete Friend";
                message = "Are you sure you want to remove "+person.name+" as your friend?";
                break;
            case 2:
                title = "Verify Delete Request";
                message = "Are you sure you want to delete your request for "+person.name+" to be your friend?";
                break;
            case 3:
                title = "Verify Approve Friend";
                message = "Are you sure you want to approve "+person.name+" as your friend?";
                break;
        }
        activity.ourMain.subs_objectives.verifyAlertARC(title, message, "Yes", "Cancel", activity, new subs_objective.ReturnAction(){
            @Override
            public void perform(String Result){
                friendVerified();
            }
        });
    }

    void friendVerified(){
        // The clicked row and person, kept for the request's answer whatever is clicked meanwhile.
        final RecentHolder holder = this.holder;
        final RecentPerson person = this.person;
        // With a holder, the row's button is disabled until the server answers, so that button
        // can't resend the request while it is pending.
        if (holder != null) holder.Approval.setEnabled(false);
        Map<String,String> items = new HashMap<String, String>();
        HttpSend ourRequest;
        switch (friendStatus) {
            default:
                break;
            // Adding and approving both send the add-friend call with the user's and the other
            // person's IDs; statuses 1 and 2 send the delete call instead.
            case 0:  //add friend
            case 3:
                items.put("userID",""+activity.ourMain.login.userID);
                items.put("remoteID",""+person.userID);
                ourRequest = new HttpSend(activity.ourMain);
                ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERADDFRIEND.ordinal(), items, 0, new TransactionAction() {
                    @Override
                    public void perform(Map<String, String> response) {
                        // Re-enabling is posted to the UI thread since this callback is not
                        // assumed to run on it; it happens on success and failure alike.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (holder != null) holder.Approval.setEnabled(true);
                            }
                        });

                        // A null or empty response, or a result other than 1, means the request
                        // failed. On success the response is passed to loadFriends to replace the
                        // friend list.
                        if(response==null || !"1".equals(response.get("result")))activity.ourMain.subs_objectives.quickalert("Communication Error", "There was an error communicating with the server and this person could not be added as a friend.", "OK", activity, null);
                        else {
                            activity.ourMain.subs_objectives.quickalert("Friend Requested", person.name+" has been requested to be your friend.  They have 30 days to approve the request.", "OK", activity, null);
                            activity.ourMain.loadFriends(response);
                        }
                    }
                });
                break;
            case 1:
            case 2:
                items.put("userID",""+activity.ourMain.login.userID);
                items.put("remoteID",""+person.userID);
                ourRequest = new HttpSend(activity.ourMain);
                ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERDELETEFRIEND.ordinal(), items, 0, new TransactionAction() {
                    @Override
                    public void perform(Map<String, String> response) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (holder != null) holder.Approval.setEnabled(true);
                            }
                        });
                        // A null or empty response, or a result other than 1, means failure. A
                        // successful response is passed to loadFriends.
                        if(response == null || !"1".equals(response.get("result"))){
                            activity.ourMain.subs_objectives.quickalert("Communication Error", "There was an error communicating with the server.  Please check your Internet connection and try again.", "OK", activity, null);
                            return;
                        }
                        else {
                            activity.ourMain.subs_objectives.quickalert("Friend Deleted", "The friend "+person.name+" has been deleted.", "OK", activity, null);
                            activity.ourMain.loadFriends(response);
                        }
                    }
                });

                break;
        }

    }

    /**
     * Caches a row's child views, including the hidden position and friendStatus views, so
     * recycled rows skip findViewById.
     */
    static class RecentHolder
    {
        TextView Date;
        TextView Name;
        TextView Time;
        TextView Age;
        TextView Friend;
        TextView Approval;
        TextView position;
        TextView friendStatus;
    }

    /**
     * Copies the list into a fresh array; the list view sees it only when it next asks for rows,
     * as after the fragment sets the adapter again.
     */
    public void setData(List<RecentPerson> pList){
        RecentPerson[] newData = new RecentPerson[pList.size()];
        for(int i=0;i<pList.size();i++){
            newData[i]=pList.get(i);
        }
        data=newData;
    }

    View.OnClickListener handler = new View.OnClickListener() {
         @Override
            public void onClick(View v) {
            // The button's parent must be the row view that carries the RecentHolder tag and the
            // hidden position and status views.
            View h = (View)v.getParent();
            TextView position = (TextView)h.findViewById(R.id.position);
            TextView friendS = (TextView)h.findViewById(R.id.friendStatus);
            // parseInt relies on getView having written both numbers; a row drawn at position 4
            // with status 2 yields pos 4 and a delete-request dialog.
            int pos = Integer.parseInt(position.getText().toString());
            holder = (RecentHolder)h.getTag();
            person=data[pos];
            friendStatus = Integer.parseInt(friendS.getText().toString());
            friendsPushed();
        }
    };

}
