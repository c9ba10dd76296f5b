/*
 * Exposes a native browser handle, fixed at construction, to Java. Attributes, parameters and the
 * document URL are read through native calls, and documents, status text and URL streams are
 * passed back as strings.
 */
package com.be.applet;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public
class BrowserInterface {
    private int nativeDataPtr;
    private Hashtable attrs;
    private Hashtable params;
    private static boolean initialized = false;

    public BrowserInterface(int nativeDataPtr) {
	// The static flag makes initIDs run once per class, before the first instance stores its
	// handle.
	if (!initialized) {
	    BrowserInterface.initIDs();
	    initialized = true;
	}
	this.nativeDataPtr = nativeDataPtr;
    }

    public Hashtable getAttributes() {
	// Fetched from native code on the first call and cached, so later calls return the same table.
	if (attrs == null) {
	    attrs = nativeGetAttributes();
	}
	return attrs;
    }

    public static native String getBrowserName();

    public static native String getBrowserVendor();

    public static native String getBrowserVersion();

    public URL getDocumentURL() {
	String urlStr = nativeGetDocumentURL();

	try {
	    return new URL(urlStr);
	} catch (MalformedURLException e) {
	    // A malformed native URL string yields null rather than an exception.
	    return null;
	}
    }

    public Hashtable getParameters() {
	if (params == null) {
	    params = nativeGetParameters();
	}
	return params;
    }

    private static native void initIDs();

    private native Hashtable nativeGetAttributes();

    private native String nativeGetDocumentURL();

    private native Hashtable nativeGetParameters();

    protected static native InputStream nativeOpenURL(String url);

    protected native void nativeShowDocument(String url, String target);

    public static InputStream openURL(URL url) {
	return nativeOpenURL(url.toString());
    }

    public void showDocument(URL url, String target) {
	nativeShowDocument(url.toString(), target);
    }

    public native void showStatus(String status);
}
