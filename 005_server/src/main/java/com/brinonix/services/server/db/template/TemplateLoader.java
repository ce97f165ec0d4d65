/*
 * Finds a template on the class path under a per-database folder and hands the stream to Parser.
 * The overloads fill in a missing class loader or database type before calling the full form.
 */
package com.brinonix.services.server.db.template;

import com.brinonix.services.server.db.DBConfiguration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TemplateLoader {
    
    private static final String BASE_PACKAGE = "com/brinonix/services/server/db/";

    public static Template loadTemplate(String name) throws IOException {
        return loadTemplate(name, null, null);
    }
    
    public static Template loadTemplate(String name, ClassLoader loader) throws IOException {
        return loadTemplate(name, null, loader);
    }
    
    public static Template loadTemplate(String name, String dbType) 
        throws IOException 
    {
        return loadTemplate(name, dbType, null);    
    }
    
    /**
     * The resource path is BASE_PACKAGE, then the database type, then the name. For example,
     * ("tables.sql", "sybase") resolves to "com/brinonix/services/server/db/sybase/tables.sql".
     */
    public static Template loadTemplate(String name, String dbType, ClassLoader loader) 
        throws IOException 
    {
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        if (dbType == null) {
            // With no type given, the code of the configured provider picks the folder.
            dbType = DBConfiguration.get().getProvider().code;
        }
        String resource = BASE_PACKAGE + dbType + '/' + name;
        InputStream in = loader.getResourceAsStream(resource);
        
        if (in == null) {
            throw new FileNotFoundException("Missing template file: " + resource);
        }
        try {
            return Parser.parse(new InputStreamReader(in));
        } finally {
            // Parser reads the whole stream before returning, so closing it here is done after the
            // content is used. It also runs when parsing throws.
            in.close();
        }
    }
}
