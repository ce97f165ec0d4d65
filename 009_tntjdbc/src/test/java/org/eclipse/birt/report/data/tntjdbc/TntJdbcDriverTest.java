/*
 * Tests the tntjdbc BIRT data source extension by running its report through TntjdbcExample, with
 * a Spring DataSource and an optional prepared-statement creator passed in the report's app
 * context. Setup runs once: it resets the tnt_items table and starts one report engine, which
 * every test reuses and which is destroyed, with the platform, after the last test. Each test
 * checks either the rows the rendered report shows or the error the report raises.
 */
package org.eclipse.birt.report.data.tntjdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

public class TntJdbcDriverTest {

    /**
     * Passed as the design's odaURL in tests where the rows should come through the app-context
     * DataSource or creator, so the URL in the design is not the one read.
     */
    static final String BAD_URL = "jdbc:mysql://localhost:3306/odatest_missing";
    /**
     * Same database and credentials as TntjdbcExample.URL; context() places this one instance in
     * the app context of every test that uses it.
     */
    static final DataSource DS = new DriverManagerDataSource(TntjdbcExample.URL, "brinonix", "brinonix");
    static IReportEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        TntjdbcExample.insertRows();
        engine = TntjdbcExample.startEngine();
    }

    @AfterClass
    public static void stop() {
        engine.destroy();
        Platform.shutdown();
    }

    /**
     * Puts the DataSource under TntjdbcExample.DATASOURCE_KEY and the creator under the driver
     * class name plus ".preparedStatementCreator". The creator is typed Object so that a test can
     * pass a String that is not a creator.
     */
    static Map<String, Object> context(Object preparedStatementCreator) {
        Map<String, Object> appContext = new HashMap<String, Object>();
        appContext.put(TntjdbcExample.DATASOURCE_KEY, DS);
        appContext.put(TntJdbcDriver.class.getName() + ".preparedStatementCreator", preparedStatementCreator);
        return appContext;
    }

    @Test
    public void theReportReadsThroughTheTransactionBoundConnectionAndReleasesIt() {
        JdbcTemplate jdbc = new JdbcTemplate(DS);
        // Row 3 is inserted but not committed while the report runs, and the transaction is marked
        // rollback-only, so the report can show "3 gamma" only if it reads on this transaction's
        // connection.
        List<String> rows = new TransactionTemplate(new DataSourceTransactionManager(DS)).execute(status -> {
            jdbc.update("insert into tnt_items values (3, 'gamma')");
            status.setRollbackOnly();
            try {
                return TntjdbcExample.rows(engine, context(null), BAD_URL);
            } catch (Exception e) {
                // The callback cannot throw checked exceptions, so a report failure is wrapped;
                // the runtime exception then makes the transaction template roll back.
                throw new IllegalStateException(e);
            }
        });
        assertEquals(Arrays.asList("1 alpha", "2 beta", "3 gamma"), rows);
        // A count of 2 shows that the rollback removed row 3, so the report did not commit on the
        // connection it borrowed.
        assertEquals(Integer.valueOf(2), jdbc.queryForObject("select count(*) from tnt_items", Integer.class));
    }

    @Test
    public void theCreatorGivesTheStatementAndTheQueryTextIsIgnored() throws Exception {
        // The creator fixes the SQL and binds id > 1, so only beta matches. Getting that single
        // row shows that the query text in the design was ignored.
        PreparedStatementCreator creator = c -> {
            PreparedStatement ps = c.prepareStatement("select id, name from tnt_items where id > ?");
            ps.setInt(1, 1);
            return ps;
        };
        assertEquals(Arrays.asList("2 beta"), TntjdbcExample.rows(engine, context(creator), BAD_URL));
    }

    @Test
    public void aCreatorWithoutCreatePreparedStatementFailsTheDataSet() {
        // A null url keeps the design's own odaURL. The report error may wrap the cause, so the
        // whole printed trace is searched for the NoSuchMethodException.
        Exception e = assertThrows(Exception.class, () -> TntjdbcExample.rows(engine, context("no creator"), null));
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        assertTrue(trace.toString(), trace.toString().contains("NoSuchMethodException: java.lang.String.createPreparedStatement"));
    }

    @Test
    public void withoutADataSourceThePlainJdbcConnection() throws Exception {
        // With an empty app context there is no DataSource, so the driver connects with the
        // design's odaURL and sees the two rows from insertRows.
        assertEquals(Arrays.asList("1 alpha", "2 beta"), TntjdbcExample.rows(engine, new HashMap<String, Object>(), null));
    }
}
