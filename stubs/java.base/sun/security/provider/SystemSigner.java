/*
 * Stand-in for the old VM's sun.security.provider.SystemSigner, which JDK 17 lacks: a known
 * signer that is trusted or not.
 */
package sun.security.provider;

public class SystemSigner extends SystemIdentity {
    public SystemSigner(boolean trusted) {
        super(trusted);
    }
}
