/*
 * Stand-in for the JSON library's JSONArray: a list with only the members the project calls.
 * Writing is handed to json-simple.
 */
package com.ibm.json.java;

import java.util.ArrayList;

import org.json.simple.JSONValue;

public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public String toString() {
		return JSONValue.toJSONString(this);
	}
}
