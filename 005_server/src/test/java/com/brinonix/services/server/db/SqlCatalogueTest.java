/*
 * Checks the SQL catalogue from two sides: every key that the server sources name must have a
 * statement, and every statement must prepare on the configured MariaDB. catalogue loads
 * sql.properties in its mysql variant, and connect opens a JDBC connection from brinonix.conf.
 * substitute fills the catalogue's $ variables so that each text is plain SQL before it is
 * prepared.
 */
package com.brinonix.services.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The SQL catalogue against the code that names its keys and the MariaDB schema of brinonix.conf.
 */
public class SqlCatalogueTest {

    /** Key-shaped names in the sources that are no statement: a message key and unused constants. */
    private static final List<String> NOT_PREPARED = List.of("project.name", "step.delete.project", "tag.find.uid");

    static Properties catalogue() {
        // The anonymous PropertiesLoader only fixes the base path under which sql.properties is
        // looked up.
        return new PropertiesLoader() {
            protected String getBasePath() {
                return "com/brinonix/services/server/db/";
            }
        }.load("sql.properties", "mysql");
    }

    /** A connection to the database of brinonix.conf that makes the server check each statement. */
    static Connection connect() throws Exception {
        Properties conf = new Properties();
        try (java.io.Reader r = Files.newBufferedReader(Paths.get("brinonix.conf"))) {
            conf.load(r);
        }
        // useServerPrepStmts=true with emulateUnsupportedPstmts=false makes Connector/J prepare on
        // the server, so syntax and schema errors show up at prepareStatement and not later at
        // execution.
        return DriverManager.getConnection("jdbc:mysql://" + conf.getProperty("db_hostname") + ":"
                + conf.getProperty("db_tcp_port") + "/" + conf.getProperty("db_database")
                + "?useServerPrepStmts=true&emulateUnsupportedPstmts=false",
                conf.getProperty("db_username"), conf.getProperty("db_password"));
    }

    @Test
    public void everyKeyTheCodePreparesIsInTheCatalogue() throws Exception {
        // Matches static final String constants whose value is dotted and starts with a lowercase
        // letter, such as "block.add"; these count only in the manager and lock packages.
        Pattern constant = Pattern.compile("(?:static\\s+final|final\\s+static)\\s+String\\s+\\w+\\s*=\\s*\"([a-z]\\w*(?:\\.\\w+)+)\"");
        // Matches direct prepare("key") literals, which count in every source file.
        Pattern literal = Pattern.compile("prepare\\s*\\(\\s*\"(\\w+(?:\\.\\w+)*)\"");
        Path root = Paths.get("src/main/java/com/brinonix/services/server");
        TreeSet<String> keys = new TreeSet<String>();
        // TableList is added without any match, so it is always checked.
        keys.add("TableList");
        List<Path> files = new ArrayList<Path>();
        try (Stream<Path> s = Files.walk(root)) {
            s.filter(p -> p.toString().endsWith(".java")).forEach(files::add);
        }
        for (Path f : files) {
            String src = new String(Files.readAllBytes(f), "UTF-8");
            boolean managerOrLock = f.getParent().endsWith("manager") || f.getParent().endsWith("lock");
            Matcher m = constant.matcher(src);
            // managerOrLock is tested before find, so files outside those packages are never
            // scanned for constants.
            while (managerOrLock && m.find())
                keys.add(m.group(1));
            m = literal.matcher(src);
            while (m.find())
                keys.add(m.group(1));
        }
        // Names in NOT_PREPARED match the patterns but are not statements, so they are dropped
        // before the check.
        keys.removeAll(NOT_PREPARED);
        Properties sql = catalogue();
        List<String> missing = new ArrayList<String>();
        for (String key : keys)
            if (sql.getProperty(key) == null)
                missing.add(key);
        assertEquals("keys without SQL", List.of(), missing);
        // The lower bound on keys found guards the scan: if the patterns stopped matching, an
        // empty set would pass the check for missing keys.
        assertTrue("found " + keys.size(), keys.size() > 380);
    }

    @Test
    public void everyStatementPreparesOnMariaDB() throws Exception {
        Properties sql = catalogue();
        List<String> failed = new ArrayList<String>();
        try (Connection c = connect()) {
            // Keys are sorted so that failures appear in a stable order, and every failure is
            // collected and reported in one assertion.
            for (String key : new TreeSet<String>(sql.stringPropertyNames())) {
                String text = substitute(sql.getProperty(key));
                try {
                    c.prepareStatement(text).close();
                } catch (SQLException e) {
                    failed.add(key + ": " + e.getMessage());
                }
            }
        }
        assertEquals(List.of(), failed);
    }

    /** The variables as DBConnection.replaceVariable fills them for a user of levels 1 and 2. */
    static String substitute(String sql) {
        StringBuilder sb = new StringBuilder();
        // A $ followed by L becomes IN (1,2), $$ becomes one $, a $ followed by any other
        // character drops both characters, and a trailing $ is dropped. For example, "level $L and
        // $$x" gives "level IN (1,2) and $x".
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch != '$')
                sb.append(ch);
            else if (++i < sql.length() && sql.charAt(i) != 'L')
                sb.append(sql.charAt(i) == '$' ? "$" : "");
            else if (i < sql.length())
                sb.append("IN (1,2)");
        }
        return sb.toString();
    }
}
