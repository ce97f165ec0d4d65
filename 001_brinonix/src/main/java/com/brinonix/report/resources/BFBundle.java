/*
 * Reads configuration from bf_sysconfig once, at construction. Each report_% row becomes a
 * property holding bf_value, or bf_def when the value is empty. console_url, console_host and
 * console_port are fetched through SysConfig and kept as fields. getProperty serves the
 * properties, and getConsoleURL builds the console address from the stored values or the current
 * request. The constructor is package-private, and BFBundleFactory creates the instance.
 */
package com.brinonix.report.resources;

import com.brinonix.services.common.text.TextUtils;
import com.brinonix.report.util.sysconfig.SysConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;

/**
 * <p>Holds the report_* system configuration properties and the console
 * location settings.
 */
public class BFBundle {
  protected static Logger log = Logger.getLogger(BFBundle.class.getName());

  private Properties props = null;

  /**
   * Constructor.  Loads the report_* properties (falling back to their defaults)
   * and the console URL, host and port from bf_sysconfig.
   * @throws SQLException 
   */
  BFBundle(Connection conn) throws SQLException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement("select bf_param, bf_value, bf_def from bf_sysconfig where bf_param like ?");
      ps.setString(1, "report_%");
      rs = ps.executeQuery();
      props = new Properties();
      while(rs.next()) {
        String param = rs.getString(1);
        String value = rs.getString(2);
        String defVal= rs.getString(3);
        log.log(Level.FINE, "Property "+param+" = '"+value+"'");
        String effective = TextUtils.isEmpty(value) ? defVal : value;
        // When both the value and the default are null the row is skipped, so getProperty returns
        // null for that name.
        if (effective != null) props.put(param, effective);
      }
      consoleURL = SysConfig.getSysConfigValue(conn, "console_url");
      consoleURL = TextUtils.isEmpty(consoleURL) ? null : consoleURL;
      if (consoleURL != null && ((!consoleURL.startsWith("http://")) && (!consoleURL.startsWith("https://")))) {
        consoleURL = "http://" + consoleURL;
      }
      log.log(Level.FINE, "Sysconfig property console_url = '"+consoleURL+"'");
      consoleHost = SysConfig.getSysConfigValue(conn, "console_host");
      consoleHost = TextUtils.isEmpty(consoleHost) ? null : consoleHost;
      log.log(Level.FINE, "Sysconfig property console_host = '"+consoleHost+"'");
      consolePort = SysConfig.getSysConfigValue(conn, "console_port");
      consolePort = TextUtils.isEmpty(consolePort) ? null : consolePort;
      log.log(Level.FINE, "Sysconfig property console_port = '"+consolePort+"'");
    } finally {
      // A failure while closing is only logged, so an SQLException raised by the query itself
      // still reaches the caller.
      try {
        if (rs != null) rs.close();
        if (ps != null) ps.close();
      } catch (SQLException e) {
        log.log(Level.WARNING, "Exception during rs/ps close", e);
      }
    }
  }
  
  public String getProperty(String propName) {
    return (String)props.get(propName);
  }
  
  /**
   * These initializers run before the constructor body even though they appear below it, so they
   * never overwrite the loaded values.
   */
  private String consoleURL = null;
  private String consoleHost = null;
  private String consolePort = null;

  /**
   * Discerns the console URL by environment. 
   * @param request the servlet request
   * @return the computed console URL
   */
  public String getConsoleURL(ServletRequest request) {
    String url = consoleURL;
    if (url == null) url = request.getScheme()+"://"+(consoleHost != null ? consoleHost : request.getServerName())+ (consolePort != null ? ":" + consolePort : "");
    return url;
  }
}
