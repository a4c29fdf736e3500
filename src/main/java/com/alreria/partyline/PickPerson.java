package com.alreria.partyline;

import android.graphics.Bitmap;

/**
 * One person offered by "Pick My Match", as shown by PickAdapter. userID is the person to call.
 */
public class PickPerson {
    public String name;
    public String gender;
    public String age;
    public String rating;
    public boolean available;
    public Bitmap pic;
    public String picture;
    public long userID;
}
