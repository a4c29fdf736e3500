/*
 * Shows each SoundEmotion's name with a check or blank icon that follows its checked flag. It
 * keeps its own data array, which getCount and getView read and setData replaces. The context
 * passed in must be a MainActivity.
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

public class EmotionsAdapter extends ArrayAdapter<SoundEmotion> {

	Context context;
	int layoutResourceId;
	SoundEmotion data[] = null;
	EmotionHolder holder = null;
	SoundEmotion emotion;
	int friendStatus;
	MainActivity activity;
	
	public EmotionsAdapter(Context context, int layoutResourceId, SoundEmotion[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		activity = (MainActivity)context;
	}
	@Override
	public int getCount() {
		return data.length;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		// holder and emotion are fields reused by every getView call, so they only describe the
		// row drawn last.
		holder = null;
		
		// New rows store an EmotionHolder in their tag, and recycled rows reuse it instead of
		// repeating the view lookups.
		if (row == null) {
			LayoutInflater inflater = ((MainActivity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new EmotionHolder();
			holder.Checked  = (ImageView)row.findViewById(R.id.soundChecked);
			holder.Name  = (TextView)row.findViewById(R.id.soundName);
			
			row.setTag(holder);
			
		} else { 
			holder = (EmotionHolder)row.getTag();
		}
		emotion = data[position];
		holder.Name.setText(emotion.name);
		
		if (emotion.checked == true) {
			holder.Checked.setImageResource(R.drawable.check);	
		} else {
			holder.Checked.setImageResource(R.drawable.blank);	
		}
		
		return row;
	}
	
	public void setData(List<SoundEmotion> pList) {
		SoundEmotion[] newData = new SoundEmotion[pList.size()];
		for (int i = 0; i < pList.size(); i++) {
			newData[i] = pList.get(i);
		}
		// Replacing data does not notify the list, and the inherited getItem still reads the array
		// given to the constructor, so it can disagree with what getView shows.
		data = newData;
	}
	
	public void setData(SoundEmotion[] pList) {
		data = pList;
	}
	
	static class EmotionHolder
	{
		ImageView Checked;
		TextView Name;
	}
}
