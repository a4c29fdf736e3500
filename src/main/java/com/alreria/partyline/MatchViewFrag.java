package com.alreria.partyline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class MatchViewFrag extends Fragment {
    public MatchViewFrag() {
        // Required empty public constructor
    }
    ToggleButton maleButton;
    ToggleButton femaleButton;
    ToggleButton eitherButton;
    ToggleButton onlineSwitch;
    TextView onlineLabel;
    private Activity activity;
    Talk ourMain;
    boolean canceled;
    subs_objective subs_objectives;
    boolean inited;
    Button pickMatchButton; Timer notifyTimer;

    boolean haveMic;
    char genderMode;
    Switch notifyMeSwitch;
    View.OnClickListener myOnlineHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            notifyMeChanged();
        }
    };
    int AgeMatchStart = 18;
    int AgeMatchEnd = 255;
    TextView MatchAge;
    LinearLayout AgeStartLayout;
    LinearLayout AgeEndLayout;
    ImageButton AgeEnd1;
    ImageButton AgeEnd2;
    ImageButton AgeEnd3;
    ImageButton AgeEnd4;
    ImageButton AgeEnd5;
    ImageButton AgeStart1;
    ImageButton AgeStart2;
    ImageButton AgeStart3;

    ImageButton AgeStart4;
    ImageButton AgeStart5;
    String aStart = "18";
    String aEnd = "50+";

    View.OnClickListener myAGEhandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v== AgeStart1){
                if (age >= 18){
                    subs_objectives.quickalert("Invalid Match", "Adults can only match with people 18 or over.", "OK", activity, null);
                } else {
                    AgeStartLayout.setBackgroundResource(R.drawable.age_bar_t1);
                    AgeMatchStart = 14;
                    aStart = "<18";
                }
            }

            if (v == AgeStart2){
                if (age < 18){
                    subs_objectives.quickalert("Invalid Match", "People under 18 can only match with people under 18", "OK", activity, null);
                } else {
                    AgeStartLayout.setBackgroundResource(R.drawable.age_bar_t2);
                    AgeMatchStart = 18;
                    aStart = "18";
                    if (AgeMatchEnd<18) {
                        AgeEndLayout.setBackgroundResource(R.drawable.age_bar_b2);
                        AgeMatchEnd = 24;
                        aEnd = "24";
                    }

                }
            }

            if (v == AgeStart3){
                if (age < 18){
                    subs_objectives.quickalert("Invalid Match", "People under 18 can only match with people under 18", "OK", activity, null);
                } else {
                    AgeStartLayout.setBackgroundResource(R.drawable.age_bar_t3);
                    AgeMatchStart = 25;
                    aStart = "25";

                    if (AgeMatchEnd<25) {
                        AgeEndLayout.setBackgroundResource(R.drawable.age_bar_b3);
                        AgeMatchEnd = 34;
                        aEnd = "34";
                    }

                }
            }

            if (v == AgeStart4){
                if (age < 18){
                    subs_objectives.quickalert("Invalid Match", "People under 18 can only match with people under 18", "OK", activity, null);
                } else {
                    AgeStartLayout.setBackgroundResource(R.drawable.age_bar_t4);
                    AgeMatchStart = 35;
                    aStart = "35";
                    if (AgeMatchEnd<35) {
                        AgeEndLayout.setBackgroundResource(R.drawable.age_bar_b4);
                        AgeMatchEnd = 49;
                        aEnd = "49";
                    }

                }
            }

            if (v == AgeStart5){
                if (age < 18){
                    subs_objectives.quickalert("Invalid Match", "People under 18 can only match with people under 18", "OK", activity, null);
                } else {
                    AgeStartLayout.setBackgroundResource(R.drawable.age_bar_t5);
                    AgeMatchStart = 50;
                    aStart = "50";
                    AgeEndLayout.setBackgroundResource(R.drawable.age_bar_b5);
                    AgeMatchEnd = 255;
                    aEnd = "50+";
                }
            }


            if (v== AgeEnd1){
                if (age >= 18){
                    subs_objectives.quickalert("Invalid Match", "Adults can only match with people 18 or over.", "OK", activity, null);
                } else {
                    AgeEndLayout.setBackgroundResource(R.drawable.age_bar_b1);
                    AgeMatchEnd = 17;
                    aEnd = "<18";
                    if (AgeMatchStart>18) {
                        AgeStartLayout.setBackgroundResource(R.drawable.age_bar_t1);
                        AgeMatchStart = 14;
                        aStart = "<18";
                    }
                }
            }

            if (v == AgeEnd2){
                if (age < 18){
                    subs_objectives.quickalert("Invalid Match", "People under 18 can only match with people under 18", "OK", activity, null);
                } else {
                    AgeEndLayout.setBackgroundResource(R.drawable.age_bar_b2);
                    AgeMatchEnd = 24;
                    aEnd = "24";
                    if (AgeMatchStart>24) {
                        AgeStartLayout.setBackgroundResource(R.drawable.age_bar_t2);
                        AgeMatchStart = 18;
                        aStart = "18";
                    }
                }
            }

            if (v == AgeEnd3){
                if (age < 18){
                    subs_objectives.quickalert("Invalid Match", "People under 18 can only match with people under 18", "OK", activity, null);
                } else {
                    AgeEndLayout.setBackgroundResource(R.drawable.age_bar_b3);
                    AgeMatchEnd = 34;
                    aEnd = "34";
                    if (AgeMatchStart>34) {
                        AgeStartLayout.setBackgroundResource(R.drawable.age_bar_t3);
                        AgeMatchStart = 25;
                        aStart = "25";
                    }
                }
            }

            if (v == AgeEnd4){
                if (age < 18){
                    subs_objectives.quickalert("Invalid Match", "People under 18 can only match with people under 18", "OK", activity, null);
                } else {
                    AgeEndLayout.setBackgroundResource(R.drawable.age_bar_b4);
                    AgeMatchEnd = 49;
                    aEnd = "49";
                    if (AgeMatchStart>49) {
                        AgeStartLayout.setBackgroundResource(R.drawable.age_bar_t4);
                        AgeMatchStart = 35;
                        aStart = "35";
                    }
                }
            }

            if (v == AgeEnd5){
                if (age < 18){
                    subs_objectives.quickalert("Invalid Match", "People under 18 can only match with people under 18", "OK", activity, null);
                } else {
                    AgeEndLayout.setBackgroundResource(R.drawable.age_bar_b5);
                    AgeMatchEnd = 255;
                    aEnd = "50+";
                }
            }
            MatchAge.setText(aStart + " - " + aEnd);
        }
    };
    int age;
    int ageStart;
    int ageEnd;
    int oldAgeStart;
    View.OnClickListener mySEXhandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v==femaleButton){
                Log.e("sex", "fem hit");
                maleButton.setChecked(false); femaleButton.setChecked(true); eitherButton.setChecked(false);
                genderMode = (char) Talk.genderMatchCodes.MATCHGENDERFEMALE.ordinal(); ourMain.login.availableMatchMode = genderMode;
            }
            if (v==maleButton){
                Log.e("sex", "mem hit");
                maleButton.setChecked(true); femaleButton.setChecked(false); eitherButton.setChecked(false);
                genderMode = (char) Talk.genderMatchCodes.MATCHGENDERMALE.ordinal(); ourMain.login.availableMatchMode = genderMode;
            }

            if (v==eitherButton){
                Log.e("sex","either hit");
                maleButton.setChecked(false); femaleButton.setChecked(false); eitherButton.setChecked(true);
                genderMode = (char) Talk.genderMatchCodes.MATCHGENDERNONE.ordinal(); ourMain.login.availableMatchMode = genderMode;
            }
        }
    };
    Button backButton;
    View.OnClickListener backhandler = new View.OnClickListener(){
        public void onClick(View v){
            ((MainActivity)activity).goHome();
        } };
    View.OnClickListener connecthandler = new View.OnClickListener(){public void onClick(View v){startPushed();} };
    View.OnClickListener pickhandler = new View.OnClickListener(){public void onClick(View v){checkMic(); if (haveMic) pickMatch(); } };

    Button connectButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.matchview, container,false);
        activity = getActivity();
        ourMain = ((MainActivity)activity).ourMain; subs_objectives = ourMain.subs_objectives;
        if (ourMain.ourMatcher != null) {
            ourMain.ourMatcher.remove();
            Log.e("home", "delete matcher");
        }
        Button connectButton = (Button)rootView.findViewById(R.id.connectButton);
        Button backButton = (Button)rootView.findViewById(R.id.backbutton);
        maleButton = (ToggleButton)rootView.findViewById(R.id.maleSwitch); femaleButton = (ToggleButton)rootView.findViewById(R.id.femaleSwitch);
        eitherButton = (ToggleButton)rootView.findViewById(R.id.eitherSwitch); onlineSwitch = (ToggleButton)rootView.findViewById(R.id.onlineSwitch);
        Button pickMatchButton = (Button)rootView.findViewById(R.id.pickButton);
        MatchAge = (TextView) rootView.findViewById(R.id.MatchAge);
        AgeStartLayout = (LinearLayout) rootView.findViewById(R.id.AgeStartLayout);
        AgeStart1 = (ImageButton) rootView.findViewById(R.id.AgeStart1);
        AgeStart2 = (ImageButton) rootView.findViewById(R.id.AgeStart2);
        AgeStart3 = (ImageButton) rootView.findViewById(R.id.AgeStart3);
        AgeStart4 = (ImageButton) rootView.findViewById(R.id.AgeStart4);
        AgeStart5 = (ImageButton) rootView.findViewById(R.id.AgeStart5);
        AgeEndLayout = (LinearLayout) rootView.findViewById(R.id.AgeEndLayout);
        AgeEnd1 = (ImageButton) rootView.findViewById(R.id.AgeEnd1);
        AgeEnd2 = (ImageButton) rootView.findViewById(R.id.AgeEnd2);
        AgeEnd3 = (ImageButton) rootView.findViewById(R.id.AgeEnd3);
        AgeEnd4 = (ImageButton) rootView.findViewById(R.id.AgeEnd4);
        AgeEnd5 = (ImageButton) rootView.findViewById(R.id.AgeEnd5);
        AgeStart1.setOnClickListener(myAGEhandler);
        AgeStart2.setOnClickListener(myAGEhandler);
        AgeStart3.setOnClickListener(myAGEhandler);
        AgeStart4.setOnClickListener(myAGEhandler);
        AgeStart5.setOnClickListener(myAGEhandler);
        AgeEnd1.setOnClickListener(myAGEhandler);
        AgeEnd2.setOnClickListener(myAGEhandler);
        AgeEnd3.setOnClickListener(myAGEhandler);
        AgeEnd4.setOnClickListener(myAGEhandler);
        AgeEnd5.setOnClickListener(myAGEhandler);
        age = ourMain.currentYear - ourMain.login.birthYear;
        if (age < 18){
            AgeStartLayout.setBackgroundResource(R.drawable.age_bar_t1);
            AgeEndLayout.setBackgroundResource(R.drawable.age_bar_b1);
            AgeMatchStart = 14;
            AgeMatchEnd = 17;
            aStart = "14";
            aEnd = "17";
            MatchAge.setText(aStart + " - " + aEnd);
        } else {
            AgeStartLayout.setBackgroundResource(R.drawable.age_bar_t2);
            AgeEndLayout.setBackgroundResource(R.drawable.age_bar_b5);
            AgeMatchStart = 18;
            AgeMatchEnd = 255;
            aStart = "18";
            aEnd = "50+";
            MatchAge.setText(aStart + " - " + aEnd);
        }

        maleButton.setOnClickListener(mySEXhandler);femaleButton.setOnClickListener(mySEXhandler); eitherButton.setOnClickListener(mySEXhandler);
        onlineSwitch.setOnClickListener(myOnlineHandler);
         backButton.setOnClickListener(backhandler); connectButton.setOnClickListener(connecthandler);
        pickMatchButton.setOnClickListener(pickhandler);
        onlineLabel = (TextView)rootView.findViewById(R.id.onlinetype);
        onlineSwitch.setChecked(ourMain.login.isAvailable);
        ourMain.ourMatchController = this;
        if (!inited) {

            inited = true;



            maleButton.setChecked(false); femaleButton.setChecked(false); eitherButton.setChecked(true);
            genderMode = (char) Talk.genderMatchCodes.MATCHGENDERNONE.ordinal();
            if(!ourMain.login.isAvailable) {

                Log.e("matchView", "gotLogin");
                genderMode = (char) ourMain.login.availableMatchMode;
                // Map the stored match mode back onto the gender enum
                Talk.genderMatchCodes matchGender;
                switch (genderMode) {
                    case '\0':
                        matchGender = Talk.genderMatchCodes.MATCHGENDERNONE;
                        break;
                    case '\u0001':
                        matchGender = Talk.genderMatchCodes.MATCHGENDERMALE;
                        break;
                    case '\u0002':
                        matchGender = Talk.genderMatchCodes.MATCHGENDERFEMALE;
                        break;
                    default:
                        matchGender = Talk.genderMatchCodes.MATCHGENDERNONE;
                }
                switch (matchGender) {
                    case MATCHGENDERNONE:
                        maleButton.setChecked(false);
                        femaleButton.setChecked(false);
                        eitherButton.setChecked(true);
                        genderMode = (char) Talk.genderMatchCodes.MATCHGENDERNONE.ordinal();
                        break;
                    case MATCHGENDERMALE:
                        maleButton.setChecked(true);
                        femaleButton.setChecked(false);
                        eitherButton.setChecked(false);
                        genderMode = (char) Talk.genderMatchCodes.MATCHGENDERMALE.ordinal();
                        break;
                    case MATCHGENDERFEMALE:
                        maleButton.setChecked(false);
                        femaleButton.setChecked(true);
                        eitherButton.setChecked(false);
                        genderMode = (char) Talk.genderMatchCodes.MATCHGENDERFEMALE.ordinal();
                        break;
                    default:
                        break;
                }
            } else {
                Log.e("matchView", "No Login");
            }


            checkMic();
        }
        return rootView;
    }



    void checkMic(){
        haveMic = true;
    }
    void startPushed(){
        checkMic(); if (haveMic) doMatch();
    }
    void doMatch(){

        if (((MainActivity)activity).ourMain.ourMatcher != null) Log.e("MatchView", "ourMatcher already exists");
        ((MainActivity)activity).ourMain.ourMatcher = new Matcher((MainActivity)activity);
        ((MainActivity)activity).ourMain.ourMatcher.startMatch(((MainActivity)activity).ourMain.login.displayName, "", genderMode, (char)AgeMatchStart, (char)AgeMatchEnd, 0L, false);
        ((MainActivity)activity).goMatching();}
    void pickMatch(){((MainActivity)activity).goPickMatch();}

    void checkNotifyMe(){
        if (ourMain.login.notifyMeExpiration != null){
            Date now = new Date();
            long diff = ourMain.login.notifyMeExpiration.getTime() - now.getTime();
            if (diff < 0){
                ourMain.login.notifyMeExpiration = null;
                subs_objectives.setDefaultValue(null, "notifyMeExpiration");
                ourMain.login.setValue("0", "isAvailable");
                onlineSwitch.setChecked(false);
            }
        }
    }

    int ageStartToSegment(int start){
        if (start < 25) return 0; else if (start < 35) return 1; else if (start < 50) return 2; else return 3;
    }
    void setNotifyMode(boolean isOn){
        ourMain.login.setValue(isOn ? "1" : "0", "isAvailable");
        onlineSwitch.setChecked(isOn);
        maleButton.setEnabled(!isOn);  femaleButton.setEnabled(!isOn); eitherButton.setEnabled(!isOn);
        if (isOn) onlineLabel.setText("Online"); else onlineLabel.setText("Offline");
    }
    void ageSegmentChanged(){
    }
    void notifyMeChanged(){
        checkMic();
        setNotifyMode(onlineSwitch.isChecked());
        if (onlineSwitch.isChecked()) {
            boolean inSimulator = false;
            if (!inSimulator &&  ourMain.deviceToken == null){
                setNotifyMode(false);
                subs_objectives.quickalert("Push Notification are Disabled", "Online can not be turned on since this requires that you allow push notifications from the app.  Setting yourself online allows other users to contact you using the pick my match feature.  Please turn on push notifications and try again.  To do this update your version of GooglePlay.", "OK", activity, null);
            } else {
                if (ourMain.login.profileURL == null) {
                    List<String> buts = new ArrayList<>();
                    buts.add("Upload Picture");
                    buts.add("Continue Without Picture");
                    subs_objectives.multiAlertARC("Online", "Online allows you to be notified by push notification when a match is available for you.  You have not uploaded a profile picture for your profile which is recommended for being online.  Would you like to do this now?", null, buts, activity, new subs_objective.ReturnAction() {
                        public void perform(String Result) {
                            int which = Integer.parseInt(Result);
                            if(which<1) setNotifyMode(false) ;
                            if (which == 1) {
                                setNotifyMode(false) ;
                                ((MainActivity) activity).GoAccount(new View(activity));

                            }
                            if (which == 2) selectNotifyMe();
                        }
                    });
                } else {
                    selectNotifyMe();
                }
            }
        } else {
            makeAvailable(0);

        }

    }
    void selectNotifyMe(){
        List<String> buts = new ArrayList<>();
        buts.add("15 minutes");
        buts.add("30 minutes");
        buts.add("1 hour");
        buts.add("2 hours");
        buts.add("4 hours");
        buts.add("24 hours");
        subs_objectives.multiActionSheetARC("Your profile will be displayed in the Pick My Match list.  How long do you want to be online for?", null, "Cancel", null, buts, activity, new subs_objective.ReturnAction() {
           public void perform(String Result){
                   int which = Integer.parseInt(Result); int minutes = 0;
                   if (which<1){
                       setNotifyMode(false);
                   } else {
                       switch (which){
                           case 1:
                               minutes = 15; break;
                           case 2:
                               minutes = 30; break;
                           case 3:
                               minutes = 60; break;
                           case 4:
                               minutes = 120; break;
                           case 5:
                               minutes = 240; break;
                           case 6:
                               minutes = 1440; break;
                       }
                       makeAvailable(minutes);
                   }
               }
        });
    }
    void makeAvailable(final int minutes){

        ourMain.login.notifyMeExpiration=null; subs_objectives.setDefaultValue(null, "notifyMeExpiration");
        ageStart = AgeMatchStart; ageEnd = AgeMatchEnd;

        Map<String, String> items = new HashMap<String, String>();
        items.put("userID", ""+ourMain.login.userID);
        items.put("isAvailable", ""+onlineSwitch.isChecked());
        items.put("matchMode", ""+(int)genderMode);
        items.put("matchAgeStart", ""+ageStart);
        items.put("matchAgeEnd", ""+ageEnd);
        items.put("availableMinutes", ""+minutes);
        HttpSend ourRequest = new HttpSend(ourMain);
        ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERMAKEAVAILABLE.ordinal(), items, 0, new TransactionAction() {
            public void perform(final Map<String, String> response) {
                activity.runOnUiThread(new Runnable() { public void run() {
                if (response == null || response.size() < 1) {
                    subs_objectives.quickalert("Online Failed", "Can't communicate with the server.  Please check your Internet connection and try again.", "OK", activity, null);
                    setNotifyMode(false);
                } else {
                    int result = Integer.parseInt(response.get("result"));
                    switch (result) {
                        case 0:
                            subs_objectives.quickalert("Server Error", "There was a server error trying to perform this function.  Please try again.", "OK", activity, null);
                            setNotifyMode(false);
                            break;
                        case 1:
                            setNotifyMode(onlineSwitch.isChecked());
                            if(onlineSwitch.isChecked()) {
                                ourMain.login.setValue(""+(int)genderMode,"availableMatchMode");
                                ourMain.login.setValue(""+ageStart,"availableAgeStart");
                                ourMain.login.setValue(""+ageEnd,"availableAgeEnd");
                                Date tDay = new Date();

                                long expirationTime = tDay.getTime() + minutes*60*1000;
                                ourMain.login.notifyMeExpiration = new Date( expirationTime);
                                subs_objective.setDefaultDateValue(new Date(expirationTime), "notifyMeExpiration");
                                subs_objectives.showTip("Online Enabled - Your profile is now visible in the Pick My Match Directory.  You will receive a notification if a match is available for you.  You can not make changes to your match criteria while you are online." );
                            }
                            break;
                        case 2:
                            subs_objectives.quickalert("Push Notifications are Disabled", "Online can not be turned on since this requires that you allow push notifications from the app.  Please turn on push notifications and try again.  Re-enable push notifications by going to your device Settings > Notifications > partyline", "OK", activity, null);
                            setNotifyMode(false);
                            break;
                    }
                }
                }});
            }
        });


    }

    void getAges(){
        if(age<18){
            ageStart = 14;
            ageEnd = 17;
        } else {

                ageStart = 18;
                ageEnd = 255;

        }
    }
}
