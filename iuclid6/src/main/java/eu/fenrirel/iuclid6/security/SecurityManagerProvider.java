package eu.fenrirel.iuclid6.security;

import javax.sql.DataSource;

import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.jdbc.JdbcRealm;

/**
 * Provides the Shiro security manager that checks user names and passwords against the IUCLID database
 * (table <code>users</code>, passwords stored as SHA-256 hex).
 */
public class SecurityManagerProvider {

    /**
     * The one security manager.
     */
    private DefaultSecurityManager securityManager;

    /**
     * Set the IUCLID {@link DataSource}.
     * 
     * @param dataSource
     *            {@link DataSource}
     */
    public void setDataSource(final DataSource dataSource) {
        final JdbcRealm realm = new JdbcRealm();
        realm.setDataSource(dataSource);
        realm.setCredentialsMatcher(new HashedCredentialsMatcher(Sha256Hash.ALGORITHM_NAME));
        this.securityManager = new DefaultSecurityManager(realm);
    }

    /**
     * @return the security manager
     */
    public org.apache.shiro.mgt.SecurityManager get() {
        return this.securityManager;
    }
}
