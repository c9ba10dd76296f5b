/*
 * Stand-in for the old VM's sun.applet.AppletClassEntry, which JDK 17 lacks: the bytes of one
 * class read from an applet's JAR, kept until the class loader defines the class.
 */
package sun.applet;

public class AppletClassEntry {
    public byte[] classBuf;
    public int start;
    public int len;
    public String name;
    public Object[] ids;

    public AppletClassEntry(byte[] classBuf, int start, int len, String name, Object[] ids) {
        this.classBuf = classBuf;
        this.start = start;
        this.len = len;
        this.name = name;
        this.ids = ids;
    }
}
