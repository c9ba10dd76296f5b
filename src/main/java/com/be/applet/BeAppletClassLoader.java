/*
 * Loads applet classes and resources for one code base URL, with loaders shared per base through a
 * reference-counted static table. getClassLoader hands a loader out and release gives it back,
 * clearing its caches when the count reaches zero. Class lookup tries already-loaded classes, then
 * system classes, then raw bytes handed in by defineClassFromBytes, and finally fetches a .class
 * file relative to the base. Class fetches go through makeRelativeURLWithSecurity and
 * BrowserInterface.openURL, so they stay on the base's protocol, host and port.
 */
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

public class BeAppletClassLoader extends java.lang.ClassLoader {
    /**
     * Maps a code base URL to its shared loader; getClassLoader adds entries and release removes
     * them when the count reaches zero.
     */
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
    /**
     * Number of getClassLoader calls not yet matched by release.
     */
    private int refCount = 0;
    protected boolean verboseClassLoading = false;
    /**
     * Class bytes registered by defineClassFromBytes, keyed both by name and by the entry itself;
     * they are defined lazily on first lookup.
     */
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
     * Only records the bytes; the class is defined when findAppletClass or loadCode first asks for
     * the name. The package check runs before anything is stored, so a refused package leaves no
     * entry. For "a.b.C" the package checked is "a.b", and a name with no dot checks the empty
     * package.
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
    
    void errorMsg(String key, String arg) {
        System.err.println(amh.getMessage(key, arg));
    }

    void errorMsg(String key, String arg1, String arg2) {
        System.err.println(amh.getMessage(key, arg1, arg2));
    }

    /**
     * Registered bytes are consumed once: the name key is removed in finally even when defineClass
     * throws, so a bad entry is not retried. Otherwise the .class file is fetched from the base,
     * and any Exception or Error other than ThreadDeath is dropped, leaving null for loadClass to
     * turn into ClassNotFoundException.
     */
    private synchronized Class findAppletClass(String name) {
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
        // For "a.b.C" this builds "a/b/C.class", resolved against the base URL.
        String path = name.replace('.', '/');
        path = path.concat(".class");
        try {
            URL url = makeRelativeURLWithSecurity(base, path);
            verbose(amh.getMessage("findclass.verbose.openstream", url.toString(), name));
            cls = loadClass(name, url);
        } catch (Exception exception) {
        } catch (ThreadDeath threadDeath) {
            throw threadDeath;
        } catch (Error error) {}
        return cls;
    }

    /**
     * Each call counts as one reference and must be paired with release, or the loader and its
     * caches stay in the table.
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
     * System resources win; otherwise the resource loader turns the name into a URL string, and
     * that URL is opened once to confirm it exists. A malformed string or a failed open yields
     * null.
     */
    public URL getResource(String name) {
        verbose(amh.getMessage("getresource.verbose.forname", name));
        URL url = ClassLoader.getSystemResource(name);
        if (url != null) {
            verbose(amh.getMessage("getresource.verbose.found", name));
            return url;
        }
        name = resources.getResourceAsName(name);
        try {
            url = new URL(name);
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
     * A daemon group is destroyed automatically once its last thread ends, so the group is rebuilt
     * on demand whenever it is found destroyed.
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
     * Reads the whole stream into a buffer that doubles when full, e.g. from 4096 to 8192 bytes
     * once the first 4096 arrive, so each read fills the remaining space. An interrupt seen after
     * a read stops the loop and throws before defineClass. IOExceptions pass through, while any
     * other throwable, including a ClassFormatError from defineClass, becomes an
     * AppletIOException. The stream is closed in every case.
     */
    private Class loadClass(String name, URL url) throws IOException {
        Class c = null;
        InputStream in = null;
        try {
            in = BrowserInterface.openURL(url);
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
                throw new AppletIOException("loadclass.throw.interrupted", url);
            c = defineClass(name, data, 0, len);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new AppletIOException("loadclass.throw.notloaded", url);
        } finally {
            if (in != null)
                in.close();
        }
        return c;
    }

    /**
     * Package access is checked, then the system class path is asked, and only then
     * findAppletClass, so a name found on the system path is never taken from the code base.
     */
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class cls = findLoadedClass(name);
        if (cls == null) {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                int i = name.lastIndexOf('.');

                if (i >= 0)
                    sm.checkPackageAccess(name.substring(0, i));
            }
            try {
                return findSystemClass(name);
            } catch (ClassNotFoundException  e) {}
            cls = findAppletClass(name);
        }
        if (cls == null)
            throw new ClassNotFoundException(name);
        if (resolve)
            resolveClass(cls);

        return cls;
    }

    /**
     * Accepts names like "a/b/C.class", "a.b.C.class", "a.b.C.java" or "a.b.C" and tries file
     * layouts in turn. For "a/b/C.class" the path is "a/b/C" with the given suffix, while the
     * ".java" and ".class" dotted forms both fetch "a/b/C.class".
     */
    Class loadCode(String name) throws ClassNotFoundException {
        debug("AppletClassLoader(" + base.toString() + ").loadCode(" + name + ")");
        String classSuffix = ".class", javaSuffix = ".java";
        int i = name.lastIndexOf('.');
        String suffix = "";
        if (i != -1) suffix = name.substring(i);
        if (i != -1 && name.indexOf('/') != -1) {
            String path = name.substring(0, i);
            name = path.replace('/','.');
            try {
                return loadCode(path, suffix, name);
            } catch (IOException ioexception) {
                throw new ClassNotFoundException(name);
            }
        }
        if (suffix.equals(javaSuffix) || suffix.equals(classSuffix)) {
            String path = name.substring(0, i).replace('.','/');
            name = path.replace('/','.');
            try {
                return loadCode(path, classSuffix, name);
            } catch (IOException ioexception) {
                throw new ClassNotFoundException(name);
            }
        }
        // The plain dotted name is tried first, so "pkg.Foo" fetches "pkg/Foo.class". On failure
        // the text after the last dot becomes the suffix, giving path "pkg", suffix ".Foo" and
        // class name "pkg". A name without dots, such as "Foo", is retried as path "Foo" with an
        // empty suffix.
        String path = name.replace('.','/');
        String fileSuffix = classSuffix;
        name = path.replace('/','.');
        try {
            return loadCode(path, fileSuffix, name);
        } catch (IOException | ClassNotFoundException _ex) {
            try {
                if (i < 0)
                    i = name.length();
                path = name.substring(0, i).replace('.','/');
                fileSuffix = name.substring(i);
                name = path.replace('/','.');
                return  loadCode(path, fileSuffix, name);
            } catch (IOException | ClassNotFoundException exception) {
                // The last try reuses the name as changed by the second attempt. It turns an
                // IOException into ClassNotFoundException, while a ClassNotFoundException from it
                // propagates unchanged.
                try {
                    path = name.substring(0, i).replace('.','/');
                    fileSuffix = name.substring(i);
                    name = name.replace('/','.');
                    return loadCode(path, fileSuffix, name);
                } catch (IOException ioexception) {
                    throw new ClassNotFoundException(name);
                }
            }
        }
    }

    /**
     * Same lookup order as findAppletClass, but with access checks. ClassFormatError and other
     * non-IO failures are logged and give null. IOException and ThreadDeath are rethrown.
     */
    private synchronized Class loadCode(String path, String suffix, String name) throws ClassNotFoundException, IOException {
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
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            int i = name.lastIndexOf('.');
            if (i >= 0)
                sm.checkPackageAccess(name.substring(0, i));
        }
        try {
            return findSystemClass(name);
        } catch (ClassNotFoundException e) {
            // Ignore
        }
        try {
            URL url = makeRelativeURLWithSecurity(base, path + suffix);
            verbose(amh.getMessage("loadcode.verbose", url.toString(), name));
            cls = loadClass(name, url);
        } catch (ClassFormatError classformaterror) {
            errorMsg("fileformat", name);
        } catch (IOException ioexception) {
            throw ioexception;
        } catch (Exception exception) {
            errorMsg("fileexception", exception.toString(), name);
        } catch (ThreadDeath threadDeath) {
            errorMsg("filedeath", name);
            throw threadDeath;
        } catch (Error error) {
            errorMsg("fileerror", error.toString(), name);
        }
        // Classes that were already loaded or defined from registered bytes returned earlier and
        // skip this resolveClass call.
        if (cls != null)
            resolveClass(cls);
        return cls;
    }

    static URL makeRelativeURLWithSecurity(URL base, String spec) throws MalformedURLException {
        URL url = new URL(base, spec);
        String baseHost = base.getHost();
        String host = url.getHost();
        if (base.getProtocol().equals(url.getProtocol()) && (baseHost != null || host == null) && (baseHost == null || baseHost.equals(host)) && base.getPort() == url.getPort())
            return url;
        throw new SecurityException("illegal relative URL");
    }

    /**
     * Drops one reference; at zero the loader leaves the shared table and its caches and pending
     * class bytes are emptied. Returns true only on that last release.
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
     * Any failure to open reports false, including a null stream, which makes close throw.
     */
    private boolean resourceExists(URL url) {
        boolean exists = false;
        try {
            InputStream in = BrowserInterface.openURL(url);
            exists = in != null;
            in.close();
        } catch (Exception exception) {
            exists = false;
        }
        return exists;
    }

    /**
     * Prints only when verboseClassLoading is set.
     */
    private void verbose(String s) {
        if (verboseClassLoading)
            System.out.println(s);
    }
}
