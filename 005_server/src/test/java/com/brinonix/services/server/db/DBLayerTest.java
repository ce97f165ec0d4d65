/*
 * Exercises DBConnection, the keys of the SQL catalogue, system parameters and Lock against the
 * database configured in brinonix.conf. Statements are prepared by catalogue key, bound by
 * position and closed through the connection, and count is the shared read helper. Tests that
 * write use names made unique with System.nanoTime and remove them in finally blocks followed by a
 * commit, so a failed assertion leaves no rows behind. The lock tests use the server's own
 * context, and inOtherThread supplies a second thread as a competing caller.
 */
package com.brinonix.services.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brinonix.services.common.dbo.SysConfigDBO;
import com.brinonix.services.server.Main;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.SysConfigManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The database layer as the managers use it, on the MariaDB of brinonix.conf (loaded by
 * .ci/services).
 */
public class DBLayerTest {

    private static ServerContext system() {
        // Builds a context with system rights; the sys-param test uses its database connection
        // both for direct calls and for SysConfigManager.
        ServerContext ctx = new ServerContext(DBLayerTest.class);
        ctx.getAuthContext().becomeSystem();
        return ctx;
    }

    private static int count(DBConnection dbc, String key, String id) throws Exception {
        // Runs the keyed query with id bound to the first parameter and counts the rows; the
        // statement is closed even when binding or reading throws.
        PreparedStatement ps = dbc.prepare(key);
        try {
            dbc.setString(ps, 1, id);
            ResultSet rs = dbc.query(ps);
            int n = 0;
            while (dbc.next(rs))
                n++;
            return n;
        } finally {
            dbc.close(ps);
        }
    }

    @Test
    public void aFailedBindIsReportedUnderItsCatalogueKey() throws Exception {
        DBConnection dbc = ConnectionFactory.getConnection();
        try {
            PreparedStatement ps = dbc.prepare("block.find.id");
            try {
                // Binding index 9 on block.find.id is expected to fail with a DBException whose
                // message key is BindError; if no exception is thrown, the AssertionError ends the
                // test.
                dbc.setInt(ps, 9, 1);
                throw new AssertionError("no bind error");
            } catch (DBException e) {
                assertEquals("BindError", e.getMessageObject().getMessageKey());
            } finally {
                dbc.close(ps);
            }
        } finally {
            dbc.close();
        }
    }

    @Test
    public void rollbackDiscardsAndCommitKeeps() throws Exception {
        // The nanoTime suffix keeps the block id unique for each run, and the finally block
        // deletes that id and commits.
        String id = "test-" + System.nanoTime();
        DBConnection dbc = ConnectionFactory.getConnection(), other = ConnectionFactory.getConnection();
        try {
            PreparedStatement ps = dbc.prepare("block.add");
            dbc.setString(ps, 1, id);
            dbc.setInt(ps, 2, 0);
            dbc.setInt(ps, 3, 0);
            dbc.setString(ps, 4, "text");
            // block.add is bound with four values and must report one inserted row.
            assertEquals(1, dbc.execute(ps));
            dbc.close(ps);
            // Before rollback the uncommitted row is visible to the connection that wrote it;
            // after rollback it is gone.
            assertEquals(1, count(dbc, "block.find.id", id));
            dbc.rollback();
            assertEquals(0, count(dbc, "block.find.id", id));

            ps = dbc.prepare("block.add");
            dbc.setString(ps, 1, id);
            dbc.setInt(ps, 2, 0);
            dbc.setInt(ps, 3, 0);
            dbc.setString(ps, 4, "text");
            dbc.execute(ps);
            dbc.commit();
            // After commit a second connection sees the row, which shows it was kept;
            // other.rollback then ends any transaction that this read opened.
            assertEquals(1, count(other, "block.find.id", id));
            other.rollback();
        } finally {
            // Cleanup runs whether or not the row was ever committed.
            PreparedStatement ps = dbc.prepare("block.delete");
            dbc.setString(ps, 1, id);
            dbc.execute(ps);
            dbc.commit();
            dbc.close();
            other.close();
        }
    }

    @Test
    public void sysParamsAddSetAndGuard() throws Exception {
        String name = "test_param_" + System.nanoTime(), byManager = name + "_m";
        ServerContext ctx = system();
        DBConnection dbc = ctx.getDBConnection();
        try {
            // A new name is added through addSysParam (6 values), an existing one updated.
            dbc.setSysParam(ctx, name, "a");
            assertEquals("a", dbc.getSysParam(name));
            dbc.setSysParam(ctx, name, 7);
            assertEquals(7, dbc.getSysParamInteger(name, 0));
            // Passing an expected value makes setSysParam a compare-and-set. With the current
            // value 7, expecting 8 returns false and leaves 7; expecting 7 returns true and stores
            // 9, which reads back as the string "9".
            assertFalse(dbc.setSysParam(ctx, name, 9, 8));
            assertTrue(dbc.setSysParam(ctx, name, 9, 7));
            assertEquals("9", dbc.getSysParam(name));

            // The manager adds through sysconf.add (8 values, name before value).
            SysConfigDBO p = new SysConfigDBO();
            p.setName(byManager);
            p.setValue("v");
            p.setDefaultValue("d");
            p.setTitle("");
            p.setDescription("");
            p.setDataType("string");
            p.setValidate("");
            // SysConfigManager.create works on the same context, so its row is visible through dbc
            // before the commit.
            SysConfigManager.create(ctx, p);
            assertEquals("v", dbc.getSysParam(byManager));
            assertEquals("d", SysConfigManager.findById(ctx, byManager).getDefaultValue());
            dbc.commit();
        } finally {
            // Both names are removed and the removal committed even if an assertion failed; then
            // the context's connections are closed.
            dbc.delSysParam(name);
            dbc.delSysParam(byManager);
            dbc.commit();
            ctx.closeDBConnections();
        }
        // The deleted name must read back as null.
        assertNull(dbc.getSysParam(name));
        dbc.rollback();
    }

    private static int countAuth(DBConnection dbc, PreparedStatement ps, String id) throws Exception {
        try {
            ResultSet rs = dbc.query(ps);
            int n = 0;
            while (dbc.next(rs))
                if (id.equals(dbc.getString(rs, 1)))
                    n++;
            return n;
        } finally {
            ps.close();
        }
    }

    @Test
    public void dbLockIsHeldUntilReleasedOrForced() throws Exception {
        String name = "test_" + System.nanoTime();
        Main.getServerContext().getAuthContext().becomeSystem();
        Lock lock = Lock.lookup(name);
        try {
            // Taking the free lock without force returns the lock itself and marks it unavailable.
            assertSame(lock, lock.lock(-1L, false));
            assertFalse(lock.isAvailable());
            // While the lock is held, another thread without force gets null; with force it gets
            // the lock and becomes its owner.
            assertNull(inOtherThread(lock, false));
            assertSame(lock, inOtherThread(lock, true));
            // Forced away: this thread no longer owns it, so its release leaves it held.
            lock.release();
            assertFalse(lock.isAvailable());
            assertNotNull(lock.getOwner());
        } finally {
            DBConnection dbc = Main.getServerContext().getDBConnection();
            // Cleanup removes system parameter lock_<name> on the server context's connection
            // while holding that context's monitor.
            synchronized (Main.getServerContext()) {
                dbc.delSysParam("lock_" + name);
                dbc.commit();
            }
        }
    }

    @Test
    public void dbLockReleaseFreesIt() throws Exception {
        String name = "test_" + System.nanoTime();
        Main.getServerContext().getAuthContext().becomeSystem();
        Lock lock = Lock.lookup(name);
        try {
            // Acquiring and then releasing makes the lock available again, and another thread can
            // then take it without force.
            assertSame(lock, lock.lock(-1L, false));
            lock.release();
            assertTrue(lock.isAvailable());
            assertSame(lock, inOtherThread(lock, false));
        } finally {
            DBConnection dbc = Main.getServerContext().getDBConnection();
            synchronized (Main.getServerContext()) {
                dbc.delSysParam("lock_" + name);
                dbc.commit();
            }
        }
    }

    private static Lock inOtherThread(Lock lock, boolean force) throws Exception {
        // Runs lock(-1L, force) on a new thread and waits for that thread to finish. An exception
        // is passed back through the same reference and rethrown here; otherwise the result, which
        // is null when the lock was refused, is returned.
        AtomicReference<Object> got = new AtomicReference<Object>();
        Thread t = new Thread(() -> {
            try {
                got.set(lock.lock(-1L, force));
            } catch (Exception e) {
                got.set(e);
            }
        });
        t.start();
        t.join();
        if (got.get() instanceof Exception)
            throw (Exception) got.get();
        return (Lock) got.get();
    }
}
