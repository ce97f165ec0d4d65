/*
 * Converts between a file on disk and a triple of root key, subdirectory path and file name. The
 * static block maps the keys public, user and temp to directories from PropertiesListener, and
 * maps subdirectory keys to names from the BFBundle properties, so BFBundleFactory.getInstance
 * must have run before this class loads. getInstance splits a real File into the triple. The
 * String constructor parses the "dir:sub/sub/:name" form that toString writes. getFile rebuilds
 * the File and rejects any path that ends up outside its root.
 */
package com.brinonix.report.file;

import com.brinonix.report.resources.BFBundleFactory;
import com.brinonix.report.servlet.listener.PropertiesListener;
import com.brinonix.services.common.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileInfo {

  public static final String PUBLIC     = "public";
  public static final String USER       = "user";
  public static final String TEMP       = "temp";
  public static final String REPORTS    = "reports";
  public static final String DATASOURCE = "datasource";
  public static final String XML        = "xml";

  public static final Map<String,File> directoryKeys = new HashMap<String,File>();
  public static final Map<String,String> subdirKeys  = new HashMap<String,String>();

  static {
    directoryKeys.put(PUBLIC, PropertiesListener.getPublicDirectory());
    directoryKeys.put(USER,   PropertiesListener.getUserDirectory());
    directoryKeys.put(TEMP,   PropertiesListener.getTempDirectory());

    subdirKeys.put(REPORTS,    BFBundleFactory.getBundle().getProperty("report_rpt_subdir"));
    subdirKeys.put(DATASOURCE, BFBundleFactory.getBundle().getProperty("report_ds_subdir"));
    subdirKeys.put(XML,        BFBundleFactory.getBundle().getProperty("report_xml_subdir"));
  }

  public static FileInfo getInstance(File file) throws IOException {
    FileInfo info = new FileInfo();
    String fileString = file.getCanonicalPath();
    // HashMap order is unspecified, so the first root whose path is a prefix wins; if no root
    // matches, directory stays null and getFile will later reject it.
    for (String key : directoryKeys.keySet()) {
      if (fileString.startsWith(directoryKeys.get(key).getCanonicalPath())) {
        fileString = fileString.replace(directoryKeys.get(key).getCanonicalPath(), "");
        info.setDirectory(key);
        break;
      }
    }
    info.setFilename(file.isDirectory() ? "" : file.getName());
    // Cuts the file name off the end of the remainder, e.g. "/rpt/a.rptdesign" minus "a.rptdesign"
    // leaves "/rpt/", which splits to ["", "rpt"] because split drops trailing empty strings.
    fileString = fileString.substring(0, fileString.length() - info.getFilename().length());
    // A Windows backslash must be escaped for the regex that split expects.
    String[] subdirs = fileString.split(File.separator.equals("\\") ? "\\\\" : File.separator);
    info.setSubdirs(subdirs);
    return info;
  }

  public FileInfo() {}

  private FileInfo(String directory, String[] subdirs, String filename) {
    this.directory = directory;
    this.subdirs = subdirs;
    this.filename = filename;
  }

  public FileInfo(String directory, String subdir, String filename) {
    // An unknown subdir key maps to a null element, which getFile skips and toString omits.
    this(directory, new String[] { subdirKeys.get(subdir) }, filename);
  }
  public FileInfo(String directory, String subdir, String username, String filename) {
    // The user name folder comes before the mapped subdirectory, giving
    // <root>/<username>/<subdir>/<filename>.
    this(directory, new String[] { username, subdirKeys.get(subdir) }, filename);
  }
  /**
   * For example "user:bob/rpt:a.rptdesign" gives directory "user", subdirs [bob, rpt] and filename
   * a.rptdesign; "public" alone leaves subdirs and filename null.
   */
  public FileInfo(String info) {
    String[] parts = info.split(":");
    String[] subdirs = parts.length > 1 ? parts[1].split("/") : null;
    this.directory = parts[0];
    this.subdirs = subdirs;
    this.filename = parts.length > 2 ? parts[2] : null;
  }

  public File getFile() {
    File base = directoryKeys.get(directory);
    // Only the three keys in directoryKeys resolve to a base directory.
    if (base == null) throw new IllegalArgumentException("FileInfo.directory must be public, temp, or user");
    File file = base;
    if (subdirs != null) for (String dir : subdirs) if (dir != null) file = new File(file, dir);
    if (filename != null) {
      file = new File(file, filename);
    }
    // normalize collapses "..", so a subdir or name such as "../x" that climbs above the base
    // fails this check.
    if (!file.getAbsoluteFile().toPath().normalize().startsWith(base.getAbsoluteFile().toPath().normalize())) {
      throw new IllegalArgumentException("FileInfo must refer to a location inside the " + directory + " directory");
    }
    return file;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(directory + ":");
    if (subdirs != null) {
      for (String dir : subdirs) {
        // Skipping empty entries drops the leading "" that getInstance produces, so ["", "bob",
        // "rpt"] with "a" prints "user:bob/rpt/:a", which the String constructor parses back to
        // [bob, rpt].
        if (TextUtils.isEmpty(dir)) continue;
        sb.append(dir + "/"); 
      }
    }
    sb.append(":" + (filename == null ? "" : filename));
    return sb.toString();
  }
  
  private String directory;
  private String filename;
  private String[] subdirs;

  public String getDirectory() {
    return directory;
  }

  public void setDirectory(String directory) {
    this.directory = directory;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String[] getSubdirs() {
    return subdirs;
  }

  public void setSubdirs(String[] subdirs) {
    this.subdirs = subdirs;
  }
}
