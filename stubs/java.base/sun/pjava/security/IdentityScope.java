/*
 * Stand-in for the old VM's sun.pjava.security.IdentityScope, which JDK 17 lacks: the scope of
 * known signers. The system's scope is an IdentityDatabase, made on first request.
 */
package sun.pjava.security;

import sun.security.provider.IdentityDatabase;

public abstract class IdentityScope {
    private static IdentityScope systemScope;

    public static synchronized IdentityScope getSystemScope() {
        if (systemScope == null)
            systemScope = new IdentityDatabase();
        return systemScope;
    }
}
