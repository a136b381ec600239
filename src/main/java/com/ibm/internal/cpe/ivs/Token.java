/*
 * Holds the four values of a token response: two token strings, a type string and an expiry count.
 * fromJson fills them from a JSON string, and toString prints them all.
 */
package com.ibm.internal.cpe.ivs;

import com.ibm.json.java.JSONObject;

public class Token {

	public String access_token;
	public String refresh_token;
	public String token_type;
	public long expires_in;

	public Token() {
		access_token= null;
		refresh_token= null;
		token_type= null;
		expires_in= 0;
	}

	@Override
	public String toString() {
		StringBuilder sb= new StringBuilder();
		sb.append("Token::access_token=").append(access_token);
		sb.append("; refresh_token=").append(refresh_token);
		sb.append("; token_type=").append(token_type);
		sb.append("; expires_in=").append(expires_in);
		return sb.toString();
	}

	/**
	 * A static factory method accepts the JSON response and pulls out the oject.
	 */
	protected static Token fromJson(String json) {

		// Created before parsing, so each field keeps the constructor's null or zero value until
		// its lookup assigns it.
		Token t= new Token();

		try {
			JSONObject obj= JSONObject.parse(json);

			t.access_token= JsonHelper.getString(obj, "access_token");
			t.refresh_token= JsonHelper.getString(obj, "refresh_token");
			t.token_type= JsonHelper.getString(obj, "token_type");
			t.expires_in= JsonHelper.getLong(obj, "expires_in");


		} catch (Exception e) {

			// Any parse or lookup failure becomes one unchecked exception, and its message holds
			// the full input text.
			throw new RuntimeException("IVSInitUploadResponse"
														+ " failed to parse JSON: "
														+ e.getLocalizedMessage()
														+ " ["+json+"]");
		}

		return t;
	}
}
