/*
 * Runs an in-memory LDAP directory on the loopback address holding two people and two groups,
 * registers it as domain rcdir through the API, creates a matching LDAP user, and logs in through
 * a server connection's AuthContext. The directory must be listening before the domain row is
 * written with its port. The user must be committed, by syncing both clients, before any login.
 * The finally block drops the cached LdapSession for rcdir, the domain row and the directory, so a
 * rerun starts from nothing.
 */
package com.brinonix.services.server.api;

import static com.brinonix.services.server.api.ServerHarness.map;
import static com.brinonix.services.server.api.ServerHarness.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.TreeSet;

import org.junit.Test;

import com.brinonix.services.common.api.APIClient;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.LdapDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.common.io.IBufferedConnection;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.ldap.LdapSession;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;

/**
 * Login of an LDAP user against a directory on localhost, through a domain made over the API and
 * the login AuthCommands runs after its licence check (which stays in force).
 */
public class LdapLoginTest {

    /**
     * People entries are searched under PEOPLE and group entries under GROUPS, matching the search
     * bases set on the domain below.
     */
    static final String PEOPLE = "ou=people,dc=rc", GROUPS = "ou=groups,dc=rc";

    @Test
    public void directoryLogin() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=rc");
        cfg.addAdditionalBindCredentials("cn=admin", "secret");
        // Searches need a bind, so lookups only work with the admin credentials configured on the
        // domain.
        cfg.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.SEARCH));
        // Port 0 lets the system choose a free port; getListenPort reads it back for the HOST
        // property.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
        ds.add("dn: dc=rc", "objectClass: domain", "dc: rc");
        ds.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        ds.add("dn: " + GROUPS, "objectClass: organizationalUnit", "ou: groups");
        // Both people get the password "good", which the login checks below rely on.
        for (String u : new String[] {"lda", "ldb"}) {
            ds.add("dn: uid=" + u + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + u, "cn: " + u, "sn: " + u, "userPassword: good");
        }
        // lda belongs to devs and ops, ldb only to ops; the group assertions at the end expect
        // exactly this.
        ds.add("dn: cn=devs," + GROUPS, "objectClass: groupOfNames", "cn: devs", "member: uid=lda," + PEOPLE);
        ds.add("dn: cn=ops," + GROUPS, "objectClass: groupOfNames", "cn: ops", "member: uid=lda," + PEOPLE, "member: uid=ldb," + PEOPLE);
        ds.startListening();
        // Removes rows left by an earlier run before new ones are written.
        sql("DELETE FROM bf_ldap WHERE bf_domain = 'rcdir'");
        sql("DELETE FROM bf_users WHERE bf_login IN ('lda', 'ldb')");
        try (APIClient root = ServerHarness.user(1); APIClient sys = ServerHarness.system()) {
            LdapDBO d = new LdapDBO();
            d.setDomain("rcdir");
            LdapDBO.LdapProperty.HOST.set(d, "localhost:" + ds.getListenPort());
            LdapDBO.LdapProperty.ADMIN_CN.set(d, "cn=admin");
            // The admin password is stored through bf_encrypt, the same way user passwords are set
            // in these tests.
            LdapDBO.LdapProperty.ADMIN_PASSWORD.set(d, TextUtils.bf_encrypt("secret"));
            LdapDBO.LdapProperty.SEARCH_BASE.set(d, PEOPLE);
            // Both filters hold a placeholder; the lookups for lda, ldb and nobody below depend on
            // these patterns matching the uid and member attributes written above.
            LdapDBO.LdapProperty.UNIQUE_IDENTIFIER.set(d, "(uid=%)");
            LdapDBO.LdapProperty.GROUPNAME.set(d, "memberOf");
            LdapDBO.LdapProperty.GROUP_SEARCH_BASE.set(d, GROUPS);
            LdapDBO.LdapProperty.GROUP_UNIQUE_IDENTIFIER.set(d, "(member=%dn%)");
            root.call(1809, map("ldap.DBO", d.toArray()));
            UserDBO u = new UserDBO();
            u.setName("Lda");
            u.setLogin("lda");
            u.setLdap(true);
            // The LDAP user is created through the SYSTEM client and gets no password of its own;
            // the directory's password is the one checked at login.
            u = new UserDBO().fromArray((Object[]) sys.call(529, map("user.DBO", u.toArray())).get("user.DBO"));
            ServerHarness.sync(root);
            ServerHarness.sync(sys);

            // Builds a connection on a proxy whose every method returns null, which gives access
            // to the server context and its AuthContext without opening a socket.
            APIServerConnection conn = new APIServerConnection((IBufferedConnection) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {IBufferedConnection.class}, (p, m, a) -> null));
            AuthContext auth = conn.getServerContext().getAuthContext();
            try {
                // A wrong password must end in an APIException; fail catches the case where it is
                // accepted instead.
                auth.login(conn, "rcdir", "lda", "bad");
                fail("wrong password accepted");
            } catch (APIException e) {
                assertEquals("APILoginFailed", e.getMessageObject().getMessageKey());
            }
            // The right password must resolve to the user created above, and the AuthContext must
            // keep that id afterwards.
            assertEquals(u.getUserId(), auth.login(conn, "rcdir", "lda", "good").getUserId());
            assertEquals(u.getUserId(), auth.getUserId());
            LdapSession s = LdapSession.get(conn.getServerContext(), "rcdir");
            // A TreeSet sorts the two group names, so the comparison does not depend on the order
            // the directory returns them.
            assertEquals("[cn=devs," + GROUPS + ", cn=ops," + GROUPS + "]", new TreeSet<String>(s.getGroupFQDNsForUser("lda")).toString());
            assertEquals("[cn=ops," + GROUPS + "]", s.getGroupFQDNsForUser("ldb").toString());
            // An unknown login gives null, not an empty collection.
            assertNull(s.getGroupFQDNsForUser("nobody"));
        } finally {
            // Invalidating the cached session keeps a later test from reusing one bound to this
            // directory's port.
            LdapSession.invalidate("rcdir");
            sql("DELETE FROM bf_ldap WHERE bf_domain = 'rcdir'");
            ds.shutDown(true);
        }
    }
}
