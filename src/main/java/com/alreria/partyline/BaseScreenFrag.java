/*
 * Inflates the base screen and shows the app's versionName, read from the package manager, in
 * versionLabel. If the package lookup fails, the label keeps the text set just before it.
 */
package com.alreria.partyline;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BaseScreenFrag extends Fragment {


    TextView versionLabel;


    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.basescreen, container, false);


        versionLabel = (TextView) rootView
                .findViewById(R.id.versionLabel);
        versionLabel.setText("test");
        // The cast requires the hosting activity to be a MainActivity.
        activity = (MainActivity) getActivity();


        try {
            // Looks up this app's own package name, so the version shown always belongs to the
            // running build.
            String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            versionLabel.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return rootView;
    }


}
