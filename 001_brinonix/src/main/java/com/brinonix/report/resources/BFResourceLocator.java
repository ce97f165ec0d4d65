/*
 * Resolves resource names from report designs to URLs by trying several places in order. It checks
 * an absolute path first, then the session or module resource folder, adding the datasource
 * subdirectory for type 2. Next it tries the web application's real root and the classpath bundles
 * under Reports or Libraries. After that comes a URL relative to the module's system id, and
 * finally the context class loader. Local hits must be existing regular files, and a name that
 * nothing resolves yields null.
 */
package com.brinonix.report.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import javax.servlet.ServletContext;

import org.eclipse.birt.report.model.api.BundleFactory;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.util.StringUtil;
import org.eclipse.birt.report.model.api.util.URIUtil;

/**
 * BrinoNix{tm} Report Layout Model Resource locator
 * 
 */
public class BFResourceLocator implements IResourceLocator {

  public static final int REPORT = 50;
  public static final String REPORTS = "com/brinonix/report/resources/Reports";
  public static final String LIBRARIES = "com/brinonix/report/resources/Libraries";

  /**
   * @param sc the servlet context whose real path is searched for resources
   */
  public BFResourceLocator(ServletContext sc) {
    // getRealPath returns null when the context cannot be mapped to a disk path, and the
    // context-root search is then skipped.
    contextPath = sc.getRealPath("/");
  }

  private String contextPath;

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.birt.report.model.api.IResourceLocator#
   *     findResource(org.eclipse.birt.report.model.api.ModuleHandle,
   *     java.lang.String, int)
   */
  public URL findResource(ModuleHandle moduleHandle, String fileName,
      int type) {
    if (fileName == null)
      return null;

    try {
      File filePerhaps = new File(fileName);
      // An absolute name is never searched further; if it is missing or not a regular file, the
      // result is null.
      if (filePerhaps.isAbsolute()) {
        return filePerhaps.exists() && filePerhaps.isFile() ?
               filePerhaps.getCanonicalFile().toURL() :
               null;
      }
    } catch (IOException e) {
      return null;
    }
    
    // Without a module handle, only the classpath bundle search is possible.
    if (moduleHandle == null)
      return tryFragmentSearch(fileName, type);

    String resourcePath = moduleHandle.getModule().getSession()
        .getResourceFolder();
    // The session's resource folder takes precedence; the module's own folder is used only when
    // the session's is blank.
    if (StringUtil.isBlank(resourcePath))
      resourcePath = moduleHandle.getResourceFolder();
    
    if (resourcePath != null ) {
      File filePerhaps = new File(resourcePath, fileName);
      try{
        if (filePerhaps.exists() && filePerhaps.isFile())
          return filePerhaps.getCanonicalFile().toURL();
      } catch(IOException ioEx){
        // Do nothing
      }
      // Library lookups also try <resource folder>/<report_ds_subdir>/<fileName>.
      if (type == 2) {
        filePerhaps = new File(resourcePath, BFBundleFactory.getBundle().getProperty("report_ds_subdir"));
        filePerhaps = new File(filePerhaps, fileName);
        try{
          if (filePerhaps.exists() && filePerhaps.isFile())
            return filePerhaps.getCanonicalFile().toURL();
        } catch(IOException ioEx){
          // Do nothing
        }
      }
    }
    
    if (contextPath != null) {
      File file = new File(contextPath, fileName);
      try {
        if (file.exists() && file.isFile()) {
          return file.getCanonicalFile().toURL();
        }
      } catch (IOException ioEx) {
        // Do nothing
      }
    }

    URL url = tryFragmentSearch(fileName, type);
    if (url != null) {
      return url;
    }
    
    // With no system id there is no base for a relative URL, so the method returns null without
    // trying the class loader.
    URL systemId = moduleHandle.getModule().getSystemId();
    if (systemId == null)
      return null;

    try {
      String newFileName = URIUtil.convertFileNameToURLString(fileName);
      url = new URL(systemId, newFileName); 
      // ftp or http URLs are returned without being opened.
      if(isGlobalResource(url)){
        return url;
      }
      
      url = tryLocalResourceSearch(url);
    } catch (MalformedURLException e) {
      // do nothing
    }
    // url is still null here when the relative URL failed to open or was malformed, because the
    // fragment search before it also returned null.
    if (url == null) {
      ClassLoader loader = Thread.currentThread( ).getContextClassLoader( );
      return loader.getResource( fileName );
    }

    return url;
  }

  /**
   * The application context is ignored.
   */
  public URL findResource(ModuleHandle moduleHandle, String fileName,
      int type, java.util.Map appContext) {
    return findResource(moduleHandle, fileName, type);
  }

  private boolean isGlobalResource(URL url) {
    if("ftp".equalsIgnoreCase(url.getProtocol()) || "http".equalsIgnoreCase(url.getProtocol())){
      return true;
    }
    
    if(url.getFile().toLowerCase().startsWith("ftp") || url.getFile().toLowerCase().startsWith("http")){
      return true;
    }
    
    return false;
  }

  /**
   * Opens the stream only to prove the URL is readable, then closes it at once.
   */
  private URL tryLocalResourceSearch(URL url) {
    InputStream in = null;
    try {
      in = url.openStream();
    } catch (IOException e1) {
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e2) {
        }
      }
    }

    return url;
  }

  /**
   * BFBundleFactory.getInstance(null) relies on the factory already existing, otherwise the bundle
   * would be built from a null connection.
   */
  private URL tryFragmentSearch(String fileName, int type) {
    try {
      BundleFactory.setBundleFactory( BFBundleFactory.getInstance(null) );
    } catch (SQLException e) {
      e.printStackTrace();
    }
    // Type 2 looks in the Libraries bundle path and every other type in Reports.
    String resourcePath = type == 2 ? LIBRARIES : REPORTS;
    return BundleFactory.getBundleFactory()
        .getBundleResource(resourcePath, fileName);
  }
}
