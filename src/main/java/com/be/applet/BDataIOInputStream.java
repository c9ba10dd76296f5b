/*
 * Wraps a native data source, reached through an int handle, as an InputStream. Reads and close
 * are native, and a copy built from another stream shares the handle and adds a native reference.
 */
package com.be.applet;

import java.io.IOException;
import java.io.InputStream;

public class BDataIOInputStream extends InputStream {
    int dataIOPtr;
    int position;
    private static boolean initialized = false;

    private native void addDataIOReference();
    public int available() throws IOException { return 0; }
    public native void close() throws IOException;
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (Exception e) { };
    }

    private static native void initIDs();

    public native int read() throws IOException;

    public native int read(byte[] b, int start, int len) throws IOException;

    /**
     * Makes one read into a scratch buffer of n bytes, using the low 31 bits of n, and returns
     * that read's count, so fewer than n bytes may be skipped.
     */
    public long skip (long n) throws IOException {
        return read (new byte[(int)(n & 0x7fffffff)]);
    }

    public BDataIOInputStream(int dataIOptr) {
        synchronized (getClass()) {
            if (!initialized) {
                initIDs();
                initialized = true;
            }
        }
        this.dataIOPtr = dataIOptr;
        position = 0;
    }

    public BDataIOInputStream(BDataIOInputStream in) {
        this(in.dataIOPtr);
        addDataIOReference();
    }
}
