/*
 * Generates datasource.rptlibrary in the web application root at startup. The library holds one
 * BIRT JDBC data source named brinonix, whose driver, URL, user and password come from the
 * Brinonix configuration file. The file path is read from the bfConfLocation context attribute
 * that BFConfigurationListener stores, so that listener has to run first. Once the library exists,
 * later startups leave it untouched.
 */
package com.brinonix.report.servlet.listener;

import com.brinonix.birt.QREngine;
import com.brinonix.report.BFConfHelper;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.IDesignEngine;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.ContentException;
import org.eclipse.birt.report.model.api.command.NameException;

/**
 * Builds the DE .rptlibrary for the jdbc connection.
 */
public class DataSourceListener implements ServletContextListener {
    private static final String DATASOURCE_NAME = "brinonix";
    private static final String EXTENSION_ID = "org.eclipse.birt.report.data.oda.jdbc";

    public void contextDestroyed(ServletContextEvent event) {
    }

    public void contextInitialized(ServletContextEvent event) {
        // If the library already exists in the web application root, generation is skipped.
        if ((new File(event.getServletContext().getRealPath("/datasource.rptlibrary"))).exists()) {
            return;
        }
        String path = (String)event.getServletContext().getAttribute("bfConfLocation");
        IDesignEngine engine = QREngine.getDesignEngine(event.getServletContext());
        // The design session and the new library use the JVM default locale.
        SessionHandle session = engine.newSessionHandle(ULocale.getDefault());
        LibraryHandle library = session.createLibrary();
        ElementFactory factory = library.getElementFactory();
        // This creates a data source named "brinonix" using the BIRT JDBC ODA extension. Its
        // driver, URL and credentials come from the configuration file below.
        OdaDataSourceHandle dataSource = factory.newOdaDataSource(DATASOURCE_NAME, EXTENSION_ID);
        // Every failure in this block is only printed, so startup goes on; a failure before saveAs
        // leaves no library file, and the next startup tries to generate it again.
        try {
            BFConfHelper bfconf = new BFConfHelper(path);
            dataSource.setProperty("odaDriverClass", bfconf.getDriver());
            dataSource.setProperty("odaURL", bfconf.getUrl());
            dataSource.setProperty("odaUser", bfconf.getUsername());
            dataSource.setProperty("odaPassword", bfconf.getPassword());
            // The data source is attached to the library before saveAs, so the written file
            // contains it.
            library.getDataSources().add(dataSource);
            library.saveAs(event.getServletContext().getRealPath("/datasource.rptlibrary"));
        } catch (NameException e) {
            e.printStackTrace();
        } catch (ContentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SemanticException e) {
            e.printStackTrace();
        } finally {
            // Both the library and the design session are closed even after a failure;
            // closeAll(false) closes the remaining designs without saving them.
            library.close();
            try {
                session.closeAll(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
