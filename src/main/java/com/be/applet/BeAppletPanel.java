package com.be.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The panel that hosts one applet of a page, and the applet's stub. Its run thread, in the
 * thread group of the code base's class loader, handles the events that the context sends:
 * 1 load, 2 init, 3 start, 4 stop, 5 destroy, 0 dispose and 6 quit, which ends the thread.
 */
public class BeAppletPanel extends Panel implements AppletStub, Runnable {
    static final int DISPOSE = 0;
    static final int LOAD = 1;
    static final int INIT = 2;
    static final int START = 3;
    static final int STOP = 4;
    static final int DESTROY = 5;
    static final int QUIT = 6;

    BrowserInterface browser;
    BeAppletContext context;
    BeAppletClassLoader loader;
    private URL documentBase;
    private URL codeBase;
    private Applet applet;
    private Thread runThread;
    private Vector events = new Vector();
    /** the last event that took effect; -1 before the applet is loaded */
    private int status = -1;
    private boolean loading = false;

    /**
     * Loads and inits the applet in the background; the browser then starts it through the
     * context.
     */
    public BeAppletPanel(BeAppletContext context, BrowserInterface browser) {
        this.context = context;
        this.browser = browser;
        documentBase = browser.getDocumentURL();
        String cb = getAttribute("codebase");
        try {
            // The code base is a folder: the document's own when the tag names none.
            codeBase = new URL(documentBase, cb == null ? "." : cb.endsWith("/") ? cb : cb + "/");
        } catch (MalformedURLException e) {
            browser.showStatus("Bad code base " + cb + ": " + e);
            codeBase = documentBase;
        }
        loader = BeAppletClassLoader.getClassLoader(codeBase);
        setLayout(new BorderLayout());
        // The thread is in the loader's thread group, so the applet's own threads fall in that
        // group too.
        runThread = new Thread(loader.getThreadGroup(), this, "applet-" + getAttribute("code"));
        runThread.start();
        // These are only queued; the run thread handles them after the constructor returns, in the
        // order they were sent.
        sendEvent(LOAD);
        sendEvent(INIT);
    }

    public String getAttribute(String name) {
        return (String)browser.getAttributes().get(name);
    }

    public Applet getApplet() {
        return applet;
    }

    public Thread getAppletRunThread() {
        return runThread;
    }

    public synchronized void sendEvent(int id) {
        events.addElement(new Integer(id));
        notifyAll();
    }

    /**
     * Events are taken oldest first, so the lifecycle calls keep the order in which they were
     * sent.
     */
    private synchronized int getNextEvent() throws InterruptedException {
        while (events.isEmpty())
            wait();
        Integer id = (Integer)events.elementAt(0);
        events.removeElementAt(0);
        return id.intValue();
    }

    /**
     * Interrupts the run thread while it loads the applet's classes.
     */
    public synchronized void stopLoading() {
        if (loading)
            runThread.interrupt();
    }

    public void run() {
        while (true) {
            int id;
            try {
                id = getNextEvent();
            } catch (InterruptedException e) {
                // An interrupt while waiting for an event is ignored; only QUIT ends the thread.
                continue;
            }
            try {
                switch (id) {
                case LOAD:
                    // Each case checks status first, so a duplicate or out-of-order event does
                    // nothing. For example, a second START while started is skipped.
                    if (status == -1)
                        load();
                    break;
                case INIT:
                    if (status == LOAD) {
                        applet.init();
                        status = INIT;
                    }
                    break;
                case START:
                    if (status == INIT || status == STOP) {
                        applet.start();
                        status = START;
                    }
                    break;
                case STOP:
                case DESTROY:
                    // DESTROY falls in here, so a started applet is always stopped before it is
                    // destroyed.
                    if (status == START) {
                        // Status is set before the call, so isActive is false even when the
                        // applet's stop throws.
                        status = STOP;
                        applet.stop();
                    }
                    if (id == DESTROY && (status == INIT || status == STOP)) {
                        status = DESTROY;
                        applet.destroy();
                    }
                    break;
                case DISPOSE:
                    // Works from any status, and only once.
                    if (status != DISPOSE) {
                        status = DISPOSE;
                        removeAll();
                        loader.release();
                    }
                    break;
                case QUIT:
                    return;
                }
            } catch (Throwable t) {
                // Any failure, load included, is shown and the thread goes on. A failed load
                // leaves status -1, so INIT and START are then skipped.
                browser.showStatus("Applet " + getAttribute("code") + " failed: " + t);
            }
        }
    }

    /**
     * Loads the JARs that the archive attribute names, then the class that the code attribute
     * names, from them or the code base, and shows the applet in the panel.
     */
    private void load() throws Exception {
        String code = getAttribute("code");
        String archive = getAttribute("archive");
        // The names are comma-separated and trimmed. A JAR that fails is reported, and the others
        // and the code base still serve.
        for (StringTokenizer st = new StringTokenizer(archive == null ? "" : archive, ","); st.hasMoreTokens(); ) {
            String jar = st.nextToken().trim();
            try {
                loader.getResourceLoader().loadJar(codeBase, jar);
            } catch (Exception e) {
                browser.showStatus("Archive " + jar + " not loaded: " + e);
            }
        }
        Class c = null;
        boolean interrupted;
        // The flag is set under the same lock as stopLoading, so an interrupt is sent only while
        // loadCode runs.
        synchronized (this) {
            loading = true;
        }
        try {
            c = loader.loadCode(code);
        } catch (ClassNotFoundException e) {
        } finally {
            synchronized (this) {
                loading = false;
                // This also clears the interrupt, so a late one does not disturb the next wait for
                // events.
                interrupted = Thread.interrupted();
            }
        }
        if (c == null)
            throw interrupted ? new InterruptedException("loading interrupted") : new ClassNotFoundException(code);
        applet = (Applet)c.newInstance();
        applet.setStub(this);
        add("Center", applet);
        validate();
        // Set only once the applet is in the panel; until then INIT is ignored.
        status = LOAD;
    }

    public boolean isActive() {
        return status == START;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    /**
     * Parameter names are not case-sensitive; the browser gives them in lower case.
     */
    public String getParameter(String name) {
        // LifeApplet asks for "Text" and still gets the text parameter.
        return (String)browser.getParameters().get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return context;
    }

    public void appletResize(int width, int height) {
        setSize(width, height);
    }
}
