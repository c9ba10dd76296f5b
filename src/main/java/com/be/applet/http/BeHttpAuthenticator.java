package com.be.applet.http;

import java.net.URL;

import sun.net.www.protocol.http.HttpAuthenticator;

public class BeHttpAuthenticator implements HttpAuthenticator {
	public boolean schemeSupported(String scheme) {
		// Every scheme is reported as supported, so the decision to answer a challenge rests
		// entirely on what native code returns.
		return true;
	}

	/*
	 * The authorization string for the host and realm is supplied by native code.
	 */
	public String authString(URL url, String scheme, String realm) {
		return getAuthorizationString(url.getHost(), realm);
	}

    private native String getAuthorizationString(String server, String realm);
}
