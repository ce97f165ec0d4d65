/*
 * Loads properties files from the class path under a base path that each subclass supplies. A
 * variant names a subfolder whose file is layered over the base file of the same name, so variant
 * keys override shared ones. A missing file or a failed read is logged, and the caller gets
 * whatever was loaded before it.
 */
package com.brinonix.services.server.db;

import com.brinonix.services.common.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PropertiesLoader {
    private static final Logger log = Logger.getLogger(PropertiesLoader.class.getName());
    
    protected PropertiesLoader() {}
    
    protected abstract String getBasePath();
    
    public  Properties load(String name, String variant, ClassLoader loader) {
        // A null loader falls back to the class loader of the runtime subclass.
        if (loader == null)
            loader = getClass().getClassLoader();

        Properties props = new Properties();
        String resource;
        if (TextUtils.isEmpty(variant))
            resource = getBasePath() + name;
        else {
            resource = getBasePath() + variant + '/' + name;
            // The base file is loaded first by recursion and copied in, so the variant file loaded
            // next replaces its keys. For sql.properties with variant mysql, the base file is
            // read, then mysql/sql.properties.
            Properties parent = load(name, null, loader);
            if (parent != null)
                props.putAll(parent);
        }
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null)
            log.warning("Missing resource file: " + resource);
        else {
            try {
                props.load(in);
                log.info("Loaded resource file: " + resource);
            }
            catch (IOException ioe) {
                log.log(Level.WARNING, "Could not load resource file: " + resource + ": " + ioe);
            }
            finally {
                try {
                    in.close();
                }
                catch (IOException ignored) {
                }
            }
        }
        return props;
    }
    
    public Properties load(String name) {
        return load(name, null, null);
    }
    
    public Properties load(String name, String variant) {
        return load(name, variant, null);
    }
    
    public Properties load(String name, String variant, boolean isPropertyKey, ClassLoader loader) {
        // With isPropertyKey, the variant is a key whose value in the base file names the real
        // subfolder. If that key is absent, the variant becomes null and only the base file is
        // loaded.
        if (isPropertyKey) {
            if (!TextUtils.isEmpty(variant)) {
                Properties parent = load(name, null, loader);
                variant = parent.getProperty(variant);
            }
        }
        return load(name, variant, loader);
    }
    
    public Properties load(String name, String variant, boolean isPropertyKey) {
        return load(name, variant, isPropertyKey, null);
    }
}
