/*
 * Feeds PickPerson entries to a list view, one row per entry, from an array that setData can
 * replace. getCount and getView both read that array, so rows follow the latest setData call
 * rather than the array given to the superclass. getView inflates a row only when no recycled view
 * is offered, caching its five child views in a PickHolder tag, then fills them from the entry at
 * that position; clickPerson maps a tapped position back to its entry.
 */
package com.alreria.partyline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PickAdapter extends ArrayAdapter<PickPerson> {

    Context context;
    int layoutResourceId;
    PickPerson data[] = null;

    public PickAdapter(Context context, int layoutResourceId, PickPerson[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    public int getCount() {
        return data.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        PickHolder holder = null;

        if(row == null)
        {
            // The context is cast to MainActivity, so rows can only be inflated when the adapter
            // was built with that activity.
            MainActivity activity = (MainActivity)context;
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new PickHolder();
            holder.Pic = (ImageView)row.findViewById(R.id.userPic);
            holder.Name = (TextView)row.findViewById(R.id.nameText);
            holder.Age = (TextView)row.findViewById(R.id.ageText);
            holder.Rating = (TextView)row.findViewById(R.id.ratingText);
            holder.Available = (TextView)row.findViewById(R.id.availableText);

            row.setTag(holder);
        }
        else
        {
            holder = (PickHolder)row.getTag();
        }

        PickPerson person = data[position];
        holder.Name.setText(person.name);
        // For example, gender "F" and age 25 give "F: Age 25".
        holder.Age.setText(person.gender+": Age "+person.age);
        holder.Rating.setText("Rating: "+person.rating);
        // GONE, unlike INVISIBLE, frees the label's space in the row when the person is not
        // available.
        if (person.available) holder.Available.setVisibility(View.VISIBLE);
        else holder.Available.setVisibility(View.GONE);
        holder.Pic.setImageBitmap(person.pic);

        return row;
    }

    static class PickHolder
    {
        ImageView Pic;
        TextView Name;
        TextView Age;
        TextView Rating;
        TextView Available;
    }

    public void setData(List<PickPerson> pList){
        PickPerson[] newData = new PickPerson[pList.size()];
        for(int i=0;i<pList.size();i++){
            newData[i]=pList.get(i);
        }
        data=newData;
    }

    public PickPerson clickPerson(int position){
        return data[position];
    }
}
