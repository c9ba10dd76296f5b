package com.be.applet;

import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.zip.ZipEntry;

import sun.applet.AppletClassEntry;
import sun.applet.AppletSecurityException;
import sun.tools.jar.JarImageSource;
import sun.tools.jar.JarVerifierStream;

public
class BeAppletResourceLoader {
    BeAppletClassLoader loader;
    // private copies to not have to pass the parameters around
    // all the time
    public
    BeAppletResourceLoader(BeAppletClassLoader loader) {
	this.loader = loader;
    }

    /** Creates a new image, adding it to imgHash. */
    Image createImage(byte codeBuf[], URL u, String resourceName, String mimeType)
	throws MalformedURLException {
	debug("creating image: "+resourceName);
	JarImageSource src = new JarImageSource(u, codeBuf, mimeType);
	Image im = Toolkit.getDefaultToolkit().createImage(src);
	// The image is cached under the resource name resolved against u, not under u itself.
	URL imageURL = new URL(u, resourceName);
	loader.imgHash.put(imageURL, im);
	return im;
    }

    static boolean debug = false;

    static
    void debug(String msg) {
	if (debug) System.out.println(msg);
    }

    static
    void debug(String msg, Throwable e) {
	if (debug) e.printStackTrace();
	// The message is always printed; only the stack trace depends on the debug flag.
	System.out.println("com.be.applet.BeAppletResourceLoader:::"+msg);
    }

    static boolean verboseResourceLoading = false;
    // The following will open a channel to the URL to gather
    // the data whether we want it or not
    /** Returns the audio clip at the specified absolute URL, caching
	it in audioHash.  @param url an absolute
	URL giving the location of the audio clip. @see
	java.applet.AudioClip @see java.applet.Applet#getAudioClip */
    public
    AudioClip getAudioClip(URL url) {
	System.getSecurityManager().checkConnect(url.getHost(), url.getPort());
	// Lookup and insertion happen under the same lock so two callers cannot each open and cache a
	// clip for one URL.
	synchronized(loader.audioHash) {
	    AudioClip clip = (AudioClip) loader.audioHash.get(url);
	    if (clip == null) {
		InputStream inStream = BrowserInterface.openURL(url);
		loader.audioHash.put(url, clip=new BeAudioClip(inStream));
	    }
	    return clip;
	}
    }

    /** Returns the image at the specified absolute URL, caching it
	in imgHash.  @param url an absolute
	URL giving the location of the image. @see java.applet.Applet#getImage*/
    public
    Image getImage(URL url) {
	System.getSecurityManager().checkConnect(url.getHost(), url.getPort());
	Image image = null;
	// Held across the lookup and the insert so a URL gets at most one cached image.
	synchronized(loader.imgHash) {
	    if ((image = (Image)loader.imgHash.get(url)) == null) {
		InputStream inStream = BrowserInterface.openURL(url);
		// To make an image, we need a constructor that takes an InputStream
		BeInputStreamImageSource src = new BeInputStreamImageSource(inStream);
		image = Toolkit.getDefaultToolkit().createImage(src);
		loader.imgHash.put(url, image);
	    }
	    return image;
	}
    }
    
    /** Returns an AudioClip, image source or InputStream for the local
	resources added by <CODE>putLocalResource</CODE> */
    public
    Object getLocalResource(URL u) {

	// If you can't get any properties, then you certainly can't get
	// resources, so make sure we can access this local resource
	System.getSecurityManager().checkConnect(u.getHost(), u.getPort());

	synchronized(loader) {
	    Object mime = loader.mimeHash.get(u);

	    // Only URLs registered by putLocalResource or markLocalClass have a mime type; anything
	    // else is not a local resource.
	    if (mime == null) return null;
	    
	    Object obj = null;
	    // Audio clips built while loading a jar are cached under the same URL, so an already-built
	    // clip is returned in preference to raw bytes.
	    if (((String)mime).startsWith("audio")) {
		obj = loader.audioHash.get(u);
		if (obj != null) return obj;
	    }

	    obj = loader.resourceHash.get(u);
	    if (obj == null) return null;

	    // Class entries are stored as a String marker, so this refuses to expose class files as
	    // resources.
	    if (obj instanceof String) {
		throw new AppletSecurityException("getresource.noclassaccess", u.toString());
	    }

	    byte b[] = (byte[]) obj;
	    BufferedInputStream bs = new BufferedInputStream(new ByteArrayInputStream(b));
	    
	    if (((String)mime).startsWith("image")) {
		return new JarImageSource(u, b, (String) mime);
	    }

	    return bs;
	}
    }

    /** Returns an InputStream for the local resources; class files are refused */
    public
    InputStream getLocalResourceStream(URL u) {

	// If you can't get any properties, then you certainly can't get
	// resources, so make sure we can access this local resource
	System.getSecurityManager().checkConnect(u.getHost(), u.getPort());

	Object obj = null;
	byte b[] = null;
	
	if ((obj = loader.resourceHash.get(u)) != null) {
	    if (obj instanceof String) {
		throw new AppletSecurityException("getresource.noclassaccess", u.toString());
	    }
	    b = (byte[]) obj;
	    return new BufferedInputStream(new ByteArrayInputStream(b));
	}

	return null;
    }

    /** Looks in the local resource area for the resource first, and
	otherwise returns its location relative to the code base.  */
    public
    String getResourceAsName(String resourceName) {
	verbose("BeAppletResourceLoader.getResourceAsName for name: "+resourceName);
	URL u, base = loader.getCodeBase();
	try {
	    // A name that cannot form a URL against the code base yields null rather than an
	    // exception.
	    u = new URL(base, resourceName);
	} catch (Exception ex) {
	    return null;
	}
	/* First, look into the local resources */
	if (loader.resourceHash.get(u) != null) {
	    verbose("Found resource: "+resourceName+" in some jar archive for base: "+base);
	    try {
		// Local resources get an "appletresource" URL whose path embeds the full code base and the
		// resource name separated by "/+/".
		u = new URL("appletresource", base.getHost(), base.getPort(),
			    "/"+base.toExternalForm()+"/+/"+resourceName);
		return u.toExternalForm();
	    } catch (Exception ex) {
		verbose("Exception "+ex+" while building a resource URL");
		return null;
	    }
	} else {
	    /* Finally, we give them a "http://" location  */
	    return u.toExternalForm();
	}
    }

    /** Looks in the local resource area for the resource first, and
	otherwise opens a connection to it relative to the code base.  */
    public
    InputStream getResourceAsStream(String resourceName) {
	verbose("BeAppletResourceLoader.getResourceAsStream for name: "+resourceName);
	InputStream is = null;
	URL u, base = loader.getCodeBase();
	try {
	    u = new URL(base, resourceName);
	} catch (Exception ex) {
	    return null;
	}
	/* First, look into the local resources */
	if ((is = getLocalResourceStream(u)) != null) {
	    verbose("Found resource: "+resourceName+" in jar archive file");
	    return is;
	} else {
	    /* Finally, we open the appropriate connection */
	    verbose("Opening stream to: "+u+" to get resource "+resourceName);
	    try {
		return BrowserInterface.openURL(u);
	    } catch (Exception ex) {
		return null;
	    }
	}
    }

    String guessManifestType(String name) {
	String upper = name.toUpperCase();
	// A single leading slash is dropped so "/META-INF/..." and "META-INF/..." are treated alike.
	if (upper.startsWith("/")) {
	    upper = upper.substring(1);
	}
	if (!upper.startsWith("META-INF/")) {
	    return null;
	}
	if (upper.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
	    return "manifest/manifest";
	}
	// Names are upper-cased above, so extensions match regardless of case.
	if (upper.endsWith("DSA") || upper.endsWith("PK7") ||
	    upper.endsWith("PGP")) {
	    return "manifest/signature-bin";
	}
	if (upper.endsWith("SF")) {
	    return "manifest/signature-asc";
	}
	return null;
    }
    
    /** Loads a jar into the ClassLoader taking care of the resources in it. */
    public
    void loadJar(URL codeBase, InputStream in)
    throws IOException {
	// Use jar to read data!
	JarVerifierStream jis = null;
	Hashtable loadedClasses = new Hashtable();
  	    byte[] buf = new byte[8192];
  	    byte[] bytes = null;
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
	try {
	    jis = new JarVerifierStream(in);
	    Object entry = null;
	    ZipEntry anEntry = null;
	    
	    while ((anEntry = jis.getNextEntry()) != null) {
		String entryName = anEntry.getName();
		String mimeType = null;
		String className = null;
		entry = null;
		
		// Actually download the data from the jar
  		baos.reset();
  		// Reads until the current entry ends; getNextEntry then moves the stream on to the
  		// following entry.
  		for (int bytesAvailable = 0;(bytesAvailable = jis.read(buf, 0, buf.length)) != -1;) {
  		    baos.write(buf, 0, bytesAvailable);
  		}
  		bytes = baos.toByteArray();
  		// mimeType is always null here because it is reset for each entry; the manifest check runs
  		// before content sniffing so signature files are recognised by name.
  		if (mimeType == null) {
  		    mimeType = guessManifestType(entryName);
  		}
		if (mimeType == null) {
		    // ByteArrayInputStream cannot throw an IOException 
		    mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
		}
		if (mimeType == null) {
		    // Entries whose type cannot be guessed fall back to a generic type and are stored as
		    // plain resources by the final branch.
		    mimeType = "input-stream/input-stream";
		}
		debug("loading "+entryName+" (most likely guessed mime-type: "+mimeType+")");
  		if (mimeType.startsWith("image")) {
 		    putLocalResource(new URL(codeBase, entryName), bytes, mimeType);
  		} else if (mimeType.startsWith("audio")) {
  		    putLocalResource(new URL(codeBase, entryName), bytes, mimeType);
		    BeAudioClip audioClip = new BeAudioClip(bytes);
		    loader.audioHash.put(new URL(codeBase, entryName), entry = audioClip);
		} else if (mimeType.startsWith("application/java-vm") || mimeType.startsWith("application/x-java-vm")) {
		    markLocalClass(new URL(codeBase, entryName));
		    className = entryName.substring(0, entryName.length()-6).replace('/','.');
		  // The name is the entry path minus its last six characters with slashes turned to dots,
		  // so "a/b/C.class" becomes "a.b.C"; any class-typed entry is assumed to end in ".class".
		  AppletClassEntry classEntry = loader.defineClassFromBytes(className, bytes, 0, bytes.length);
		  entry = classEntry;
		  classEntry.ids = jis.getIdentities(entryName);
		} else {
		    // Manifest and binary signature entries are not kept as resources
		    if (!mimeType.equals("manifest/manifest") &&
			!mimeType.equals("manifest/signature-bin")) {
			putLocalResource(new URL(codeBase, entryName), bytes, mimeType);
		    }
		}
		if (entry != null) {
		    loadedClasses.put(entryName, entry);
		    entry = null;
		}
	    }
	} catch (IOException ioe) {
	    debug("IOException loading archive: "+ioe);
	    ioe.printStackTrace();
	    throw ioe;
	} finally {
	    debug("Closing jar input stream");
	    // Closing the verifier stream also ends use of the stream passed in.
	    if (jis != null) jis.close();
	}
    }

    /** Retrieves the JAR file named jar relative to the code base and
    loads its classes and resources into the local resources area */
    void loadJar(URL codeBase, String jar) throws IOException {
	InputStream in = BrowserInterface.openURL(new URL(codeBase, jar));
	// A null stream from openURL leaves the loader unchanged rather than failing.
	if (in != null) {
	    loadJar(codeBase, in);
	}
    }

    /** Puts a "dummy" entry into resourceHash for classes localized
	by JAR files. */
    private void markLocalClass(URL u) {
	// A String rather than a byte array marks the URL as a class; getLocalResource and
	// getLocalResourceStream test for a String and refuse access instead of handing out class
	// bytes.
	loader.resourceHash.put(u, "A CLASS FILE");
	loader.mimeHash.put(u, "application/java-vm");
    }

    /** Puts an entry into resourceHash for resources localized by JAR
	files. */
    private void putLocalResource(URL u, byte resource[], String mime) {
	loader.resourceHash.put(u, resource);
	loader.mimeHash.put(u, mime);
    }

    /** Removes all loaded local resources */
    void resetLocalResources() {
	// Only resource data is cleared; mime types and cached images and clips remain.
	loader.resourceHash.clear();
    }

    private
    void verbose(String s) {
	if (verboseResourceLoading) System.out.println(s);
    }

}
