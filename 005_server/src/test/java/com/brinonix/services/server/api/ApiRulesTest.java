/*
 * Checks, over the API as a freshly made user, that a permission takes effect only once a group
 * holding it is granted, and that the user's own zone and locale shape replies. Helpers reset rows
 * directly through ServerHarness.sql, create users with root's client and insert project rows
 * straight into bf_projects. Each test then opens per-user clients, calling ServerHarness.sync
 * after a write so later reads and clients see committed rows. The @After hook removes projects
 * 7101 to 7103.
 */
package com.brinonix.services.server.api;

import static com.brinonix.services.server.api.ServerHarness.error;
import static com.brinonix.services.server.api.ServerHarness.map;
import static com.brinonix.services.server.api.ServerHarness.sql;
import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Test;

import com.brinonix.services.common.api.APIClient;
import com.brinonix.services.common.dbo.AccessGroupDBO;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.common.text.TextUtils;

/**
 * The rules the API jobs rest on, seen by a plain user (default group only) over the API.
 */
public class ApiRulesTest {

    /** @return the id of a new user made by root, with the given zone and locale */
    static int newUser(APIClient root, String login, String zone, String locale) throws Exception {
        // Removes an earlier user with this login so the create call below does not meet a
        // duplicate.
        sql("DELETE FROM bf_users WHERE bf_login = ?", login);
        // Then drops access rows whose user no longer exists; the bf_userid > 0 guard leaves rows
        // with id 0 or below alone.
        sql("DELETE FROM bf_access WHERE bf_userid > 0 AND bf_userid NOT IN (SELECT bf_userid FROM bf_users)");
        UserDBO u = new UserDBO();
        u.setName(login);
        u.setLogin(login);
        u.setPassword(TextUtils.bf_encrypt("pw"));
        u.setTimeZone(zone);
        u.setLocale(locale);
        // The reply holds the stored user under "user.DBO" as an Object[], so the id is the one
        // the server assigned, decoded into a fresh UserDBO rather than read from u.
        int uid = new UserDBO().fromArray((Object[]) root.call(529, map("user.DBO", u.toArray())).get("user.DBO")).getUserId();
        // Commits the new user before a caller writes a session row for uid.
        ServerHarness.sync(root);
        return uid;
    }

    /**
     * Replaces any row with this pid or this name, then inserts a full row by position, so the
     * value count and order must match bf_projects; level and name fill the second and third
     * columns.
     */
    static void project(int pid, int level, String name) throws Exception {
        sql("DELETE FROM bf_projects WHERE bf_pid = ? OR bf_description = ?", pid, name);
        sql("INSERT INTO bf_projects VALUES (?, ?, ?, 'Prod', 'sel', 'T_$B', '0', 0, 0, 'Y', '0', '0', '0', 0, 0, 0, 'N', 0, 0, '')", pid, level, name);
    }

    @After
    public void dropProjects() throws Exception {
        sql("DELETE FROM bf_projects WHERE bf_pid BETWEEN 7101 AND 7103");
    }

    @Test
    public void permissionComesWithGroupGrant() throws Exception {
        project(7101, 6, "RcActive");
        // Clears a leftover RcGroup and then permission rows whose level is gone, so the group
        // made below starts with no permissions.
        sql("DELETE FROM bf_levels WHERE bf_name = 'RcGroup'");
        sql("DELETE FROM bf_ptable WHERE bf_level NOT IN (SELECT bf_level FROM bf_levels)");
        try (APIClient root = ServerHarness.user(1)) {
            int uid = newUser(root, "rc1", null, null);
            AccessGroupDBO g = new AccessGroupDBO();
            g.setName("RcGroup");
            g.setControlLevel(1);
            int level = new AccessGroupDBO().fromArray((Object[]) root.call(1041, map("level.DBO", g.toArray())).get("level.DBO")).getLevel();
            // Ties uid to the new level while it still holds no permission, so the first attempt
            // below must be refused.
            root.call(1047, map("level.level", level, "access.userid", uid));
            try (APIClient u = ServerHarness.user(uid)) {
                // error returns the last argument of the refusal's message; here it must be
                // APINeedPerm.
                assertEquals("APINeedPerm", error(u, 3606, "project.pid", 7101, "project.active", false));
            }
            // Grants ActivateProject to the level; the sync commits it before the next client is
            // opened.
            root.call(1044, map("level.level", level, "permission.name", "ActivateProject"));
            ServerHarness.sync(root);
            // ServerHarness.user deletes the user's earlier session rows and writes a new one, so
            // this client starts a fresh session.
            try (APIClient u = ServerHarness.user(uid)) {
                u.call(3606, map("project.pid", 7101, "project.active", false));
                // Syncs on u so the update is committed before the direct SQL read below.
                ServerHarness.sync(u);
            }
            // project.active false is stored as 'N'.
            assertEquals("N", sql("SELECT bf_active FROM bf_projects WHERE bf_pid = 7101"));
            root.call(1042, map("level.level", level));
        }
    }

    @Test
    public void ownZoneAndLocale() throws Exception {
        // REPLACE inserts or overwrites zone RCZ with an offset of -12600 seconds; 12600 / 3600 =
        // 3.5 hours, matching the GMT-03:30 expected below.
        sql("REPLACE INTO bf_tzones VALUES ('RCZ', 'Rc', -12600, 0, 0, 0, 0, 0, 0, 0)");
        try (APIClient root = ServerHarness.user(1)) {
            int uid = newUser(root, "rc3", "RCZ", "de");
            try (APIClient u = ServerHarness.user(uid)) {
                assertEquals("GMT-03:30", u.call(-2147483642, map()).get("*tzone"));
                assertEquals("de", u.call(-2147483643, map()).get("*locale"));
                // The expected text keeps the key APIInvalid and joins the two arguments with ",
                // ".
                Object[] msg = new MessageDBO(MessageDBO.Severity.ERROR, "APIInvalid", "User", "ID").toArray();
                assertEquals("APIInvalid: User, ID", u.call(-2147483644, map("*message", msg)).get("*message"));
            }
        }
    }
}
