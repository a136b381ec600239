/*
 * Stand-in for the JSON library's JSONObject: a map with only the members the project calls.
 * Parsing and writing are handed to json-simple; whole numbers come back as Long.
 */
package com.ibm.json.java;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public static JSONObject parse(String json) {
		try {
			return (JSONObject) convert(new JSONParser().parse(json));
		} catch (Exception e) {
			// A parse failure surfaces here as a RuntimeException, whereas the real parse declares
			// a checked IOException.
			throw new RuntimeException("JSONObject.parse failed: " + e, e);
		}
	}

	/** Turns json-simple's maps and lists into JSONObject and JSONArray, all the way down. */
	static Object convert(Object value) {
		if (value instanceof Map) {
			JSONObject o = new JSONObject();
			for (Object e : ((Map<?, ?>) value).entrySet()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
				o.put((String) entry.getKey(), convert(entry.getValue()));
			}
			return o;
		}
		if (value instanceof List) {
			JSONArray a = new JSONArray();
			for (Object item : (List<?>) value)
				a.add(convert(item));
			return a;
		}
		return value;
	}

	public String serialize() {
		return JSONValue.toJSONString(this);
	}

	public String toString() {
		return serialize();
	}
}
