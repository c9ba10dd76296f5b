/*
 * Stand-in for the old VM's sun.security.provider.SystemIdentity, which JDK 17 lacks: a known
 * identity that is trusted or not.
 */
package sun.security.provider;

public class SystemIdentity {
    private final boolean trusted;

    public SystemIdentity(boolean trusted) {
        this.trusted = trusted;
    }

    public boolean isTrusted() {
        return trusted;
    }
}
