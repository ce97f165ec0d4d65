package com.brinonix.report.resources;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import org.eclipse.birt.report.model.api.IBundleFactory;

/**
 * <p>Singleton bundle factory that holds the BFBundle and resolves bundle
 * resources through the context class loader.
 */
public class BFBundleFactory implements IBundleFactory {
  private static BFBundleFactory factory = null;
  
  /**
   * Returns the bundle factory singleton, creating it from the given
   * connection on first use.
   * @param conn
   * @throws SQLException
   */
  public static BFBundleFactory getInstance(Connection conn) throws SQLException {
    // Only the first call uses the connection; later calls ignore conn, so null is fine once
    // created.
    if (factory == null) factory = new BFBundleFactory(conn);
    return factory;
  }
  
  public static BFBundle getBundle() {
    // Fails fast until some caller has created the singleton with a connection.
    if (factory == null) throw new RuntimeException("Please call BFBundleFactory.getInstance(Connection) before calling getBundle()");
    return factory.bundle;
  }

  public static URL getResourceUrl(String bundleName, String resourceName) {
    // Looks up "bundleName/resourceName" on the context class loader; returns null if absent.
    return Thread.currentThread().getContextClassLoader().getResource(bundleName + "/" + resourceName);
  }

  //==per-instance fields==
  private BFBundle bundle = null;
  
  private BFBundleFactory(Connection conn) throws SQLException {
    if (bundle == null) bundle = new BFBundle(conn);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.birt.report.model.api.IBundleFactory#getBundleResource(java.lang.String,
   *      java.lang.String)
   */
  public URL getBundleResource(String bundleName, String resourceName) {
    return getResourceUrl(bundleName, resourceName);
  }

}
