/*
 * Stand-in for the old VM's sun.applet.AppletThreadGroup, which JDK 17 lacks: the thread group
 * that holds the threads of the applets of one code base.
 */
package sun.applet;

public class AppletThreadGroup extends ThreadGroup {
    public AppletThreadGroup(String name) {
        super(name);
    }
}
