/*
 * Inflates the contact selection screen and keeps the hosting activity and its ourMain; onClick
 * advances to the next fragment.
 */
package com.alreria.partyline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SelectContactsFrag extends Fragment {
	private Activity activity;
	Talk ourMain;

	// sets up the view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.selectcontacts, container,false);

		activity = getActivity();
		ourMain = ((MainActivity) activity).ourMain;
		return rootView;
	}

	/**
	 * Depends on onCreateView having stored the activity, which must be a MainActivity.
	 */
	public void onClick(View v) {
		((MainActivity) activity).nextFrag();
	}
}
