/*
 * Runs the share offers and the credit count tied to them. Each of the four share methods first
 * reads a stored offer flag through subs_objectives and, when it equals "1", only shows an
 * unavailable alert; otherwise it opens its share path: the Facebook share dialog if that app is
 * installed, a TwitterShare, or the compose screen for text or email. clearOffers resets the four
 * flags, and addCredits keeps both the credit total and a count of unposted credits.
 */
package com.alreria.partyline;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

import java.util.List;

public class Share {
    Talk ourMain;
    subs_objective subs_objectives;
    MainActivity activity;
    int numSelected;


    /**
     * Takes ourMain and its subs_objectives from the activity, so the activity's ourMain must be
     * set before a Share is built.
     */
    Share(MainActivity activity){
        this.activity=activity;
        ourMain=activity.ourMain;
        subs_objectives=ourMain.subs_objectives;
    }

    /**
     * Writes an empty string to each flag, so none equals "1" and every offer passes its check
     * again.
     */
    void clearOffers(){

        subs_objectives.setDefaultValue("","facebookOffer");
        subs_objectives.setDefaultValue("","twitterOffer");
        subs_objectives.setDefaultValue("","emailOffer");
        subs_objectives.setDefaultValue("","textOffer");

    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which leaves the
     * result false.
     */
    boolean FacebookAppInstalled() {
        PackageManager pm = activity.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getApplicationInfo("com.facebook.katana", 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {}
        return app_installed;
    }

    private void publishFeedDialog() {
        Bundle params = new Bundle();
        params.putString("name", "PartyLine");
        params.putString("caption", "PartyLine - Live Chat for iOS & Android");
        params.putString("description", "Bored? Free App: #PartyLine - meet new friends, voice chat.  Install now www.voicechat.example");
        params.putString("link", "www.voicechat.example");
    }

    void facebookShare(HomeScreenFrag home){
        // contentEquals compares the stored flag with "1"; each share method tests its own key:
        // facebookOffer, twitterOffer, textOffer or emailOffer.
        if(subs_objectives.getDefaultValue("facebookOffer").contentEquals("1")){
            subs_objectives.quickalert("Offer Unavailable", "The facebook offer has been used for this verison of the app.  Please try another offer.  The facebook offer will be available when there is a new version of the app.", "", activity, null);
        }
        else{
            if(FacebookAppInstalled()) {
                    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
                            .setLink("www.voicechat.example")
                            .setCaption("PartyLine - Live Chat")
                            .setDescription("Bored? Free App: #PartyLine - meet new friends, voice chat.  Install now www.voicechat.example")
                            .build();
                    // The presented dialog's pending call is registered with the activity's
                    // uiHelper.
                    activity.uiHelper.trackPendingDialogCall(shareDialog.present());
            }else{
                subs_objectives.quickalert("FaceBook Unavailable", "Facebook app must be installed for this function to work", "", activity, null);
            }
        }
    }

    void tweetShare(HomeScreenFrag home){
        if(subs_objectives.getDefaultValue("twitterOffer").contentEquals("1")){
            subs_objectives.quickalert("Offer Unavailable", "The twitter offer has been used for this verison of the app.  Please try another offer.  The twitter offer will be available when there is a new version of the app.", "", activity, null);
        }
        else{
            // Constructing TwitterShare with the activity and the message text is all this path
            // does here.
            new TwitterShare(activity,"Bored?  Free App: #PartyLine - meet new friends, voice chat.  Install now www.voicechat.example");
        }
    }

    boolean sendMessage(String serviceType,String message){
        return false;
    }

    void textShare(HomeScreenFrag home){
        if(subs_objectives.getDefaultValue("textOffer").contentEquals("1")){
            subs_objectives.quickalert("Offer Unavailable", "The text offer has been used for this verison of the app.  Please try another offer.  The text offer will be available when there is a new version of the app.", "", activity, null);
        }
        else {
            // quickalert is called before goCompose opens the compose screen with mode 4 and the
            // invitation text; the email path does the same with mode 3.
            subs_objectives.quickalert("Choose Recipients", "Please allow the app to access your contacts to select recipients for your text message.  You will receive one free credit for each recipient.  Select as many as you like, but you can only do this once.  For privacy, the contacts are not sent to or stored by partyline.", "", activity, null);
            activity.goCompose(4,"Download PartyLine.  Randomly and anonymously connect to people from all over the world in a one-on-one voice chat.\r\rhttp://www.voicechat.example");
        }

    }

    void emailShare(HomeScreenFrag home){
        if(subs_objectives.getDefaultValue("emailOffer").contentEquals("1")){
            subs_objectives.quickalert("Offer Unavailable", "The email offer has been used for this verison of the app.  Please try another offer.  The email offer will be available when there is a new version of the app.", "", activity, null);
        }
        else {
            subs_objectives.quickalert("Choose Recipients", "Please allow the app to access your contacts to select recipients for your email message.  You will receive one free credit for each recipient.  Select as many as you like, but you can only do this once.  For privacy, the contacts are not sent to or stored by partyline.", "", activity, null);
            activity.goCompose(3,"Download PartyLine.  Randomly and anonymously connect to people from all over the world in a one-on-one voice chat.\r\rhttp://www.voicechat.example");
        }

    }

    /**
     * Example: with friendCredits 5, adding 2 stores "7"; a stored unposted count of 3 becomes 5,
     * while a count of 0 or less is replaced by 2.
     */
    void addCredits(int creditsAdded){  //add the credits locally and keep a running count of credits not yet posted
        ourMain.login.setValue(""+(ourMain.login.friendCredits+creditsAdded),"friendCredits");
        // parseInt throws NumberFormatException if the stored unposted count is not a number.
        int unposted=Integer.parseInt(subs_objectives.getDefaultValue("unpostedCredits"));
        if(unposted>0)creditsAdded=unposted+creditsAdded;
        subs_objectives.setDefaultValue(""+creditsAdded,"unpostedCredits");
        return;
    }

    void selectContacts(){
    }

    /**
     * Any positive access value counts as granted and leads to selectContacts2; zero or negative
     * shows the no-access alert.
     */
    void processAccess(int access){
        boolean granted = false;
        if(access>0)granted=true;
        if(!granted){
            subs_objectives.quickalert("No Access", "The app does not have access to the address book.", "OK", activity, null);
        }else {
            selectContacts2();
        }
    }

    void selectContacts2(){
    }

    /**
     * Only the count is kept; the selected list itself is not stored.
     */
    void selectedContacts(List<String> selected,int selectedCount){
        numSelected=selectedCount;
    }

}
