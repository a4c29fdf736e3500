/*
 * Turns a list of user maps into rows showing name, gender and age, rating, availability and a
 * profile photo. The constructor parses every map once into parallel arrays indexed by position,
 * and getCount and getView read only those arrays, not the ArrayAdapter's own item list, which
 * stays empty. getView expects to run inside MainActivity, whose Talk state supplies the host for
 * photo URLs.
 */
package com.alreria.partyline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ContactListAdapter extends ArrayAdapter<List<Map<String, String>>> {
	private final Context context;
	  
	  private final int Age[]; 
	  private final int Rating[];
	  private final Boolean Busy[];
	  private final Boolean Gender[];
	  private final String Names[];
	  private final String PhotoURL[];
	  private final long UserID[];
	  
	Activity activity;
	  long _userID;
	  /**
	   * Each map needs numeric age, rating, gender and userID strings; a missing or non-numeric
	   * one makes Integer.parseInt throw and no adapter is built.
	   */
	  public ContactListAdapter(Context context, List<Map<String, String>> values) {
	    super(context, R.layout.pickcontent);
	    
		    Age = new int[values.size()];
		    Rating = new int[values.size()];
		    Busy = new Boolean[values.size()];
		    Gender = new Boolean[values.size()];
		    Names = new String[values.size()];
		    PhotoURL = new String[values.size()];
		    UserID = new long[values.size()];		    

	    this.context = context;
	    // user data is kept in parallel arrays indexed by list position
	    for (int i = 0 ; i < values.size(); i++) {
	    	Map<String, String> thisLine = values.get(i);
	    	Age[i] = Integer.parseInt(thisLine.get("age"));
	    	Rating[i] = Integer.parseInt(thisLine.get("rating"));
	    	// Busy is taken from the isBusy field.
	    	if ("1".equals(thisLine.get("isBusy"))) {
	    		Busy[i] = true;
	    	} else {
		    	Busy[i] = false;
	    	}
	    	// Gender 1 is shown as Male; any other number is shown as Female.
	    	if (Integer.parseInt(thisLine.get("gender")) == 1) {
		    	Gender[i] = true;
	    	} else {
	    		Gender[i] = false;
	    	}
	    	Names[i] = thisLine.get("displayName");
	    	PhotoURL[i] = thisLine.get("profilePicture");
	    	// The ID is parsed as an int and widened, so a value beyond int range throws.
	    	UserID[i] = Integer.parseInt(thisLine.get("userID"));
	    }
	    
	    
	  }
	  
	  @Override
	  public int getCount() {
	    return Names.length;
	  }
	  
	  private EditPlayerAdapterCallback callback = null;
	  
	  public interface EditPlayerAdapterCallback {
	      
	      public void editAlarmTimer(int pos);
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    // Each call inflates a new row instead of reusing convertView.
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    // The parent's context must be a MainActivity, or this cast throws.
	    activity = (MainActivity) parent.getContext();
	    View rowView = inflater.inflate(R.layout.pickcontent, parent, false);

	    TextView _displayNameLabel = (TextView) rowView.findViewById(R.id.nameText);
	    TextView _genderLabel = (TextView) rowView.findViewById(R.id.ageText);
	    TextView _ratingLabel = (TextView) rowView.findViewById(R.id.ratingText);
	    ImageView _profileImageView = (ImageView) rowView.findViewById(R.id.userPic);
	    TextView _availableLabel = (TextView) rowView.findViewById(R.id.availableText);
	    
		String url;
    	Talk ourMain = ((MainActivity) activity).ourMain;

    	if (ourMain.usingDebugServer == false) {
    		url = "https://" + ourMain.host + "/" + PhotoURL[position];
    		} else {
    		url = "http://" + ourMain.host + "/" + PhotoURL[position];
    	}

	    if (url != null) {
		    if (url.length() > 0) {
		    	// The photo loads in its own task into this row's image view.
		    	new ImageLoadTask(url, _profileImageView).execute(null, null);
		    }
	    }
	    
	    _displayNameLabel.setText(Names[position]);
	    String genderString = "Female";
	    if (Gender[position] == true) {
		    genderString = "Male";
	    }
	    _genderLabel.setText(genderString + ": Age " + Age[position]);
	    _ratingLabel.setText("Rating: " + Rating[position]);
	    boolean isBusy = Busy[position];
	    // Busy shows "Busy" in red; otherwise "Online" in green.
	    if (isBusy) {
	    	_availableLabel.setText("Busy");
	    	_availableLabel.setTextColor(Color.RED);
	    } else {
	    	_availableLabel.setText("Online");
	    	_availableLabel.setTextColor(Color.GREEN);
	    }
	    // _userID ends up holding the ID of whichever row was drawn last.
	    _userID = UserID[position];
	    
	    //allow the selection of an item
	    rowView.setClickable(true);
	    rowView.setFocusable(true);
	    rowView.setBackgroundResource(android.R.drawable.menuitem_background);
	    rowView.setTag(position);//so the listener will know which position of the array was clicked.
	    // Clicking a row only logs the position stored in its tag.
	    rowView.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	Log.e("adapter", "start to edit #:" + v.getTag());
	                
	        }

	    });
	    

	    return rowView;
	  }

	  
	  public void setCallback(EditPlayerAdapterCallback callback) {
	      this.callback = callback;
	  }

}
