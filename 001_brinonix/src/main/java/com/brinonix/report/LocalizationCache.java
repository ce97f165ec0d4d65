/*
 * Caches one ResourceBundle per ICU locale for the text resources under LANG_RESOURCE_PATH,
 * loading each one on its first request.
 */
package com.brinonix.report;

import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class LocalizationCache {

	public static final String LANG_RESOURCE_PATH = "com/brinonix/report/resources/Lang/text";

	private static Map<ULocale, ResourceBundle> locales = new HashMap<ULocale, ResourceBundle>();    
    
    protected static Logger log = Logger.getLogger(LocalizationCache.class.getName());
	
	/**
	 * Retrieves the specified resource bundle.
	 * 
	 * If the specified locale does not exist, defaults to EN_US.
	 * 
	 * @param ulocale
	 * @return
	 */
	public static synchronized ResourceBundle getBundle(ULocale ulocale) {
		// The method is static synchronized, so the shared map is used by one thread at a time; a
		// null locale is treated as US.
		if (ulocale == null) {
			ulocale = ULocale.US;
		}
		log.finest("Retrieving locale bundle for locale : " + ulocale.toLocale());
		if (!locales.containsKey(ulocale)) {
			// When the lookup throws, the US bundle is cached under US only. A later request for
			// the same locale misses the cache and retries. The returned bundle is read under the
			// reassigned ulocale.
			try {
				ResourceBundle bundle = ResourceBundle.getBundle(LANG_RESOURCE_PATH, ulocale.toLocale());
				locales.put(ulocale, bundle);
			} catch (MissingResourceException mre) {
				log.warning("Could not locate bundle for locale '" + ulocale + "', defaulting to EN_US");
				ulocale = ULocale.US;
				ResourceBundle bundle = ResourceBundle.getBundle(LANG_RESOURCE_PATH, ulocale.toLocale());
				locales.put(ulocale, bundle);
			}
		}
		return locales.get(ulocale);
	}

}
