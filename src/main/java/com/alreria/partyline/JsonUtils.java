/*
 * Converts between Java collections and org.json values in both directions. toJson walks maps,
 * iterables and arrays recursively and checks numbers on the way. The fromJson overloads go back
 * the other way, with the private Object overload sending nested objects and arrays to the public
 * ones. Objects always come back as flat string maps, so anything nested inside an object survives
 * only as JSON text.
 */
package com.alreria.partyline;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils
{
	/**
	 * To support lists, maps and arrays.
	 * 
	 * @throws JSONException
	 */
	public static Object toJson(Object object) throws JSONException
	{
		// Java null and the JSON null marker both become JSONObject.NULL, so a null map value or
		// list element is kept in the output instead of dropped.
		if (object == null || object == JSONObject.NULL)
		{
			return JSONObject.NULL;
		}
		else if (object instanceof Map)
		{
			final Map<?, ?> map = (Map<?, ?>) object;
			final JSONObject json = new JSONObject();
			for (final Map.Entry<?, ?> entry : map.entrySet())
			{
				// Keys pass through String.valueOf, so an Integer key 3 becomes "3"; keys whose
				// text matches overwrite each other.
				json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
			}
			return json;
		}
		else if (object instanceof Iterable)
		{
			final JSONArray json = new JSONArray();
			for (final Object value : (Iterable<?>) object)
			{
				json.put(toJson(value));
			}
			return json;
		}
		else if (object.getClass().isArray())
		{
			final JSONArray json = new JSONArray();
			// Array.get boxes each element, so primitive arrays work too: new int[]{1, 2} becomes
			// [1,2].
			for (int index = 0, length = Array.getLength(object); index < length; ++index)
			{
				json.put(toJson(Array.get(object, index)));
			}
			return json;
		}
		else if (object instanceof Number)
		{
			final double value = ((Number) object).doubleValue();
			// Checked through doubleValue, so a Double.NaN or Float.POSITIVE_INFINITY anywhere
			// fails the whole conversion with JSONException.
			if (Double.isInfinite(value) || Double.isNaN(value))
			{
				throw new JSONException("Numbers cannot be infinite or NaN.");
			}
			return object;
		}
		else if (object instanceof JSONObject || object instanceof JSONArray || object instanceof Boolean
				|| object instanceof String)
		{
			return object;
		}
		else
		{
			return object.toString();
		}
	}

	/**
	 * Process just a map for now
	 */
	public static Map<String, String> fromJson(JSONObject json)
	{
		Map<String, String> map = null;
		if (json == null)
		{
			return null;
		}
		else
		{
			map = new HashMap<String, String>();
		}
		if (json != null)
		{
			final Iterator<?> keys = json.keys();
			while (keys.hasNext())
			{
				final String key = (String) keys.next();
				// Every value is stored as its toString text: 5 gives "5", a nested object gives
				// its JSON text, and a JSON null gives "null".
				map.put(key, json.opt(key).toString());
			}
		}
		return map;
	}

	/**
	 * Reads an object, or an array of objects, of string values into one map:
	 * [{"1":"Bob"},{"2":"Al"}] gives 1=Bob and 2=Al. Text that is not JSON gives an empty map.
	 */
	public static Map<String, String> fromJsonToMap(String inJson)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (inJson != null)
		{
			try
			{
				Object parsed = new JSONTokener(inJson).nextValue();
				JSONArray list = (parsed instanceof JSONArray) ? (JSONArray) parsed : new JSONArray().put(parsed);
				for (int k = 0; k < list.length(); k++)
				{
					// Entries that are not objects are skipped, and a key repeated in a later
					// object overwrites the earlier value.
					if (list.opt(k) instanceof JSONObject)
						for (Map.Entry<String, String> entry : fromJson((JSONObject) list.opt(k)).entrySet())
							map.put(entry.getKey(), entry.getValue());
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Process just a list for now
	 */
	public static List<Object> fromJson(JSONArray json)
	{
		List<Object> list = null;
		if (json == null)
		{
			return null;
		}
		else
		{
			list = new ArrayList<Object>();
		}
		if (json != null)
		{
			for (int i = 0; i < json.length(); i++)
			{
				// Elements go through the private Object overload, so [1,null,{"a":2},[3]] yields
				// 1, null, a map a=2 and a nested list [3].
				list.add(fromJson(json.opt(i)));
			}
		}
		return list;
	}

	/**
	 * Recursively gets the object
	 */
	private static Object fromJson(Object object)
	{
		// The casts select the public JSONObject and JSONArray overloads; strings, numbers and
		// booleans pass through unchanged.
		if (object == JSONObject.NULL)
		{
			object = null;
		}
		else if (object instanceof JSONObject)
		{
			object = fromJson((JSONObject) object);
		}
		else if (object instanceof JSONArray)
		{
			object = fromJson((JSONArray) object);
		}
		return object;
	}

}
