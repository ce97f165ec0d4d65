/*
 * Lists BIRT library files, meaning names ending in .rptlibrary, either bundled under the
 * classpath Libraries folder or in a user's data source folder. It also maps a library file name
 * to a localized display name through LocalizationCache.
 */
package com.brinonix.report;

import com.brinonix.birt.QREngine;
import com.brinonix.report.file.FileInfo;
import com.brinonix.report.user.User;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import org.eclipse.birt.report.model.api.IDesignEngine;

/*
 * BrinoNix Report Helper. Provides reporting utilities.
 * 
 */
public class ReportHelper {

    public static List<String> defaultTypes;

    /**
     * Read once at class initialization from the QR properties key "libraryFile".
     */
    public static final String DEFAULT_LIBRARY_NAME = QREngine
            .getResourceManager().getQRProperties("libraryFile");

    public static final String DATASETS_PREFIX = "ds.libname.";

    public static List<String> getTypes(IDesignEngine engine, User user) {
        // The bundled list is built on the first call and then returned to every caller, whatever
        // user is passed. Decoding turns encoded characters such as "%20" in the resource path
        // back into file-system form.
        if (defaultTypes == null) {
            String dir = URLDecoder.decode(Thread.currentThread()
                    .getContextClassLoader().getResource(
                            "com/brinonix/report/resources/Libraries")
                    .getFile());
            File libDir = new File(dir);
            defaultTypes = getLibraryFiles(libDir, user);
        }
        return defaultTypes;
    }

    public static List<String> getCustomTypes(IDesignEngine engine, User user)
            throws IOException {
        File dsDir = new FileInfo("user", "datasource", user.getLogin(),
                null).getFile();
        return getLibraryFiles(dsDir, user);
    }

    private static List<String> getLibraryFiles(File libDir, User user) {
        List<String> types = new ArrayList<String>();
        // list returns null when the directory is missing or unreadable, which yields an empty
        // list; only bare file names are returned.
        String[] libs = libDir.list();
        if (libs != null) {
            for (int i = 0; i < libs.length; i++) {
                if (libs[i].endsWith(Constants.LIBRARY_EXT)) {
                    types.add(libs[i]);
                }
            }
        }
        return types;
    }

    public static String getLocalizedLibName(String lib, ULocale ulocale) {
        // lib must contain ".rptlibrary" or substring throws; "Sales.rptlibrary" becomes "Sales",
        // which is looked up under the key "ds.libname.sales".
        String libname = lib.substring(0, lib
                .indexOf(Constants.LIBRARY_EXT));
        
        // it is localized in text.properties
        String localizationKey = DATASETS_PREFIX + libname.toLowerCase();
        try {
            return LocalizationCache.getBundle(ulocale).getString(localizationKey);
        } catch (MissingResourceException e) {
            // no translation found, use library name
            return libname;
        }
    }
}
