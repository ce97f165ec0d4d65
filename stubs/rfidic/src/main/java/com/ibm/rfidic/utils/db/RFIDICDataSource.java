// Stand-in for the host's data source: runs a query with its parameters on a new JDBC connection through commons-dbutils.
package com.ibm.rfidic.utils.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

public class RFIDICDataSource {

    private final String url;
    private final String user;
    private final String password;

    RFIDICDataSource(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public <T> T runQuery(String sql, ResultSetHandler<T> rsh, Object... params) throws DatabaseException {
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            return new QueryRunner().query(connection, sql, rsh, params);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }
}
