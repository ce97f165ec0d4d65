package com.brinonix.report.file;

import com.brinonix.birt.ReportDesign;
import com.brinonix.report.resources.BFBundleFactory;
import com.brinonix.report.servlet.listener.PropertiesListener;
import com.brinonix.report.user.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTreeHelper {
  private static Logger log = Logger.getLogger(FileTreeHelper.class.getName());

  /**
   * Static helpers only; not instantiable.
   */
  private FileTreeHelper() {
  }

  /**
   * Checks existence of a home directory for the given user.
   * <p>
   * If a home directory does not exists, it will be created for a user.
   * 
   * @param user
   *          the needed user
   */
  public static void checkHomeDirectory(User user) {
    File home = PropertiesListener.getUserDirectory(user);
    // Subfolders are created only for a new home. An existing home that lacks them is left as is.
    if (!home.exists()) {
      home.mkdirs();
      makeDir(home, BFBundleFactory.getBundle().getProperty("report_rpt_subdir"));
      makeDir(home, BFBundleFactory.getBundle().getProperty("report_xml_subdir"));
      makeDir(home, BFBundleFactory.getBundle().getProperty("report_ds_subdir"));
    }
    // Also fails when the path is a plain file or mkdirs could not create it.
    if (!home.isDirectory()) throw new IllegalStateException("Home directory '"+ home.getAbsolutePath() + "' must be a directory");
  }
  
  public static String saveTempReport(ReportDesign design, String sessionId) {
    // The same session id always maps to the same temp file name.
    File file = new File(PropertiesListener.getTempDirectory(), sessionId + ".rptdesign");
    design.saveReport(file.getAbsolutePath());
    return file.getName();
  }

  /**
   * Checks if the needed file lies under the public directory.
   * 
   * @param file
   *          the needed file
   * @return true if the needed file is under the public directory and false
   *         otherwise (the file is null or is not under the public directory)
   */
  public static boolean isPublic(File file) {
    if (file == null) return false;
    return isUnder(PropertiesListener.getPublicDirectory(), file);
  }

  public static boolean isUnder(File suspectedParent, File file) {
    if (file == null) return false;
    if (suspectedParent == null) return false;
    try {
    // Canonical paths resolve links and "..". Path.startsWith compares whole name elements, so
    // "/pub2" is not under "/pub".
    return file.getCanonicalFile().toPath().startsWith(suspectedParent.getCanonicalFile().toPath());
    } catch (IOException ioe) {
      // An I/O failure is logged and treated as not under the parent.
      log.log(Level.SEVERE, "IOException during file parental check : " + ioe, ioe);
    }
    return false;
  }

  /**
   * Puts directories first and all the others after them.
   * 
   * @param files
   * @return array of sorted files
   */
  public static File[] sortFiles(File[] files) {
    // Null input yields an empty array. Original order is kept within directories and within
    // files.
    if ((files == null)) return new File[] {};
    List<File> sorted = new ArrayList<File>();
    List<File> incoming = new ArrayList<File>(Arrays.asList(files));
    Iterator i = incoming.iterator();
    while (i.hasNext()) {
      File f = (File) i.next();
      if (f.isDirectory()) {
        sorted.add(f);
        i.remove();
      }
    }
    sorted.addAll(incoming);
    return sorted.toArray(new File[sorted.size()]);
  }


  public static boolean delete(File file) throws IOException {
    if (file.isDirectory()) {
      // Children go first because a non-empty directory cannot be deleted. Child results are
      // ignored, so the return value reports only this entry.
      for (File f : file.listFiles()) delete(f);
    }
    return file.delete();
  }

  public static void makeDir(File directory, String newDirectory) {
    File newDir = new File(directory, newDirectory);
    newDir.mkdirs();
  }

  public static boolean rename(File directory, String newName) throws IOException {
    File newDirectory = new File(directory.getParent(), newName);
    // Refuses to overwrite an existing target; otherwise returns renameTo's result.
    if (newDirectory.exists()) throw new IOException("File Exists");
    return directory.renameTo(newDirectory);
  }

  public static boolean rename(File file, File newfile) throws IOException {
    if (newfile.exists()) throw new IOException("File Exists");
    return file.renameTo(newfile);
  }
}
