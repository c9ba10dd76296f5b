package com.be.applet;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.applet.AppletSecurityException;
import sun.io.FileIOFactory;
import sun.pjava.security.IdentityScope;
import sun.security.provider.IdentityDatabase;
import sun.security.provider.SystemIdentity;
import sun.security.provider.SystemSigner;

/**
 * Security manager for applets.  Code loaded through an applet
 * class loader is restricted in its network, file, thread,
 * process and system access; other code is left unrestricted.
 */
public class BeAppletSecurity
    extends SecurityManager {

    /**
     * Static and false, so debug() prints nothing unless this is changed.
     */
    private static boolean debug = false;

    /* permission levels for network access */
	
    /** no network access */
    final static int NETWORK_NONE           = 1;

    /** limit network access to originating host */
    final static int NETWORK_HOST           = 2;

    /** no restriction of network access */
    final static int NETWORK_UNRESTRICTED   = 3;

    /**
     * Ports below this value are refused to applets by checkAccept and checkListen.
     */
    private static final int PRIVILEGED_PORT = 1024;

    /* whether or not ACL's have been initialized */
    boolean initACL;

    /* lists of directories for reading and writing */
    String[] readACL;
    String[] writeACL;

    /* The network access mode */
    int networkMode;

    /** used to maintain a list of trusted signers */
    IdentityScope scope;

    /* List of what classes have been loaded from where */
    Hashtable loadedClasses;

    /** true while a check resolves host names */
    protected boolean inCheck;

    /**
     * Constructor.
     */
    public BeAppletSecurity() {
	// initialize to get system properties
        reset();
    }


    /**
     * Iterates through the list of signers of a class, and determines
     * if one of them is a trusted system signer.
     */
    protected boolean assessTrust(Object[] signers) {
	// Returns true on the first trusted SystemIdentity or SystemSigner. Signers of any other type
	// are skipped, and an empty array gives false.
	for (int i = 0; i < signers.length; i++) {
	    if( signers[i] instanceof SystemIdentity ) {
		if (((SystemIdentity)signers[i]).isTrusted()) {
		    return true;
		}
	    } else if( signers[i] instanceof SystemSigner ) {
		if (((SystemSigner)signers[i]).isTrusted()) {
		    return true;
		}
	    }
	}
	return false;
    }



    private native boolean calledFromSuspend();

    /**
     * Applets may not accept connections on privileged ports.
     * Otherwise the connection is checked as in checkConnect(host, port).
     * @param host the host with which a socket should be opened.
     * @param port the port at which to open the socket.
     */
    public synchronized void checkAccept(String host, int port) {
	// Any port below 1024 is refused here, including 0. Allowed ports still go through the host
	// check.
	if (inApplet() && port < PRIVILEGED_PORT) {
	    throw new AppletSecurityException("checkaccept", host, String.valueOf(port));
	} else {
	    checkConnect(host, port);
	}
    }

    /**
     * Checks if the current thread can modify the specified thread.
     * @param t the thread to be modified.
     */
    public synchronized void checkAccess(Thread t) {
	// Only an applet frame at exactly depth 3 is checked. A thread outside the applet's group is
	// refused first; after that, suspend is refused unless appletviewer.security.allowSuspend is
	// true.
	if (classLoaderDepth() == 3 && !inThreadGroup(t)) {
	    throw new AppletSecurityException("checkaccess.thread");
	} else if (classLoaderDepth() == 3) {
	    if (!Boolean.getBoolean("appletviewer.security.allowSuspend")) {
		if (calledFromSuspend()) {
		    System.err.println("BeAppletSecurity.checkAccess ... throwing AppletSecurityExecption(Thread.suspend)");
		    throw new AppletSecurityException("checkaccess.Thread.suspend");
		}
	    }
	}
    }
    
    
    /**
     * Checks if the current thread can modify the specified thread group.
     * @param g the thread group to be modified.
     */
    public synchronized void checkAccess(ThreadGroup g) {
	// JDK 17 calls this five frames below the caller of new Thread(group, runnable).
	if (classLoaderDepth() == 5 && !inThreadGroup(g)) {
	    throw new AppletSecurityException("checkaccess.threadgroup", g.toString());
	}
    }
    
    
    /**
     * Check if the current context is allowed to access the AWT event queue
     */
    public void checkAwtEventQueueAccess() {
	if (inApplet()) {
	    throw new AppletSecurityException("checkawteventqueueaccess");
	}
    }
    

    /**
     * Checks the connection as checkConnect(host, port) does and, if a
     * context is given, also checks the context's host against 'host'.
     * @param host the host to which a connection should be opened.
     * @param port Connect port
     * @param hostObj the URL of the requesting context, or null
     */
	public void checkConnect(String host, int port, Object hostObj) {
		checkConnect(host, port);
		if (hostObj != null) {
			// Both checks must pass, one against the applet's own code base and one against the
			// host of the given URL. A non-URL object fails the cast.
			checkConnect(((URL)hostObj).getHost(), host);
		}
	}

    /**
     * Checks if an applet can open a socket connection to the specified
     * host with the specified port.
     * @param host the host to which a connection should be opened.
     * @param port the port at which to open the connection.
     */
    public synchronized void checkConnect(String host, int port) {
	ClassLoader loader = currentClassLoader();

	// Callers with no applet frame pass. The HTTP client is let through when it is on the stack
	// beyond the first two frames.
	if (loader == null) {
	    // Not an applet and otherwise unrestricted so allow.
	    return;
	} else if (classDepth("sun.net.www.http.HttpClient") > 1) {
	    // Called from the HTTP client.
	    return;
	} else if (loader instanceof BeAppletClassLoader) {
	    // The applet's code base host is the source, so the target must match it under the network
	    // mode.
	    checkConnect(((BeAppletClassLoader) loader).base.getHost(), host);
	} else {
	    // This shouldn't be an applet.
	    throw new AppletSecurityException("checkconnect.unknown");
	}
    }

    /**
     * Checks if an applet from one host can access a connection to the 
     * specified target, according to the network mode.
     * @param host the host from which an applet seeks to make a connection.
     * @param target the target at which to open the connection.
     */
    public synchronized void checkConnect(String host, String target) {
	boolean trustProxy = Boolean.getBoolean("trustProxy");

	checkConnect (host, target, trustProxy);
    }


    /**
     * Checks if an applet from one host can access a connection to the 
     * specified target, according to the network mode.
     * @param host the host from which an applet seeks to make a connection.
     * @param target the target at which to open the connection.
     * @param trustProxy whether an unresolvable target on the applet's
     *		own host is allowed.
     */
    public synchronized void checkConnect(String host, String target,
				    boolean trustProxy) {

	if (host == null) {
	    // if host string is null return without doing a security check
	    // this covers the case where a plain socket is opened instead
	    // of a URL connection.
	    return;
	}
	
	switch (networkMode) {
	case NETWORK_NONE:
	    throw new AppletSecurityException("checkconnect.networknone", host, target);
	case NETWORK_HOST:
	    // Determine if they are trying to connect back to
	    // the same host.
	    inCheck = true;
	    // inCheck stays true while names are resolved and is cleared in finally, even when a check
	    // throws.
	    try {
		// With the same name, the connection is allowed if the name resolves, or if trustProxy is
		// set when it does not.
		if (host.equals(target)) {
		    // OK, host wants to open a socket to itself.
		    // Make sure we can resolve it.
		    try {
			InetAddress.getByName(target);
		    } catch (UnknownHostException e) {
			// Unresolvable targets are only allowed through a trusted proxy.
			if (!trustProxy) {
			    throw new AppletSecurityException("checkconnect.networkhost3",target);
			}
		    }
		    // Allow it.
		} else {
		    // OK, the host doesn't match, but could still be the
		    // same IP address.
		    try {
			// Make sure we can resolve them.
			InetAddress a = InetAddress.getByName(target);
			// Different names are compared by resolved address, so another name for the code base
			// host passes. If either name fails to resolve, the connection is refused.
			InetAddress b = InetAddress.getByName(host);
			// Are they the same address?  If not, throw exception
			if (!b.equals(a)) {
			    throw new AppletSecurityException("checkconnect.networkhost1", target, host);
			}
		    } catch (UnknownHostException e) {
			throw new AppletSecurityException("checkconnect.networkhost2", target, host);
		    }
		}
	    } finally {
		inCheck = false;
	    }
	    break;
	case NETWORK_UNRESTRICTED:
	    // No checks.
	    break;
	// reset only ever sets the three modes above; any other value refuses every connection.
	default:
	    throw new AppletSecurityException("checkconnect", host, target);
	}
    }

    /**
     * Check to see if a class loader is allowed to be created.
     * Disallows the creation of class loaders in an applet.
     */
    public synchronized void checkCreateClassLoader() {
	// JDK 17 calls this four frames below the constructor of a ClassLoader subclass.
	if (classLoaderDepth() == 4) {
	    // Applet is trying to create a classloader.
	    throw new AppletSecurityException("checkcreateclassloader");
	}
    }


    /**
     * Checks if an applet can delete the specified file.
     * @param file the name of the file to be deleted.
     */
    public synchronized void checkDelete(String file) {
	checkWrite(file);
    }


    /**
     * Checks if an applet can execute a subprocess.
     * @param cmd the name of the command to be executed.
     */
    public synchronized void checkExec(String cmd) {
	if (inApplet()) {
	    throw new AppletSecurityException("checkexec", cmd);
	}
    }


    /**
     * Checks if an applet can exit the Java interpreter.
     * @param status the status code passed to the exit() method.
     */
    public synchronized void checkExit(int status) {
	if (inApplet()) {
	    throw new AppletSecurityException("checkexit", String.valueOf(status));
	}
    }


    /**
     * Check to see if an applet can link the specified library
     */
    public synchronized void checkLink(String s) {
	// Applet frames at depths 1 to 3 are refused. Deeper frames and callers with no applet frame
	// may link.
	switch (classLoaderDepth()) {
	case 1:
	case 2:
	case 3:
	    throw new
		AppletSecurityException("checklink", s);
	}
	return;
    }

    
    /**
     * Checks if an applet can listen to the specified local port.
     * @param port the local port of the connection.
     */
    public synchronized void checkListen(int port) {
	// Port 0 is allowed and only 1 to 1023 are refused, unlike checkAccept, which also refuses 0.
	if (inApplet() && port > 0 && port < PRIVILEGED_PORT) {
	    throw new AppletSecurityException("checklisten", String.valueOf(port));
	}
    }



    /**
     * Check the access of a member of a class.
     * Applet cannot access non-public members of
     * a class that has been loaded by another class loader.
     */
    public void checkMemberAccess(Class cl, int which) {
	// Public members are always open. Other members are refused only when an applet frame is
	// within depth 3 and its loader differs from the one that loaded cl.
	if (which == java.lang.reflect.Member.PUBLIC) {
	    return;
	}

	ClassLoader loader = currentClassLoader();

	if ((loader != null) &&
	      (classLoaderDepth() <= 3) &&
	      loader != cl.getClassLoader()) {
 	    throw new AppletSecurityException("checkmemberaccess");
	} 
    }


    /**
     * Checks if an applet can use Multicast
     * Applets not allowed to use MCAST at all.
     */
    public void checkMulticast(InetAddress a) {
	if (inApplet()) {
	    throw new AppletSecurityException("checkMulticast");
	}
    }


    /**
     * Checks if an applet can use Multicast
     * Applets not allowed to use MCAST at all.
     */
    public void checkMulticast(InetAddress a, byte b) {
	if (inApplet()) {
	    throw new AppletSecurityException("checkMulticast");
	}
    }


    /**
     * Checks if an applet can access the specified package.
     * Access is denied if a package prefix is marked restricted,
     * except for the sun.audio and sun.awt.image packages.
     * @param pkg the package name.
     */
    public synchronized void checkPackageAccess(String pkg) {
	if (!inClassLoader()) {
	    return;
	}
	// Each prefix ending before a dot is checked, never the full name. For a.b.c the properties
	// for a and a.b are read, and a name with no dot is never refused.
	for (int i = pkg.indexOf('.'); i > 0; i = pkg.indexOf('.', i + 1)) {
	    String prefix = pkg.substring(0, i);
			
	    // A restricted prefix refuses the package unless its name starts with sun.audio or
	    // sun.awt.image.
	    if( Boolean.getBoolean("package.restrict.access." 
				   + prefix) &&
		! (pkg.startsWith( "sun.audio") ||
		   pkg.startsWith( "sun.awt.image") )) {
		throw new AppletSecurityException("checkpackageaccess", pkg);
	    }
	}
    }


    /**
     * Checks if an applet can define classes into the specified package.
     * @param pkg the package name.
     */
    public synchronized void checkPackageDefinition(String pkg) {
	if (!inClassLoader()) {
	    return;
	}
	// This is the same prefix walk as checkPackageAccess, with no exceptions.
	for (int i = pkg.indexOf('.'); i > 0; i = pkg.indexOf('.', i + 1)) {
	    String prefix = pkg.substring(0, i);
			
	    if( Boolean.getBoolean("package.restrict.definition." + prefix)) {
		throw new AppletSecurityException("checkpackagedefinition", pkg);
	    }
	}
    }


    /**
     * Checks if an applet can access the Toolkit print job functionality.
     */
    public void checkPrintJobAccess() {
	if (inApplet()) {
	    throw new AppletSecurityException("checkgetprintjob");
	}
    }


    /**
     * Checks if an applet may access the system properties as a whole.
     */
    public synchronized void checkPropertiesAccess() {
	if (classLoaderDepth() == 2) {
	    // Low level access to system properties.
	    throw new AppletSecurityException("checkpropsaccess");
	}
    }


    /**
     * Checks whether or not access should be granted to the system
     * property specified by <i>key</i>.
     * Read and write access to the key is given in <i>key</i>.applet
     * @param key the name of the system property that is being
     *		accessed.
     */
    public synchronized void checkPropertyAccess(String key) {
	// Access is allowed only if the property key.applet reads true, ignoring case. A missing
	// property refuses, and the exception carries that value, possibly null.
	if (classLoaderDepth() == 2) {
	    String okay = System.getProperty(key + ".applet");
	    if (new Boolean(okay).booleanValue()) {
		return;
	    }
	    throw new AppletSecurityException("checkpropsaccess.key", okay);
	}
    }


    /**
     * Checks if an applet can read the specified file descriptor.
     * Applets may only read through a SocketInputStream, and
     * invalid descriptors are always refused.
     * @param fd the file descriptor to be read.
     */
    public synchronized void checkRead(FileDescriptor fd) {
	// && binds first, so an invalid descriptor is refused for every caller, applet or not.
	if (inApplet() && !inClass("java.net.SocketInputStream")
	    || !fd.valid()) {
	    throw new AppletSecurityException("checkread.fd");
	}
    }


    /**
     * Checks if an applet can read the specified file.
     * @param file the name of the file to be read.
     */
    public synchronized void checkRead(String file) {
	ClassLoader loader = currentClassLoader();
	if (loader == null) {
	    //Not an applet, allow it
	    return;
	} else if (!(loader instanceof BeAppletClassLoader)) {
	    //Not one of us, deny it
	    throw new AppletSecurityException("checkread.unknown", file);
	} else {
	    // A loader other than BeAppletClassLoader was refused above, so the cast holds. The file
	    // is judged against the applet's code base URL.
	    checkRead(file, ((BeAppletClassLoader) loader).base);
	}
    }

	/**
	 * Checks if an applet which is in context can read the specified
	 * file.
	 * @param file the name of the file to be read.
	 */
	public void checkRead(String file, Object url) {
		// The file must pass both the caller's own code base check and the check against url. A
		// non-URL object fails the cast.
		checkRead(file);
		if (url != null) {
			checkRead(file, (URL)url);
		}
	}


    /**
     * Checks if an applet can read the specified file.
     * @param file the name of the file to be read.
     */
    public synchronized void checkRead(String file, URL location) {
	// A null location allows the read without any check.
	if (location != null){
	    if (!initACL) {
		initializeACLs();
	    }
	    // null comes from an acl.read of *, which allows everything. An unset acl.read gives an
	    // empty list, which falls through to the code base check.
	    if (readACL == null) {
		// Anything is okay if the acl says so.
		return;
	    }

	    // Check against a list of directories which we can read.
	    String localPath = null;
	    try {
		// List entries are matched by text prefix against the canonical path, so relative names
		// and .. segments are resolved before comparing.
		localPath = FileIOFactory.newInstance(file).getCanonicalPath();
	    } catch (IOException e) {
		throw new AppletSecurityException("checkread.exception1",
			e.getMessage(), file);
	    }
	
	    for (int i = readACL.length; i-- > 0;) {
		if (localPath.startsWith(readACL[i])) {
		    // Okay, it's on the list.
		    return;	
		}
	    }
	
	    // Allow files below the applet's own local code base.
	    String host = location.getHost();

	    // Only file URLs with an empty, ~ or localhost host count as local code bases.
	    if (location.getProtocol().equals("file") 
		&& (host == null || host.equals("") || host.equals("~") || host.equals("localhost"))
	    ) {
		String codePath = null;
		try {
		    codePath =
			FileIOFactory.newInstance(location.getFile()).getCanonicalPath();
		} catch (IOException e) { 
		    throw new AppletSecurityException("checkread.exception2",
			e.toString()); 
		}
		// The separator keeps a sibling such as /a/bc from matching a code base of /a/b.
		if (localPath.equals(codePath) || localPath.startsWith(codePath + File.separator))
		    return;
	    }

	    // Allow reads made by the MimeTable and the file dialog.
	    if (classDepth("sun.net.www.MimeTable") > 1) {
		return;
	    }
	    if (classDepth("java.awt.FileDialogProxy") > 1) {
		return;
	    }
	    // This is reached only when no list entry, local code base, MimeTable or FileDialogProxy
	    // frame admits the file.
	    throw new AppletSecurityException("checkread", file, localPath);
	}
    }


    /**
     * Checks if an applet may perform the specified
     * security-sensitive operation.  Applets may not.
     */
    public void checkSecurityAccess(String s) {
	if (inApplet()) {
	    throw new
		AppletSecurityException("checksecurityaccess", s);
	}
    }


    /**
     * Checks if an applet/Java can set its own factory for loading 
     * sockets and URL's.
     * Disallowed for applets, except when called from the MimeTable.
     */
    public synchronized void checkSetFactory() {
	// A MimeTable frame anywhere on the stack lets an applet set the factory.
	if (inApplet() && !inClass("sun.net.www.MimeTable")) {
	    throw new
		AppletSecurityException("cannotsetfactory");
	}
    }

    /**
     * Check if the current context is allowed to access the system clipboard
     */
    public void checkSystemClipboardAccess() {
	if (inApplet()) {
	    throw new AppletSecurityException("checksystemclipboardaccess");
	}
    }
    

    /**
     * Checks if an applet is allowed to create top level window.
     * Returns false if this caller is an applet - so that the object can adjust
     * itself to create window in an applet friendly way.
     */
    public synchronized boolean checkTopLevelWindow(Object window) {
	// false tells the caller that an applet frame is present so it can build an applet style
	// window. No exception is thrown.
	if (inClassLoader()) {
	    return false;
	} else {
	    return true;
	}
    }


    /**
     * Checks if the current thread can write the specified
     * file descriptor.
     * Applets may only write through a SocketOutputStream, and
     * invalid descriptors are always refused.
     * @param fd the file descriptor to be written.
     */
    public synchronized void checkWrite(FileDescriptor fd) {
	// As in checkRead(FileDescriptor), an invalid descriptor is refused for every caller.
	if (inApplet() && !inClass("java.net.SocketOutputStream")
	    || !fd.valid()) {
	    throw new AppletSecurityException("checkwrite.fd");
	}
    }

    /**
     * Checks if an applet can write to the specified file.
     * @param file the name of the file to be written.
     */
    public synchronized void checkWrite(String file) {
	// Unlike reads, writes get no code base allowance: only acl.write entries, or *, admit a file.
	if (inApplet()) {
	    if (!initACL) {
	        initializeACLs();
	    }
	    // An unset acl.write gives an empty list, so every applet write is refused.
	    if (writeACL == null) {
	        // Anything is okay if the acl says so.
	        return;
	    }
	
	    // Check against a list of directories which we can write.
	    String localPath = null;
	    try {
		localPath = FileIOFactory.newInstance(file).getCanonicalPath();
	    } catch (IOException e) {
		throw new AppletSecurityException("checkwrite.exception",
			e.getMessage(), file);
	    }

	    for (int i = writeACL.length; i-- > 0;) {
		if (localPath.startsWith(writeACL[i])) {
		    // Okay, it's on the list.
	            return;	
		}
	    }

            throw new AppletSecurityException("checkwrite", file, localPath);
	}
    }


    /**
     * Writes the specified string to standard error when debugging is on.
     */
    public void debug(String s) {
	if (debug) {
	    System.err.println(s);
	}
    }


    /**
     * Checks whether the nearest class loader is directly on the stack.
     */
    boolean fromApplet() {
	// True only when the frame just outside the outermost method of this class is from an applet
	// loader.
	return classLoaderDepth() == 1;
    }


    /**
     * Checks to see if a security check is in progress.
     */
    public synchronized boolean getInCheck() {
        return inCheck;
    }


    /**
     * The application can decide whether to use a different 
     * context for URL connections depending on the security 
     * context of the requester.
     */
    public Object getSecurityContext() {
	// This is the applet's code base URL. It is null when no applet frame is on the stack, and an
	// applet loader of another type throws.
	ClassLoader loader = currentClassLoader();
	if (loader == null) {
	    return null;
	} else if (loader instanceof BeAppletClassLoader) {
	    return ((BeAppletClassLoader)loader).base;
	} else {
	    // This shouldn't be an applet.
	    throw new AppletSecurityException("getsecuritycontext.unknown");
	}
    }

    
    /** 
     * Return the current ThreadGroup applet is running in.
     */
    public ThreadGroup getThreadGroup() {
	ClassLoader cl = currentClassLoader();
	// Applet code gets its loader's thread group; all other callers get the default.
	if ((cl != null) && (cl instanceof BeAppletClassLoader)) {
	    return ((BeAppletClassLoader)cl).getThreadGroup();
	}
	return super.getThreadGroup();
    }


    /**
     * Checks to see if a class loader is inside the currently
     * executing stack.
     */
    boolean inApplet() {
	return inClassLoader();
    }


    /**
     * Determines if the specified thread is contained in the
     * current thread group. This is a convenience method
     * for <code>inThreadGroup(ThreadGroup)</code>.
     * @param thread the specified thread.
     */
    protected boolean inThreadGroup(Thread thread) {
	ThreadGroup tg = thread.getThreadGroup();
	if (tg != null) {
	    return inThreadGroup(tg);
	} else {
	    // The thread has no group (it has terminated); allow it.
	    return true;
	}
    }

    /**
     * Determines if the specified thread group is within the
     * current applet's thread group.
     * @param tg the specified thread group.
     */
    protected boolean inThreadGroup(ThreadGroup tg) {
	ClassLoader cl = currentClassLoader();
	if ((cl != null) && (cl instanceof BeAppletClassLoader)) {
	    // parentOf is true for the applet's own group and its descendants. Without a
	    // BeAppletClassLoader the answer is false, so the callers refuse.
	    return ((BeAppletClassLoader)cl).getThreadGroup().parentOf(tg);
	}
	return false;
    }

    /**
     * Initializes the ACL stuff once.
     * This is done lazily.
     */
    void initializeACLs() {
	// Callers hold the lock, and initACL is set last, so the lists are read from properties once.
	readACL = parseACL(System.getProperty("acl.read"),
			   System.getProperty("acl.read.default"));
	writeACL = parseACL(System.getProperty("acl.write"),
			   System.getProperty("acl.write.default"));
	initACL = true;
    }

    String[] parseACL(String aclString, String defaultACL) {
	// Unset gives an empty list, and * gives null, which the checks treat as allowing everything.
	if (aclString == null) {
	    return new String[0];
	} else if (aclString.equals("*")) {
	    return null;
	} else {
	    Vector acl = new Vector();
	    parseACL(acl, aclString, defaultACL);
	    String[] ret = new String[acl.size()];
	    acl.copyInto(ret);
	    return ret;
	}
    }
    

    void parseACL(Vector acl, String aclString, String defaultACL) {
	// Entries are split on path.separator and kept as written, not made canonical.
	StringTokenizer st = new StringTokenizer(aclString, System.getProperty("path.separator"));
	while (st.hasMoreTokens()) {
	    String dir = st.nextToken();
	    if (dir.startsWith("~")) {
		// A leading ~ becomes user.home: with user.home /home/u, ~/tmp becomes /home/u/tmp.
		acl.addElement(System.getProperty("user.home") + dir.substring(1));
	    } else if (dir.equals("+")) {
		// Add on the default ACL stuff.
		if (defaultACL != null) {
		    // + splices in the default list. That list is parsed with no default, so a + inside it
		    // adds nothing.
		    parseACL(acl, defaultACL, null);
		}
	    } else {
		acl.addElement(dir);
	    }
	}	
    }

    /**
     * The classes of the frames on the stack, from the check method that asks (frame 0) outward;
     * the frames of this class above it are its helpers.
     */
    private Class[] frames() {
	// Index 0 is frames itself. The loop moves to the outermost frame of the run of frames of this
	// class, so depth 0 is the outermost check method here and calls from one check to another do
	// not shift depths.
	Class[] stack = getClassContext();
	int i = 0;
	while (i + 1 < stack.length && stack[i + 1] == BeAppletSecurity.class)
	    i++;
	return java.util.Arrays.copyOfRange(stack, i, stack.length);
    }

    /**
     * An applet's class loader: neither the system class loader nor one of its parents.
     */
    private static boolean isAppletLoader(ClassLoader cl) {
	// The bootstrap loader (null), the system loader and its parents are not applet loaders.
	for (ClassLoader p = ClassLoader.getSystemClassLoader(); p != null; p = p.getParent()) {
	    if (p == cl) {
		return false;
	    }
	}
	return cl != null;
    }

    /**
     * The depth of the nearest frame of a class from an applet's class loader, or -1.
     */
    private static int appletFrame(Class[] stack) {
	for (int i = 0; i < stack.length; i++) {
	    if (isAppletLoader(stack[i].getClassLoader())) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * This is the depth of the nearest applet frame as counted by frames(), or -1 when there is
     * none.
     */
    protected int classLoaderDepth() {
	return appletFrame(frames());
    }

    /**
     * The class loader of the nearest applet frame, or null.
     */
    protected ClassLoader currentClassLoader() {
	Class[] stack = frames();
	int i = appletFrame(stack);
	return i < 0 ? null : stack[i].getClassLoader();
    }

    protected boolean inClassLoader() {
	return classLoaderDepth() >= 0;
    }

    /**
     * The depth of the nearest frame of the named class, or -1.
     */
    protected int classDepth(String name) {
	Class[] stack = frames();
	for (int i = 0; i < stack.length; i++) {
	    if (stack[i].getName().equals(name)) {
		return i;
	    }
	}
	return -1;
    }

    protected boolean inClass(String name) {
	return classDepth(name) >= 0;
    }

    public void reset() {
	
	String appletMode = System.getProperty("appletviewer.security.mode");

	// An unset or unknown mode falls back to host.
	if( appletMode == null ) {
	    appletMode = "host";
	}
	if (appletMode.equals("unrestricted")) {
	    networkMode = NETWORK_UNRESTRICTED;
	} else if (appletMode.equals("none")) {
	    networkMode = NETWORK_NONE;
	} else {
	    networkMode = NETWORK_HOST;
	}

	// Save the scope for later.

	IdentityScope s = IdentityScope.getSystemScope();
	// Only an IdentityDatabase is kept; otherwise scope keeps its earlier value.
	if (s instanceof IdentityDatabase) {
	    scope = s;
	    debug("installing " + s + " as the scope for signers.");
	} else {
	    debug("no signer scope found.");
	}

	// Each reset starts an empty table of loaded classes.
	loadedClasses = new Hashtable();
    }
}
