/*
 * Carries a failure message, taken either from a wrapped JSON or I/O exception or given directly
 * together with a status code.
 */
package org.brineto.enerfy.obd;

import java.io.IOException;

import org.json.JSONException;

public class WebServiceException extends Exception {

	private String mFriendlyMessage;
	
	public String getFriendlyMessage() {
		return mFriendlyMessage;
	}
	
	public WebServiceException() {
	}
	
	/**
	 * Stays 0 unless the message-and-status constructor sets it; the other constructors leave it
	 * untouched.
	 */
	private int mStatusCode;
	
	public int getStatusCode() {
		return mStatusCode;
	}
	
	public WebServiceException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}
	
	public WebServiceException(JSONException ex) {
		super(ex.getMessage());
	}
	
	public WebServiceException(IOException ex) {
		super(ex.getMessage());
	}
}
