/*
 * Holds a request's outcome: a success flag, the raw bytes and the originating request.
 * getResponseString decodes the bytes as UTF-8, or returns null when there are none.
 */
package de.selnoro.freiwerkelearning.api;

import java.nio.charset.Charset;

public class APIResponseVDA {
	public boolean success;
	public byte[] responseData;
	public APIRequestVDA request;

	public String getResponseString() {
		String result = null;
		if(responseData != null)
			result = new String(responseData, Charset.forName("UTF-8"));
		return result;
	}
}
