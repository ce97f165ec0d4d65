/*
 * Maps a provider code to the connection class for that database, and each constant builds its own
 * connection from a configuration. lookup resolves codes through a map filled once when the enum
 * loads.
 */
package com.brinonix.services.server.db;

import com.brinonix.services.server.db.db2.DB2Connection;
import com.brinonix.services.server.db.mysql.MysqlConnection;
import com.brinonix.services.server.db.oracle.OracleConnection;
import com.brinonix.services.server.db.sqlserver.SqlServerConnection;
import com.brinonix.services.server.db.sybase.SybaseConnection;

import java.util.HashMap;

public enum DBType {
	/**
	 * The local code builds a DB2 connection, exactly as DB2 does.
	 */
	LOCAL("local") {
		DBConnection getConnection(DBConfiguration cfg) throws DBException {
			return new DB2Connection(cfg);
		}
	},
	DB2("db2") {
		DBConnection getConnection(DBConfiguration cfg) throws DBException {
			return new DB2Connection(cfg);
		}
	},
	MYSQL("mysql") {
		DBConnection getConnection(DBConfiguration cfg) throws DBException {
			return new MysqlConnection(cfg);
		}
	},
	ORACLE("oracle") {
		DBConnection getConnection(DBConfiguration cfg) throws DBException {
			return new OracleConnection(cfg);
		}
	},
	SQLSERVER("sqlserver") {
		DBConnection getConnection(DBConfiguration cfg) throws DBException {
			return new SqlServerConnection(cfg);
		}
	},
	SYBASE("sybase") {
		DBConnection getConnection(DBConfiguration cfg) throws DBException {
			return new SybaseConnection(cfg);
		}
	};
	
	public final String code;
	
	private static final HashMap<String, DBType> MAP = new HashMap<String, DBType>();
	static {
		for (DBType type : values())
			MAP.put(type.code, type);
	}
	
	DBType(String code) {
		this.code = code;
	}
	
	public static DBType lookup(String code) throws DBException {
		// Codes are stored lower case, so "MySQL" finds MYSQL. A null code throws
		// NullPointerException here, and an unknown code becomes a BadDBType DBException that
		// carries the code.
		DBType type = MAP.get(code.toLowerCase());
		if (type != null)
			return type;
		throw new DBException("BadDBType", code);
	}
	
	abstract DBConnection getConnection(DBConfiguration cfg) throws DBException;
}
