/*
 * Exercises the API's jobs against a running server reached through ServerHarness. Direct SQL sets
 * up or clears table rows first, so each test can run again on the same database. Each test drives
 * one area (connection settings, login, transactions, users, groups, LDAP domains, system
 * parameters, projects, steps, tag variables, data registers and builds) through its calls. It
 * then checks a refusal by the key that error returns. The helpers build DBO arrays and insert
 * project and build rows directly.
 */
package com.brinonix.services.server.api;

import static com.brinonix.services.server.api.ServerHarness.error;
import static com.brinonix.services.server.api.ServerHarness.map;
import static com.brinonix.services.server.api.ServerHarness.sql;
import static com.brinonix.services.server.api.ServerHarness.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.brinonix.services.common.api.APIClient;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.AccessGroupDBO;
import com.brinonix.services.common.dbo.BuildDBO;
import com.brinonix.services.common.dbo.DataDBO;
import com.brinonix.services.common.dbo.LdapDBO;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.dbo.NoteDBO;
import com.brinonix.services.common.dbo.ProjectDBO;
import com.brinonix.services.common.dbo.StepDBO;
import com.brinonix.services.common.dbo.SysConfigDBO;
import com.brinonix.services.common.dbo.TagVarDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.lock.Lock;

/**
 * Jobs of the API, each run from the server's real start with more than one item and once
 * with a mistake its code checks.
 */
public class ApiJobsTest {

    /**
     * Returns a user in the array form sent over the API. The password is passed through
     * TextUtils.bf_encrypt before it is set.
     */
    static Object[] user(String name, String login) {
        UserDBO u = new UserDBO();
        u.setName(name);
        u.setLogin(login);
        u.setPassword(TextUtils.bf_encrypt("pw"));
        return u.toArray();
    }

    /**
     * Copies a reply list into Object arrays. It throws if the key is absent or an element is not
     * an Object[].
     */
    static List<Object[]> list(Map<String, Object> reply, String key) {
        List<Object[]> l = new ArrayList<Object[]>();
        for (Object o : (List<?>) reply.get(key)) l.add((Object[]) o);
        return l;
    }

    /** Project rows as ProjectManager.create writes them before its tag variables. */
    static void project(int pid, String name) throws Exception {
        // REPLACE keeps the shared build class and selector rows in place across runs. The project
        // row is deleted by id or by name first, so a leftover row with either value cannot
        // collide.
        sql("REPLACE INTO bf_classes VALUES ('Prod', 1, 0, '', 0, 'A', 0, 'N', 0, 0)");
        sql("REPLACE INTO bf_selector VALUES ('sel', 1, '', '', '', 'N')");
        sql("DELETE FROM bf_projects WHERE bf_pid = ? OR bf_description = ?", pid, name);
        sql("INSERT INTO bf_projects VALUES (?, 1, ?, 'Prod', 'sel', 'T_$B', '0', 0, 0, 'Y', '0', '0', '0', 0, 0, 0, 'N', 0, 0, '')", pid, name);
    }

    /**
     * Fills the fields a project create request needs, using the class, selector and tag that
     * project inserts.
     */
    static ProjectDBO newProject(String name) {
        ProjectDBO p = new ProjectDBO();
        p.setName(name);
        p.setBuildClass("Prod");
        p.setSelectorId("sel");
        p.setTag("T_$B");
        p.setLevel(1);
        p.setActive(true);
        return p;
    }

    @Test
    public void connect() throws Exception {
        // IST is stored with an offset of 19800 seconds, which is 5.5 hours, so the session zone
        // reads back as GMT+05:30.
        sql("REPLACE INTO bf_tzones VALUES ('IST', 'India', 19800, 0, 0, 0, 0, 0, 0, 0)");
        try (APIClient c = ServerHarness.connect()) {
            assertEquals(42, c.call(-2147483645, map("*ping", 42)).get("*ping"));
            // The locale and zone commands set a value when given one and return the current value
            // when called with an empty map.
            c.call(-2147483643, map("*locale", "fr_CA"));
            assertEquals("fr_CA", c.call(-2147483643, map()).get("*locale"));
            c.call(-2147483642, map("*tzone", "IST"));
            assertEquals("GMT+05:30", c.call(-2147483642, map()).get("*tzone"));
            Object[] msg = new MessageDBO(MessageDBO.Severity.ERROR, "APIInvalid", "User", "ID").toArray();
            // The message is rendered in the locale sent with it, en, although the session locale
            // is fr_CA. Without a message, the call is refused with APIMissing.
            assertEquals("Invalid ID of User", c.call(-2147483644, map("*message", msg, "*locale", "en")).get("*message"));
            assertEquals("APIMissing", error(c, -2147483644));
        }
    }

    @Test
    public void logInAndOut() throws Exception {
        // Three sessions: the system login, root logged in as user 1, and a client that is only
        // connected.
        try (APIClient sys = ServerHarness.system(); APIClient root = ServerHarness.user(1); APIClient c = ServerHarness.connect()) {
            assertFalse(list(sys.call(513, map()), "user.LIST").isEmpty());
            assertEquals("root", new UserDBO().fromArray((Object[]) root.call(514, map("user.userid", 1)).get("user.DBO")).getLogin());
            assertEquals("APILoginFailed", error(c, ServerHarness.LOGIN, "response", "00"));
            // After command 17, root's session is refused user listing, while the connection still
            // answers.
            root.call(17, map());
            assertEquals("APIAccessDenied", error(root, 513));
        }
    }

    @Test
    public void transactions() throws Exception {
        sql("DELETE FROM bf_users WHERE bf_login IN ('tx1', 'tx2')");
        try (APIClient sys = ServerHarness.system(); APIClient root = ServerHarness.user(1)) {
            // With auto-commit turned off, tx1 is created before 34 and tx2 before 33. Only tx2 is
            // found afterwards, so 34 discarded the pending work and 33 kept it.
            sys.call(32, map("xact.auto", false));
            sys.call(529, map("user.DBO", user("Tx One", "tx1")));
            sys.call(34, map());
            sys.call(529, map("user.DBO", user("Tx Two", "tx2")));
            sys.call(33, map());
            sys.call(32, map());
            assertNull(sys.call(515, map("user.login", "tx1")).get("user.DBO"));
            assertEquals("tx2", new UserDBO().fromArray((Object[]) sys.call(515, map("user.login", "tx2")).get("user.DBO")).getLogin());
            assertEquals("APIAccessDenied", error(root, 32, "xact.auto", false));
        }
    }

    @Test
    public void users() throws Exception {
        sql("DELETE FROM bf_users WHERE bf_login IN ('ann', 'bob')");
        try (APIClient root = ServerHarness.user(1)) {
            root.call(529, map("user.DBO", user("Ann", "ann")));
            UserDBO bob = new UserDBO().fromArray((Object[]) root.call(529, map("user.DBO", user("Bob", "bob"))).get("user.DBO"));
            // A second user with an existing login is refused as APICollision.
            assertEquals("APICollision", error(root, 529, "user.DBO", user("Ann again", "ann")));
            bob.setEmail("bob@example.com");
            root.call(531, map("user.DBO", bob.toArray()));
            UserDBO got = new UserDBO().fromArray((Object[]) root.call(514, map("user.userid", bob.getUserId())).get("user.DBO"));
            assertEquals("bob@example.com", got.getEmail());
            // The new user's levels come back as a BitSet holding only bit 6, which prints as {6}.
            assertEquals("{6}", root.call(1029, map("user.userid", bob.getUserId())).get("level.LIST").toString());
            assertTrue(((List<?>) root.call(535, map("user.userid", 1)).get("permission.LIST")).contains(Permission.AddUser.name()));
            root.call(530, map("user.userid", bob.getUserId()));
            assertNull(root.call(515, map("user.login", "bob")).get("user.DBO"));
            assertEquals("APIInvalid", error(root, 530, "user.userid", 999));
            // Deleting an unknown id gives APIInvalid, and user 1, root, must not be deletable.
            assertEquals("UserRootIsMagic", error(root, 530, "user.userid", 1));
        }
    }

    @Test
    public void accessGroups() throws Exception {
        sql("DELETE FROM bf_levels WHERE bf_name = 'QA'");
        sql("DELETE FROM bf_users WHERE bf_login = 'qa1'");
        try (APIClient root = ServerHarness.user(1)) {
            AccessGroupDBO g = new AccessGroupDBO();
            g.setName("QA");
            g.setControlLevel(1);
            // The created group comes back with the level number the server assigned, which every
            // later call uses.
            int level = new AccessGroupDBO().fromArray((Object[]) root.call(1041, map("level.DBO", g.toArray())).get("level.DBO")).getLevel();
            for (String perm : new String[] {"RunBuild", "AddNote", "LockBuild"}) {
                root.call(1044, map("level.level", level, "permission.name", perm));
            }
            root.call(1045, map("level.level", level, "permission.name", "RunBuild"));
            // After three permissions are added and RunBuild is removed, the remaining two list in
            // this order.
            assertEquals("[AddNote, LockBuild]", root.call(1053, map("level.level", level)).get("permission.LIST").toString());
            int uid = new UserDBO().fromArray((Object[]) root.call(529, map("user.DBO", user("QA One", "qa1"))).get("user.DBO")).getUserId();
            root.call(1047, map("level.level", level, "access.userid", uid));
            // Besides user uid, group 5 is added as a member group, and the group list then names
            // it Auditors.
            root.call(1050, map("level.level", level, "access.groupid", 5));
            assertEquals(uid, new UserDBO().fromArray(list(root.call(1046, map("level.level", level)), "user.LIST").get(0)).getUserId());
            assertEquals("Auditors", new AccessGroupDBO().fromArray(list(root.call(1049, map("level.level", level)), "level.LIST").get(0)).getName());
            BitSet of = (BitSet) root.call(1029, map("user.userid", uid)).get("level.LIST");
            // The user's levels now include the new group as well as level 6.
            assertTrue(of.get(level) && of.get(6));
            // Built-in level 3 cannot be deleted. The new group can, and after that a lookup by
            // name finds nothing.
            assertEquals("AccessNoDelBuiltIn", error(root, 1042, "level.level", 3));
            root.call(1042, map("level.level", level));
            assertNull(root.call(1027, map("level.name", "QA")).get("level.DBO"));
        }
    }

    @Test
    public void ldapDomains() throws Exception {
        sql("DELETE FROM bf_ldap WHERE bf_domain IN ('corp', 'lab')");
        try (APIClient root = ServerHarness.user(1)) {
            LdapDBO corp = null;
            // The first pass creates corp and keeps the server's returned copy in corp. The second
            // pass skips that call because corp is already set, and it creates lab instead.
            for (String d : new String[] {"corp", "lab"}) {
                LdapDBO l = new LdapDBO();
                l.setDomain(d);
                LdapDBO.LdapProperty.HOST.set(l, "localhost:1389");
                corp = (corp != null) ? corp : new LdapDBO().fromArray((Object[]) root.call(1809, map("ldap.DBO", l.toArray())).get("ldap.DBO"));
                if (d.equals("lab")) root.call(1809, map("ldap.DBO", l.toArray()));
            }
            assertEquals("[corp, lab]", root.call(1793, map()).get("ldap.LIST").toString());
            // Creating corp again collides. Updating corp with a search base and then deleting lab
            // leaves only corp in the list.
            assertEquals("APICollision", error(root, 1809, "ldap.DBO", corp.toArray()));
            LdapDBO.LdapProperty.SEARCH_BASE.set(corp, "dc=corp");
            root.call(1811, map("ldap.DBO", corp.toArray()));
            assertEquals("dc=corp", new LdapDBO().fromArray((Object[]) root.call(1794, map("ldap.domain", "corp")).get("ldap.DBO")).getSearchBase());
            root.call(1810, map("ldap.domain", "lab"));
            assertEquals("[corp]", root.call(1793, map()).get("ldap.LIST").toString());
        }
    }

    @Test
    public void systemParameters() throws Exception {
        try (APIClient sys = ServerHarness.system(); APIClient root = ServerHarness.user(1)) {
            // tag_t_format is read, changed to smh and read back. build_id is not returned to
            // root, and the system session lists more parameters than root does.
            SysConfigDBO p = new SysConfigDBO().fromArray((Object[]) root.call(3073, map("sysconfig.name", "tag_t_format")).get("sysconfig.DBO"));
            p.setValue("smh");
            root.call(3089, map("sysconfig.DBO", p.toArray()));
            assertEquals("smh", new SysConfigDBO().fromArray((Object[]) root.call(3073, map("sysconfig.name", "tag_t_format")).get("sysconfig.DBO")).getValue());
            assertNull(root.call(3073, map("sysconfig.name", "build_id")).get("sysconfig.DBO"));
            assertTrue(list(sys.call(3074, map()), "sysconfig.LIST").size() > list(root.call(3074, map()), "sysconfig.LIST").size());
            // After 5908 and sync, the table shows engine_pause as Y.
            root.call(5908, map());
            sync(root);
            assertEquals("Y", sql("SELECT bf_value FROM bf_sysconfig WHERE bf_param = 'engine_pause'"));
            root.call(5908, map(), 'R');
            // An empty parameter name is refused as APIInvalid.
            assertEquals("APIInvalid", error(root, 3073, "sysconfig.name", ""));
        }
    }

    @Test
    public void projects() throws Exception {
        project(11, "Alpha");
        project(12, "Beta");
        try (APIClient root = ServerHarness.user(1)) {
            // TagVarManager's blank patterns: the new row is rolled back
            assertEquals("UnexpectedException", error(root, 3601, "project.DBO", newProject("Gamma").toArray()));
            assertNull(root.call(3587, map("project.name", "Gamma")).get("project.DBO"));
            // The project list is a map from name to pid.
            Map<?, ?> names = (Map<?, ?>) root.call(3599, map()).get("project.LIST");
            assertEquals(11, names.get("Alpha"));
            assertEquals(12, names.get("Beta"));
            // 3606 sets active to false on pid 12. The following get, rename and update all work
            // on that same row, and INUSE reads NO.
            root.call(3606, map("project.pid", 12, "project.active", false));
            ProjectDBO beta = new ProjectDBO().fromArray((Object[]) root.call(3587, map("project.name", "Beta")).get("project.DBO"));
            assertFalse(beta.getActive());
            beta.setName("Beta2");
            root.call(3603, map("project.DBO", beta.toArray()));
            assertEquals("Beta2", new ProjectDBO().fromArray((Object[]) root.call(3586, map("project.pid", 12)).get("project.DBO")).getName());
            assertEquals("NO", root.call(3605, map("project.pid", 12)).get("project.INUSE").toString());
            // An update with an empty name is refused as APIInvalid before the project is deleted.
            beta.setName("");
            assertEquals("APIInvalid", error(root, 3603, "project.DBO", beta.toArray()));
            root.call(3602, map("project.pid", 12));
            assertNull(root.call(3586, map("project.pid", 12)).get("project.DBO"));
        }
    }

    @Test
    public void projectSteps() throws Exception {
        project(21, "Steps");
        sql("DELETE FROM bf_steps WHERE bf_pid = 21");
        try (APIClient root = ServerHarness.user(1)) {
            String[] names = {"compile", "test", "pack"};
            String first = null;
            for (int i = 0; i < names.length; i++) {
                StepDBO s = new StepDBO();
                s.setProjectId(21);
                // Ordinals are 1-based, so the three steps are numbered 1 to 3.
                s.setStepOrdinal(i + 1);
                s.setDescription(names[i]);
                s.setCommandText("make " + names[i]);
                s.setLevel(1);
                s.setActive(true);
                StepDBO made = new StepDBO().fromArray((Object[]) root.call(3857, map("step.DBO", s.toArray())).get("step.DBO"));
                first = (first == null) ? made.getUid() : first;
            }
            // Moves the first step, compile, from index 0 to index 2 and then deactivates it with
            // the 'D' flag. The listing shows the renumbered ordinals, with '-' marking the
            // inactive step.
            root.call(3861, map("step.uid", first, "step.projectId", 21, "step.from.index", 0, "step.to.index", 2));
            root.call(3860, map("step.uid", first), 'D');
            StringBuilder order = new StringBuilder();
            for (Object[] a : list(root.call(3841, map("step.projectId", 21)), "step.LIST")) {
                StepDBO s = new StepDBO().fromArray(a);
                order.append(s.getStepOrdinal()).append(s.getDescription()).append(s.getActive() ? " " : "- ");
            }
            assertEquals("1test 2pack 3compile- ", order.toString());
            // Deleting the moved step by uid leaves two steps.
            root.call(3858, map("step.uid", first));
            assertEquals(2, list(root.call(3841, map("step.projectId", 21)), "step.LIST").size());
            StepDBO bad = new StepDBO();
            bad.setProjectId(999);
            bad.setDescription("x");
            // A step for the unknown project 999 is refused with APIInvalid, and a call with no
            // step is refused as well. Neither refusal may leave PROJECT_DATA_LOCK held.
            assertEquals("APIInvalid", error(root, 3857, "step.DBO", bad.toArray()));
            error(root, 3857);
            assertTrue(Lock.PROJECT_DATA_LOCK.isAvailable());
        }
    }

    @Test
    public void tagVariables() throws Exception {
        project(31, "Tags");
        try (APIClient root = ServerHarness.user(1)) {
            TagVarDBO t = new TagVarDBO();
            t.setProjectId(31);
            t.setName("B");
            // TagVarManager's blank patterns reject every name
            assertEquals("InvalidTagVarName", error(root, 6161, "tagvar.DBO", t.toArray()));
            sql("DELETE FROM bf_tagvars WHERE bf_pid = 31");
            // Because the API refuses creation, the two rows are inserted directly: B with tid 1
            // and C with tid 2.
            sql("INSERT INTO bf_tagvars VALUES (31, 1, 'B', 5, 0, 'Y'), (31, 2, 'C', 7, 3, 'N')");
            assertEquals(2, list(root.call(6145, map("tagvar.pid", 31)), "tagvar.LIST").size());
            TagVarDBO b = new TagVarDBO().fromArray((Object[]) root.call(6146, map("tagvar.pid", 31, "tagvar.name", "B")).get("tagvar.DBO"));
            b.setValue(9);
            // B is updated to 9 and read back by tid 1. C is then deleted by name. Deleting tid 99
            // is refused, and deleting tid 1 removes B, leaving none.
            root.call(6164, map("tagvar.DBO", b.toArray()));
            assertEquals(9, new TagVarDBO().fromArray((Object[]) root.call(6147, map("tagvar.pid", 31, "tagvar.tid", 1)).get("tagvar.DBO")).getValue());
            root.call(6162, map("tagvar.pid", 31, "tagvar.name", "C"));
            assertEquals("APIInvalid", error(root, 6163, "tagvar.pid", 31, "tagvar.tid", 99));
            root.call(6163, map("tagvar.pid", 31, "tagvar.tid", 1));
            assertEquals(0, list(root.call(6145, map("tagvar.pid", 31)), "tagvar.LIST").size());
        }
    }

    /** Build rows as BuildManager.fireBuild writes them, with build_id moved on as generateKey does. */
    static void builds(int pid, int first, int count) throws Exception {
        // Rows carry the current time in seconds. The delete clears the project's builds and any
        // rows in the id range, so reruns start clean.
        int now = (int) (System.currentTimeMillis() / 1000);
        sql("DELETE FROM bf_builds WHERE bf_targetid = ? OR bf_targetid BETWEEN ? AND ? OR bf_bid BETWEEN ? AND ?",
            pid, first, first + count, first, first + count);
        for (int b = first; b < first + count; b++) {
            sql("INSERT INTO bf_builds VALUES (?, ?, 0, 'W', 'B', 'N', 'N', 'sel', ?, 1, 1, 'Q', 0, 0, 'Queued', ?, 0, '', 'Prod', '', 0, 0, 0, '')", b, pid, "T_" + b, now);
        }
        // build_id is raised to at least first + count, so ids the server generates later skip
        // these rows. For example, builds(51, 5101, 3) inserts 5101 to 5103 and sets build_id to
        // at least 5104.
        sql("UPDATE bf_sysconfig SET bf_value = GREATEST(CAST(bf_value AS INT), ?) WHERE bf_param = 'build_id'", first + count);
    }

    @Test
    public void dataRegisters() throws Exception {
        project(41, "Regs");
        builds(41, 4101, 1);
        sql("DELETE FROM bf_data WHERE bf_bid = 4101 OR bf_owner = 41");
        try (APIClient root = ServerHarness.user(1)) {
            for (String n : new String[] {"version", "owner"}) {
                DataDBO d = new DataDBO();
                d.setProjectId(41);
                d.setRegister(n);
                d.setDataText("v-" + n);
                // version and owner are registers of project 41, while out belongs to build 4101.
                root.call(6417, map("register.DBO", d.toArray()));
            }
            DataDBO out = new DataDBO();
            out.setBuildId(4101);
            out.setRegister("out");
            out.setDataText("built");
            root.call(6417, map("register.DBO", out.toArray()));
            assertEquals("built", new DataDBO().fromArray((Object[]) root.call(6403, map("register.buildId", 4101, "register.name", "out")).get("register.DBO")).getDataText());
            DataDBO v = new DataDBO().fromArray((Object[]) root.call(6404, map("register.projectId", 41, "register.name", "version")).get("register.DBO"));
            v.setDataText("v2");
            root.call(6418, map("register.DBO", v.toArray()));
            assertEquals("v2", new DataDBO().fromArray((Object[]) root.call(6404, map("register.projectId", 41, "register.name", "version")).get("register.DBO")).getDataText());
            // Deleting owner by name leaves version as the project's only register. Deleting by
            // build id then clears out.
            root.call(6419, map("register.projectId", 41, "register.name", "owner"));
            assertEquals(1, list(root.call(6402, map("register.projectId", 41)), "register.LIST").size());
            root.call(6420, map("register.buildId", 4101));
            assertEquals(0, list(root.call(6401, map("register.buildId", 4101)), "register.LIST").size());
            // A register with neither a project nor a build set is refused with InvalidProjectId.
            assertEquals("InvalidProjectId", error(root, 6417, "register.DBO", new DataDBO().toArray()));
        }
    }

    @Test
    public void builds() throws Exception {
        project(51, "Builds");
        try (APIClient root = ServerHarness.user(1)) {
            // TagVarManager's blank patterns: no build is made
            assertEquals("UnexpectedException", error(root, 1300, "project.pid", 51));
            // The unknown pid 999 is refused with APIInvalid. Because no build is made through the
            // API, the rows are inserted directly instead.
            assertEquals("APIInvalid", error(root, 1300, "project.pid", 999));
            builds(51, 5101, 3);
            assertEquals(3, list(root.call(1283, map("build.pid", 51)), "build.LIST").size());
            // Build 5101 gets an environment key with a stored row, so deleting the build can be
            // seen to remove that bf_store row as well.
            sql("UPDATE bf_builds SET bf_envkey = 'b5101env' WHERE bf_bid = 5101");
            sql("REPLACE INTO bf_store VALUES ('b5101env', 0, 0, 'A=1')");
            root.call(1299, map("build.bid", 5101));
            assertNull(root.call(1282, map("build.bid", 5101)).get("build.DBO"));
            assertEquals(0L, sql("SELECT COUNT(*) FROM bf_store WHERE bf_uid = 'b5101env'"));
            // 5102 is set to completed first. 1305 makes it LOCKED, and 1305 with 'U' returns it
            // to COMPLETED.
            sql("UPDATE bf_builds SET bf_state = 'C' WHERE bf_bid = 5102");
            root.call(1305, map("build.bid", 5102));
            assertEquals(BuildDBO.State.LOCKED, new BuildDBO().fromArray((Object[]) root.call(1282, map("build.bid", 5102)).get("build.DBO")).getState());
            root.call(1305, map("build.bid", 5102), 'U');
            assertEquals(BuildDBO.State.COMPLETED, new BuildDBO().fromArray((Object[]) root.call(1282, map("build.bid", 5102)).get("build.DBO")).getState());
            // 1303 on 5102 returns a new PURGE build aimed at 5102. Its id is above 5103 because
            // builds raised build_id.
            BuildDBO purge = new BuildDBO().fromArray((Object[]) root.call(1303, map("build.bid", 5102)).get("build.DBO"));
            assertEquals(BuildDBO.Process.PURGE, purge.getProcess());
            assertEquals(5102, purge.getTargetId());
            assertTrue(purge.getBuildId() > 5103);
            NoteDBO n = new NoteDBO();
            n.setProjectId(51);
            n.setTargetId("5103");
            n.setType("build");
            n.setDataText("hello");
            // Each note change is checked in bf_notes after sync(root). The delete sends the note
            // array the server returned.
            Object note = root.call(1312, map("note.DBO", n.toArray())).get("note.DBO");
            sync(root);
            assertEquals(1L, sql("SELECT COUNT(*) FROM bf_notes WHERE bf_targetid = '5103'"));
            root.call(1313, map("note.DBO", note));
            sync(root);
            assertEquals(0L, sql("SELECT COUNT(*) FROM bf_notes WHERE bf_targetid = '5103'"));
            // Deleting the unknown build 999 is refused with APIInvalid.
            assertEquals("APIInvalid", error(root, 1299, "build.bid", 999));
        }
    }
}
