/*
 * Writes one JSON object or array straight to the owner's output stream, piece by piece. A section
 * is opened with startSectionisDictionary, filled through addArrayObject or
 * addDictionaryItemWithName, and closed with endSection. Each value is serialized by JsonUtils and
 * written by writeObjectToFile, which uses finishedFirstItem to place commas. Write errors are
 * printed and otherwise ignored, so a failed write can leave a partial file.
 */
package com.alreria.partyline;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public class jsonWriterHelper {

	JsonWriter _owner;
	jsonWriterHelper _parent;
	boolean isDictionary;
	boolean finishedFirstItem;
	
	/**
	 * Opens with { for a dictionary or [ for an array; endSection reads isDictionary to write the
	 * matching closer.
	 */
	void startSectionisDictionary(boolean givenIsDictionary){
		
		
		isDictionary = givenIsDictionary; 
	    if(isDictionary == true) {
	    	try {
				_owner._ourFile.write("{".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
	    } else {
	    	try {
				_owner._ourFile.write("[".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }    
	}
	
	void endSection()
	{
	    if(isDictionary == true) {
	    	try {
				_owner._ourFile.write("}".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }else {
	    	try {
				_owner._ourFile.write("]".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }   
	}
	
	boolean addArrayObject(Object obj)
	{
		return objectToData(null,obj);
	}

	boolean addDictionaryItemWithName(String name,Object item)
	{
		Log.e("jSonHelper", "name:"+name);
		return objectToData(name,item);
	}
	
	
	/**
	 * Returns false and writes nothing for null, for an ArrayList when _usePretty is false, and
	 * for any type other than ArrayList, String and Map.
	 */
	boolean objectToData(String name, Object obj)
	{
	    if (obj==null)
	    {
	        return false;
	    }
	    
	    if(_owner._usePretty == true && obj instanceof ArrayList) {
	        
	    	String data = null;
	        try {
				data = JsonUtils.toJson(obj).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        if (data == null)
	        {
	            
	            return false;
	            
	        }else{
	        	Log.e("jSonHelper", "data:"+data);
	            writeObjectToFile(name,data);
	            return true;
	        }    
	    }else if(obj instanceof String){
	        // A String is wrapped in a one-element list so JsonUtils quotes and escapes it.
	        ArrayList<String> array = new ArrayList<String>();
	        array.add((String )obj);
	        
	        String data = null;
	        try {
				data = JsonUtils.toJson(array).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        if (data == null)
	        {
	            return false;
	        
	        }else{
	            
	            // the array's one item, quoted and escaped: ["a\"b"] gives "a\"b"
	            data = data.substring(1,data.length()-1);
	            writeObjectToFile(name,data);
	            return true;
	        }
	    
	    } else if(obj instanceof Map) {
	        
	    	String data = null;
	        try {
				data = JsonUtils.toJson(obj).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        if (data == null)
	        {
	            return false;
	        }else{
	            writeObjectToFile(name,data);
	            return true;
	        }
	    } else {
	        
	        return false;
	    }
	}
	void writeObjectToFile(String name, String data)
	{
		Log.e("jSonHelper","write:"+name +"::"+data);
	    // finishedFirstItem belongs to this helper, so each section separates its own items: the
	    // first write adds no comma, every later one writes a comma first.
	    if (finishedFirstItem == true) {
	    	try {
				_owner._ourFile.write(",".getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	    } 
	    finishedFirstItem=true;
	    // A null or empty name writes a bare value without a key, as array items need.
	    if (name != null && name.length()>0) {
	        // The key is written between quotes as given, followed by a colon.
	        String nameString="\""+name+"\":";
	    	try {
				_owner._ourFile.write(nameString.getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	    }
	    
		try {
			_owner._ourFile.write(data.getBytes());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	
}
