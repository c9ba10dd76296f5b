/*
 * Stand-in for the old VM's sun.security.provider.IdentityDatabase, which JDK 17 lacks: the
 * system's scope of signers. It holds none.
 */
package sun.security.provider;

import sun.pjava.security.IdentityScope;

public class IdentityDatabase extends IdentityScope {
}
