package com.be.applet;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import sun.applet.AppletClassEntry;
import sun.applet.AppletIOException;
import sun.applet.AppletMessageHandler;
import sun.applet.AppletThreadGroup;

/**
 * Class loader shared by all applets with the same code base; refCount counts users and release
 * drops the shared instance at zero.
 */
public class BeAppletClassLoader extends java.lang.ClassLoader {
    private static Hashtable classloaders = new Hashtable();
    private static boolean debug = false;
    Hashtable imgHash = new Hashtable();
    Hashtable audioHash = new Hashtable();
    Hashtable resourceHash = new Hashtable();
    Hashtable mimeHash = new Hashtable();
    URL base;
    BeAppletResourceLoader resources;
    AppletThreadGroup threadGroup;
    private final Object threadGroupSynchronizer = new Object();
    private int refCount = 0;
    protected boolean verboseClassLoading = false;
    protected Hashtable rawClasses = new Hashtable();
    private static AppletMessageHandler amh = new AppletMessageHandler("appletclassloader");

	protected BeAppletClassLoader(URL base) {
        this.base = base;
        resources = new BeAppletResourceLoader(this);
    }

    protected BeAppletClassLoader(URL base, BeAppletResourceLoader resources) {
        this.base = base;
        this.resources = resources;
    }

    private void debug(String s) {
        if (debug) System.err.println(s);
    }

    /**
     * Stores the bytes without defining the class; the entry is keyed by both itself and its class
     * name, and the class is defined on first lookup by name.
     */
    public AppletClassEntry defineClassFromBytes(String name, byte[] b, int off, int len) {
        SecurityManager sm = System.getSecurityManager();
        String packagename = "";
        int i = name.lastIndexOf('.');
        if (i >= 0)
            packagename = name.substring(0, i);
        if (sm != null)
            sm.checkPackageDefinition(packagename);
        AppletClassEntry entry;
        entry = new AppletClassEntry(b, off, len, name, null);
        rawClasses.put(entry, entry);
        rawClasses.put(name, entry);
        return entry;
    }
    
    void errorMsg(String s1, String s2) {
        System.err.println(amh.getMessage(s1, s2));
    }

    void errorMsg(String s1, String s2, String s3) {
        System.err.println(amh.getMessage(s1, s2, s3));
    }

    /**
     * Order is: already defined, then preloaded bytes, then fetch from the code base. Preloaded
     * bytes are removed even when defineClass fails, so a bad entry is tried only once. Load
     * failures other than ThreadDeath yield null.
     */
    private synchronized Class findClass_2(String name) {
        Class cls = findLoadedClass(name);
        if (cls != null)
            return cls;
        AppletClassEntry entry = (AppletClassEntry)rawClasses.get(name);
        if (entry != null) {
            try {
                cls = super.defineClass(entry.classBuf, entry.start, entry.len);
                if (entry.ids != null)
                    setSigners(cls, entry.ids);
            } finally {
                rawClasses.remove(name);
            }
            return cls;
        }
        verbose(amh.getMessage("findclass.verbose.findclass", Thread.currentThread().getName(), name));
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            int i = name.lastIndexOf('.');
            if (i >= 0)
                sm.checkPackageDefinition(name.substring(0, i));
        }
        // Example: a.b.C becomes a/b/C.class relative to the code base.
        String s = name.replace('.', '/');
        s = s.concat(".class");
        try {
            URL url = makeRelativeURLWithSecurity(base, s);
            verbose(amh.getMessage("findclass.verbose.openstream", url.toString(), name));
            cls = loadClass(name, url);
        } catch (Exception exception) {
        } catch (ThreadDeath threaddeath1) {
            throw threaddeath1;
        } catch (Error error) {}
        return cls;
    }

    /**
     * Each call adds one reference; every caller must call release once.
     */
    static synchronized BeAppletClassLoader getClassLoader(URL base) {
        BeAppletClassLoader acl = (BeAppletClassLoader)classloaders.get(base);
        if (acl == null) {
            acl = new BeAppletClassLoader(base);
            classloaders.put(base, acl);
        }
        acl.refCount++;
        return acl;
    }

    /**
     * The resource loader of the class loader in use for a code base, or null.
     */
    public static synchronized BeAppletResourceLoader getResourceLoader(URL base) {
        BeAppletClassLoader acl = (BeAppletClassLoader)classloaders.get(base);
        return acl == null ? null : acl.resources;
    }

    protected URL getCodeBase() {
        return base;
    }

    /**
     * System resources take precedence over code base resources; returns null when the resource
     * URL is malformed or cannot be opened.
     */
    public URL getResource(String s) {
        verbose(amh.getMessage("getresource.verbose.forname", s));
        URL url = ClassLoader.getSystemResource(s);
        if (url != null) {
            verbose(amh.getMessage("getresource.verbose.found", s));
            return url;
        }
        s = resources.getResourceAsName(s);
        try {
            url = new URL(s);
            if (!resourceExists(url))
                url = null;
        } catch (Exception exception) { url = null; }
        return url;
    }

    public InputStream getResourceAsStream(String name) {
        verbose("BeAppletClassLoader.getResourceAsStream for name: " + name);
        InputStream in = ClassLoader.getSystemResourceAsStream(name);
        if (in != null) {
            verbose(amh.getMessage("getresourceasstream.verbose", name));
            return in;
        }
        return resources.getResourceAsStream(name);
    }

    public BeAppletResourceLoader getResourceLoader() {
        return resources;
    }

    /**
     * The group is recreated if it was destroyed, so callers always get a live daemon group.
     */
    protected ThreadGroup getThreadGroup() {
        synchronized (threadGroupSynchronizer) {
            if (threadGroup == null || threadGroup.isDestroyed()) {
                threadGroup = new AppletThreadGroup(String.valueOf(base) + "-threadGroup");
                threadGroup.setDaemon(true);
            }
        }
        return threadGroup;
    }

    public Class loadClass(String s) throws ClassNotFoundException {
        return loadClass(s, true);
    }

    /**
     * Reads the whole class file into a buffer that doubles when full, e.g. 4096, 8192, 16384
     * bytes. Interruption aborts the load. Non-IO failures are reported as AppletIOException; the
     * stream is closed on every path.
     */
    private Class loadClass(String name, URL base) throws IOException {
        Class c = null;
        InputStream in = null;
        try {
            in = BrowserInterface.openURL(base);
            byte[] data = new byte[4096];
            int len = 0;
            int n;
            Thread thread = Thread.currentThread();
            boolean interrupted = false;
            while ((n = in.read(data, len, data.length - len)) >= 0) {
                if (interrupted = thread.isInterrupted())
                    break;
                len += n;
                if (len == data.length) {
                    byte[] newdata = new byte[len * 2];
                    System.arraycopy(data, 0, newdata, 0, len);
                    data = newdata;
                }
            }
            if (interrupted)
                throw new AppletIOException("loadclass.throw.interrupted", base);
            c = defineClass(name, data, 0, len);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new AppletIOException("loadclass.throw.notloaded", base);
        } finally {
            if (in != null)
                in.close();
        }
        return c;
    }

    /**
     * System classes win over code base classes, so an applet cannot replace them. A
     * ClassNotFoundException is thrown instead of returning null.
     */
    protected Class loadClass(String s, boolean flag) throws ClassNotFoundException {
        Class cls = findLoadedClass(s);
        if (cls == null) {
            SecurityManager securitymanager = System.getSecurityManager();
            if (securitymanager != null) {
                int i = s.lastIndexOf('.');

                if (i >= 0)
                    securitymanager.checkPackageAccess(s.substring(0, i));
            }
            try {
                return findSystemClass(s);
            } catch (ClassNotFoundException  classnotfoundexception) {}
            cls = findClass_2(s);
        }
        if (cls == null)
            throw new ClassNotFoundException(s);
        if (flag)
            resolveClass(cls);

        return cls;
    }

    /**
     * Accepts a/b/C.class, a.b.C.class, a.b.C.java or a.b.C. A name with a slash keeps its own
     * suffix. A .class or .java suffix is dropped and .class is used. Otherwise the whole name is
     * tried with .class, then split at the last dot.
     */
    Class loadCode(String s) throws ClassNotFoundException {
        debug("AppletClassLoader(" + base.toString() + ").loadCode(" + s + ")");
        String s1 = ".class", s2 = ".java";
        int i = s.lastIndexOf('.');
        String s3 = "";
        if (i != -1) s3 = s.substring(i);
        if (i != -1 && s.indexOf('/') != -1) {
            String s4 = s.substring(0, i);
            s = s4.replace('/','.');
            try {
                return loadCode(s4, s3, s);
            } catch (IOException ioexception) {
                throw new ClassNotFoundException(s);
            }
        }
        if (s3.equals(s2) || s3.equals(s1)) {
            String s4 = s.substring(0, i).replace('.','/');
            String s5 = s1;
            s = s4.replace('/','.');
            try {
                return loadCode(s4, s5, s);
            } catch (IOException ioexception) {
                throw new ClassNotFoundException(s);
            }
        }
        String s4 = s.replace('.','/');
        String s5 = s1;
        s = s4.replace('/','.');
        try {
            return loadCode(s4, s5, s);
        } catch (IOException | ClassNotFoundException _ex) {
            try {
                // With no dot, i becomes the length, so the suffix is empty and the full name is
                // tried as the path.
                if (i < 0)
                    i = s.length();
                s4 = s.substring(0, i).replace('.','/');
                s5 = s.substring(i);
                s = s4.replace('/','.');
                return  loadCode(s4, s5, s);
            } catch (IOException | ClassNotFoundException exception) {
                try {
                    s4 = s.substring(0, i).replace('.','/');
                    s5 = s.substring(i);
                    s = s.replace('/','.');
                    return loadCode(s4, s5, s);
                } catch (IOException ioexception) {
                    throw new ClassNotFoundException(s);
                }
            }
        }
    }

    /**
     * Same lookup order as findClass_2, but with access checks. ClassFormatError and other non-IO
     * failures are logged and give null. IOException and ThreadDeath are rethrown.
     */
    private synchronized Class loadCode(String s, String s1, String s2) throws ClassNotFoundException, IOException {
        Class class1 = findLoadedClass(s2);
        if (class1 != null)
            return class1;
        AppletClassEntry entry = (AppletClassEntry)rawClasses.get(s2);
        if (entry != null) {
            try {
                class1 = super.defineClass(entry.classBuf, entry.start, entry.len);
                if (entry.ids != null)
                    setSigners(class1, entry.ids);
            } finally {
                rawClasses.remove(s2);
            }
            return class1;
        }
        SecurityManager securitymanager = System.getSecurityManager();
        if (securitymanager != null) {
            int i = s2.lastIndexOf('.');
            if (i >= 0)
                securitymanager.checkPackageAccess(s2.substring(0, i));
        }
        try {
            return findSystemClass(s2);
        } catch (ClassNotFoundException e) {
            // Ignore
        }
        try {
            URL url = makeRelativeURLWithSecurity(base, s + s1);
            verbose(amh.getMessage("loadcode.verbose", url.toString(), s2));
            class1 = loadClass(s2, url);
        } catch (ClassFormatError classformaterror) {
            errorMsg("fileformat", s2);
        } catch (IOException ioexception) {
            throw ioexception;
        } catch (Exception exception) {
            errorMsg("fileexception", exception.toString(), s2);
        } catch (ThreadDeath threaddeath1) {
            errorMsg("filedeath", s2);
            throw threaddeath1;
        } catch (Error error) {
            errorMsg("fileerror", error.toString(), s2);
        }
        if (class1 != null)
            resolveClass(class1);
        return class1;
    }

    /**
     * The resolved URL must keep the base's protocol, host and port; if the base has no host,
     * neither may the result. Otherwise a SecurityException is thrown.
     */
    static URL makeRelativeURLWithSecurity(URL url, String s) throws MalformedURLException {
        URL url1 = new URL(url, s);
        String s2 = url.getHost();
        String s1 = url1.getHost();
        if (url.getProtocol().equals(url1.getProtocol()) && (s2 != null || s1 == null) && (s2 == null || s2.equals(s1)) && url.getPort() == url1.getPort())
            return url1;
        throw new SecurityException("illegal relative URL");
    }

    /**
     * The cached resources are cleared only when the last reference is released; returns true in
     * that case.
     */
    boolean release() {
        synchronized(getClass()) {
            refCount--;
            if (refCount == 0) {
                classloaders.remove(base);
                imgHash.clear();
                audioHash.clear();
                resourceHash.clear();
                mimeHash.clear();
                rawClasses.clear();
            }
            return refCount == 0;
        }
    }

    /**
     * A null stream makes close throw, and that is also reported as false.
     */
    private boolean resourceExists(URL url) {
        boolean flag = false;
        try {
            InputStream inputstream = BrowserInterface.openURL(url);
            flag = inputstream != null;
            inputstream.close();
        } catch (Exception exception) {
            flag = false;
        }
        return flag;
    }

    private void verbose(String s) {
        if (verboseClassLoading)
            System.out.println(s);
    }
}
