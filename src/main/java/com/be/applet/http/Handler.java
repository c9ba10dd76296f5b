package com.be.applet.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	/**
	 * A null proxy (port -1) when none was given: the connections are direct.
	 */
	public String proxy = null;
	public int proxyPort = -1;

	public Handler() {
		super();
	}

	public Handler(String proxy, int proxyPort) {
		this.proxy = proxy;
		this.proxyPort = proxyPort;
	}

	protected URLConnection openConnection(URL url) throws IOException {
        // Each opened URL gets a new connection that copies this handler's proxy settings.
        return new BeHttpURLConnection(url, this);
	}
}
