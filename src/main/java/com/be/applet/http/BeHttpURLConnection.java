package com.be.applet.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import sun.net.www.protocol.http.HttpURLConnection;

public class BeHttpURLConnection extends HttpURLConnection {

	private String urlPath;

	/**
	 * Both constructors record the URL, attach cookies and install the authenticator before any
	 * request is sent.
	 */
	protected BeHttpURLConnection(URL url, Handler handler) throws IOException {
		super(url, proxy(handler.proxy, handler.proxyPort));
		urlPath = url.toString();
		setCookies();
		// This replaces the process-wide default authenticator on every connection created, not
		// just this one.
		HttpURLConnection.setDefaultAuthenticator(new BeHttpAuthenticator());
	}

	public BeHttpURLConnection(URL url, String proxy, int proxyPort) throws IOException {
		super(url, proxy(proxy, proxyPort));
		urlPath = url.toString();
		setCookies();
		HttpURLConnection.setDefaultAuthenticator(new BeHttpAuthenticator());
	}
	
	/**
	 * No proxy (null) means a direct connection; else the HTTP proxy at that host and port.
	 */
	private static Proxy proxy(String host, int port) {
		return host == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
	}

	private native String getCookieString(String url);

	// Adds the cookies supplied by native code to the request, if any
	private void setCookies() {
		String cookieString = getCookieString(urlPath);
		// A null cookie string means no Cookie header is added.
		if (cookieString != null) {
			try {
				setRequestProperty("Cookie", cookieString);
			} catch (java.lang.IllegalAccessError e) {
			}
		}
	}

}
