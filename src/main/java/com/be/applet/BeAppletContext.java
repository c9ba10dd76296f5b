/*
 * Serves as the AppletContext for a group of applet panels identified by an int id; getContext
 * keeps contexts in a static table and removeContext drops them. Lifecycle methods walk the panel
 * list and send START, STOP, DESTROY, DISPOSE and QUIT events. Browser-facing calls such as
 * showDocument and showStatus go through the first panel's browser. Building the first context
 * runs initialize, which fills in system properties and installs BeAppletSecurity as the security
 * manager.
 */
package com.be.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class BeAppletContext implements AppletContext {
    /**
     * Contexts keyed by Integer id; lookups and changes go through static synchronized methods.
     */
    private static Hashtable appletContexts = new Hashtable();
    /**
     * Named streams shared among the applets of this context.
     */
    private Hashtable streams = new Hashtable();
    private Vector appletPanels;
    private int contextID;
    private static boolean initialized = false;

    /**
     * Only reached through getContext, whose class lock keeps two first constructions from running
     * initIDs and initialize at the same time.
     */
    private BeAppletContext(int id) {
        appletPanels = new Vector();
        contextID = id;
        if (!initialized) {
            initIDs();
            initialize();
        }
    }

    /**
     * The new panel is tracked so lifecycle calls, getApplet and the browser-facing methods can
     * reach it.
     */
    public synchronized BeAppletPanel createApplet(BrowserInterface bi) {
        BeAppletPanel ap = new BeAppletPanel(this, bi);
        appletPanels.addElement(ap);
        return ap;
    }

    /**
     * Each panel is sent DESTROY, DISPOSE and QUIT in that order. The loop then waits up to 5
     * seconds for its run thread before moving on, so shutdown can take 5 seconds per applet.
     */
    public synchronized void destroyAllApplets() {
        for (Enumeration e = appletPanels.elements();
             e.hasMoreElements() ; ) {
            BeAppletPanel a = (BeAppletPanel) e.nextElement();
            a.sendEvent (BeAppletPanel.DESTROY);
            a.sendEvent (BeAppletPanel.DISPOSE);
            a.sendEvent (BeAppletPanel.QUIT);
            try {
                a.getAppletRunThread().join(5000); // wait for 5 seconds.
            } catch (InterruptedException e2) {}
        }
        // All panels are removed and the context is unregistered, so a later getContext with the
        // same id builds a new one.
        appletPanels.removeAllElements();
        BeAppletContext.removeContext(contextID);
    }

    /**
     * Only the first panel identical to ap is handled, and the loop stops right after
     * removeElement so the enumeration is not advanced over the changed Vector. Removing the last
     * panel also drops this context from the static table.
     */
    public synchronized void destroyApplet(BeAppletPanel ap) {
        for (Enumeration e = appletPanels.elements();
             e.hasMoreElements() ; ) {
            BeAppletPanel a = (BeAppletPanel) e.nextElement();
            if (a == ap) {
                a.sendEvent (BeAppletPanel.DESTROY);
                a.sendEvent (BeAppletPanel.DISPOSE);
                a.sendEvent (BeAppletPanel.QUIT);
                try {
                    a.getAppletRunThread().join(5000); // wait for 5 seconds.
                } catch (InterruptedException e2){}
                appletPanels.removeElement(a);
                if (appletPanels.size() == 0)
                    BeAppletContext.removeContext(contextID);
                break;
            }
        }
    }

    /**
     * Matches the panel's "name" attribute exactly and returns null when no panel matches.
     */
    public synchronized Applet getApplet(String name) {
        for (Enumeration e = appletPanels.elements();
             e.hasMoreElements() ; ) {
            BeAppletPanel a = (BeAppletPanel) e.nextElement();
            String nm = a.getAttribute("name");
            if (name.equals(nm)) {
                return a.getApplet();
            }
        }
        return null;
    }

    public synchronized Enumeration getApplets() {
        Vector applets = new Vector();
        for (Enumeration e = appletPanels.elements();
             e.hasMoreElements() ; ) {
            BeAppletPanel a = (BeAppletPanel) e.nextElement();
            applets.addElement(a.getApplet());
        }
        return applets.elements();
    }

    /**
     * Creates and registers a context the first time an id is seen; later calls with that id get
     * the same object until removeContext.
     */
    public static synchronized BeAppletContext getContext(int id) {
        Integer k = new Integer(id);
        BeAppletContext ac = (BeAppletContext) appletContexts.get(k);
        if (ac == null) {
            ac = new BeAppletContext(id);
            appletContexts.put(k, ac);
        }
        return ac;
    }

    private static native void initIDs();

    /**
     * The guard makes a second call do nothing. Properties are set before the security manager is
     * installed, because once one is installed System.setProperties is subject to its permission
     * check.
     */
    static void initialize() {
        if (initialized) return;
        initialized = true;

        Properties props = System.getProperties();
        props.put("acl.read", "+");
        props.put("acl.read.default", "");
        props.put("acl.write", "+");
        props.put("acl.write.default", "");
        props.put("browser", BrowserInterface.getBrowserName());
        props.put("browser.version", BrowserInterface.getBrowserVersion());
        props.put("browser.vendor", BrowserInterface.getBrowserVendor());

        // URL protocol handlers are looked up in this package.
        props.put("java.protocol.handler.pkgs", "com.be.applet");
        props.put("package.restrict.access.sun", "true");
        props.put("package.restrict.access.com.be", "true");
        props.put("package.restrict.definition.java", "true");
        props.put("package.restrict.definition.sun", "true");
        props.put("package.restrict.definition.com.be", "true");

        props.put("java.version.applet", "true");
        props.put("java.vendor.applet", "true");
        props.put("java.vendor.url.applet", "true");
        props.put("java.class.version.applet", "true");
        props.put("os.name.applet", "true");
        props.put("os.version.applet", "true");
        props.put("os.arch.applet", "true");
        props.put("file.separator.applet", "true");
        props.put("path.separator.applet", "true");
        props.put("line.separator.applet", "true");
        props.put("trustProxy", "true");

        // Unrestricted mode when the PJCK system property is set.
        if (Boolean.getBoolean("PJCK")) {
            props.put("appletviewer.security.mode", "unrestricted");
            props.put("appletviewer.security.allowSuspend", "true");
        }
        System.setProperties(props);

        // Install the applet security manager.
        System.setSecurityManager(new BeAppletSecurity());
    }

    public static synchronized void removeContext(int id) {
        Integer k = new Integer(id);
        appletContexts.remove(k);
    }

    public void showDocument(URL url) {
        showDocument(url, null);
    }

    /**
     * Does nothing when there are no panels; otherwise the first panel's browser handles the
     * request.
     */
    public void showDocument(URL url, String target) {
        if (appletPanels.size() > 0) {
            BeAppletPanel a = (BeAppletPanel)appletPanels.elementAt(0);
            a.browser.showDocument(url, target);
        }
    }

    /**
     * Images and audio clips come through the first panel's class loader, which caches them.
     */
    public Image getImage(URL url) {
        // Requires at least one panel; with none, elementAt(0) throws
        // ArrayIndexOutOfBoundsException.
        return ((BeAppletPanel)appletPanels.elementAt(0)).loader.getResourceLoader().getImage(url);
    }

    public AudioClip getAudioClip(URL url) {
        return ((BeAppletPanel)appletPanels.elementAt(0)).loader.getResourceLoader().getAudioClip(url);
    }

    /**
     * A null stream removes the key.
     */
    public void setStream(String key, InputStream stream) {
        // Hashtable rejects null values, so a null stream becomes a removal.
        if (stream == null)
            streams.remove(key);
        else
            streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return (InputStream)streams.get(key);
    }

    /**
     * Iterates the live key set, so keys added or removed by setStream show up in it.
     */
    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }

    public void showStatus(String status) {
        if (appletPanels.size() > 0) {
            BeAppletPanel a = (BeAppletPanel)appletPanels.elementAt(0);
            a.browser.showStatus(status);
        }
    }
	
    /**
     * Only panels that are not already active are sent START.
     */
    public synchronized void startAllApplets() {
        for (Enumeration e = appletPanels.elements();
             e.hasMoreElements() ; ) {
            BeAppletPanel a = (BeAppletPanel) e.nextElement();
            if (!a.isActive()) {
                a.sendEvent(BeAppletPanel.START);
            }
        }
    }
    /**
     * Unlike startAllApplets, this sends START even if the panel is already active; a panel not in
     * this context is ignored.
     */
    public synchronized void startApplet(BeAppletPanel ap) {
        for (Enumeration e = appletPanels.elements();
             e.hasMoreElements() ; ) {
            BeAppletPanel a = (BeAppletPanel) e.nextElement();
            if (a == ap) {
                a.sendEvent(BeAppletPanel.START);
                return;
            }
        }
    }
    /**
     * Loading is stopped for every panel, but only active ones are sent STOP.
     */
    public synchronized void stopAllApplets() {
        for (Enumeration e = appletPanels.elements();
             e.hasMoreElements() ; ) {
            BeAppletPanel a = (BeAppletPanel) e.nextElement();
            a.stopLoading();
            if (a.isActive()) {
                a.sendEvent(BeAppletPanel.STOP);
            }
        }
    }
    /**
     * Sends STOP whether or not the panel is active, unlike stopAllApplets.
     */
    public synchronized void stopApplet(BeAppletPanel ap) {
        for (Enumeration e = appletPanels.elements();
             e.hasMoreElements() ; ) {
            BeAppletPanel a = (BeAppletPanel) e.nextElement();
            if (a == ap) {
                a.stopLoading();
                a.sendEvent(BeAppletPanel.STOP);
                return;
            }
        }
    }
}
