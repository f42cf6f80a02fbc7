/*
 * Opens Oracle connections using the URL, user and password given at construction. Each insert
 * call adds one row to pru_coupa_intf_json holding the content text, request id, data type and
 * from-date. Every insert opens its own connection, and try-with-resources closes it afterwards.
 */
package com.drarimex.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.CLOB;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbUtils {
	private static Logger logger = LogManager.getLogger("");

	private String url;
	private String username;
	private String password;

	public DbUtils(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	/**
	 * Each call opens a new connection. On failure it logs the SQL state and message and returns
	 * null.
	 */
	public Connection getConnection() {

		logger.info("Oracle JDBC Connection Testing ~");

		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, username, password);
		} catch (SQLException ex) {
			logger.error(String.format("SQL State: %s%n%s", ex.getSQLState(), ex.getMessage()));
		}

		return conn;
	}

	public void insertDB(String content, String requestId, String datatype, String fromDate) {
		// The values go in by position: id, datatype, fromDate, insert timestamp, -1, content. NVL
		// takes the next coupa_seq value only when the bound id is null.
		String sqlInsert = "INSERT INTO pru_coupa_intf_json " +
				"VALUES (NVL(?, coupa_seq.NEXTVAL), ?, ?, SYSTIMESTAMP, -1, ?)";

		try (Connection conn = this.getConnection();
				OraclePreparedStatement ops = (OraclePreparedStatement) conn.prepareCall(sqlInsert);) {
			conn.setAutoCommit(false);

			CLOB clob = CLOB.createTemporary(conn, true, 1);
			clob.setString(1L, content);

			logger.info("SQL String: " + sqlInsert + "\n");
			logger.info("sql_param1:" + requestId + "sql_param2:" + datatype + "sql_param3:" + fromDate
					+ "sql_param4: responseStr\n");

			// A non-numeric requestId throws NumberFormatException here. That exception and every
			// other one are logged by the catch below and never rethrown.
			ops.setInt(1, Integer.parseInt(requestId));
			ops.setString(2, datatype);
			ops.setString(3, fromDate);
			ops.setString(4, content);

			ops.executeUpdate();

		} catch (Exception ex) {
			logger.error("Exception", ex);
		}
	}
}
