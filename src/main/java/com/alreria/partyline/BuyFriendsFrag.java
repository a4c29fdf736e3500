/*
 * Shows the buy-friends screen with three buttons wired to the hosting MainActivity. Back returns
 * home, and free passes the clicked view to GoFree. Buy opens an action sheet of six credit packs
 * through subs_objectives. When a pack is chosen, its number is mapped to a product ID and passed
 * to purchaseItem.
 */
package com.alreria.partyline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class BuyFriendsFrag extends Fragment {
    Button backButton;
    Button buyButton;
    Button freeButton;


    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.buyfriendsscreen, container, false);


        freeButton = (Button) rootView.findViewById(R.id.freeButton);
        freeButton.setOnClickListener(freeClick);


        buyButton = (Button) rootView.findViewById(R.id.buyButton);
        buyButton.setOnClickListener(buyClick);

        backButton = (Button) rootView.findViewById(R.id.backButton);
        backButton.setOnClickListener(backClick);

        // Assigned after the listeners are attached, but clicks can only arrive once the returned
        // view is shown, so activity is set by then.
        activity = (MainActivity) getActivity();

        return rootView;
    }

    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            activity.goHome();

        }
    };

    View.OnClickListener freeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


           activity.GoFree(v);

        }
    };

    View.OnClickListener buyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            // Cases 1 to 6 below pick product IDs in the same order as these labels, so reordering
            // one list means reordering the other.
            List<String> buts = new ArrayList<String>();
            buts.add("5 Credits - $0.99");
            buts.add("15 Credits - $1.99");
            buts.add("50 Credits - $4.99");
            buts.add("125 Credits - $9.99");
            buts.add("1000 Credits - $49.99");
            buts.add("2500 Credits - $99.99");


            activity.ourMain.subs_objectives.multiActionSheetARC("Select number of friend to friend credits to purchase:", null, "Cancel", null, buts, activity, new subs_objective.ReturnAction() {

                @Override
                public void perform(final String Result) {

                    // Result arrives as a string; a value that is not an integer throws
                    // NumberFormatException here.
                    int which=Integer.parseInt(Result);
                    // Values below 1 buy nothing, and values above 6 match no case and leave SKU
                    // empty.
                    if (which >=1) {
                        String SKU="";
                        switch (which) {

                            case 1:
                                SKU="5credits";
                                break;
                            case 2:
                                SKU="15credits";
                                break;

                            case 3:
                                SKU="50credits";

                                break;
                            case 4:
                                SKU="125credits";

                                break;
                            case 5:
                                SKU="1000credits";
                                break;
                            case 6:
                                SKU="2500credits";
                                break;
                        }
                        // The length check skips the purchase when no case set a product ID.
                        if (SKU.length()>2) activity.purchaseItem(SKU);
                    }
                }
            });

        }
    };
}
