/*
 * Holds one recent conversation's display fields and the other person's ID and friend label.
 */
package com.alreria.partyline;

public class RecentPerson {
    public Long userID;
    public int friendStatus;
    public String date;
    public String name;
    public String age;
    public String time;
    public boolean approval;
    public String friend;
    PickAdapter adapter;

    public RecentPerson(){

    }

    /**
     * Neither constructor sets userID, which RecentAdapter reads for each row; ourMain is not
     * stored.
     */
    public RecentPerson(String cdate, String cname,String ctime, String cage, String cfriend, boolean capproval, Talk ourMain, PickAdapter adapter) {
        name = cname;
        date = cdate;
        age = cage;
        time=ctime;
        friend = cfriend;
        approval = capproval;
        this.adapter = adapter;
    }
}
