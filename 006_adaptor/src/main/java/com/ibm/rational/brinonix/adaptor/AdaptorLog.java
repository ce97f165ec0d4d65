/*
 * Prints ERROR-prefixed and plain messages to standard output, looking each message template up by
 * key in a language pack and filling it with String.format. One shared instance is created on the
 * first call; its constructor tries to load lang/<default locale>.ini. If that load fails, every
 * later log or errorOut call first loads a fixed set of English templates. Missing keys and bad
 * format arguments are themselves reported through errorOut, and the NoKey template is guarded
 * against recursion.
 */
package com.ibm.rational.brinonix.adaptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Properties;

public class AdaptorLog {
	private Properties langStrings;
	private boolean initialized;

	private static AdaptorLog ref;
	
	private AdaptorLog() 
	{
		// Exists only to defeat instantiation.
		langStrings = new Properties();
		Init();
	}

	public static AdaptorLog getAdaptorLog() {
		if (ref == null)
		{
			ref = new AdaptorLog();
		}
			return ref;

	}
	
	private void Init() {
		initialized=false;
		Locale locale = new Locale("en");
		// Locale.getDefault is static, so the file name follows the JVM default locale, e.g. en_US
		// gives lang/en_US.ini.
		String lang = locale.getDefault().toString();
		try {
			File langFile = new File("lang/"+lang+".ini");
			InputStream istream = new FileInputStream(langFile);
			try {
				langStrings.load(istream);
			} finally {
				istream.close();
			}
		} 
		catch (FileNotFoundException e) 
		{
			// This is reported while initialized is still false, so the call itself loads the
			// English defaults before printing.
			errorOut("UsingDefaultKeys");
			return;
		} catch (IOException e) 
		{
			errorOut("UsingDefaultKeys");
				return;
		}
		
		initialized=true;
	}

	
	public void errorOut(String key) {
		errorOut(key,new Object[0]);
	}
	public void errorOut(String key, Object[] data) {
		if ( !initialized )
			loadDefaults();
		System.out.println("ERROR:"+generateMessage(key,data));
	}
	
	public void log(String key) {
		log(key,new Object[0]);
	}
	
	public void log(String key, Object[] data) {
		if ( !initialized )
			loadDefaults();
		System.out.println(generateMessage(key,data));
		}

	private String generateMessage(String key, Object[] data) {
		String message = new String("");
		// NoKey is let through even when a loaded pack lacks it, and then uses the built-in
		// fallback template; otherwise reporting a missing key would recurse without end.
		if (langStrings.containsKey(key) || key.equals("NoKey"))
		{
			try
			{
				message = String.format(langStrings.getProperty(key, "Error translating key '%s'."),(Object[]) data);
			}
			catch(IllegalFormatException e)
			{
				errorOut("InvalidFormat");
				// Falls back to the raw template with its placeholders unfilled.
				message = langStrings.getProperty(key);
			}
		}
		else
			errorOut("NoKey",new String[] {key});
		return message;
	}

	private void loadDefaults() 
	{
		
		langStrings.setProperty("DiffError", "Could not diff between the provided dates.");
		langStrings.setProperty("InvalidFolder", "Could not set the active folder to '%s'.");
		langStrings.setProperty("InvalidPreviousTag", "Could not find the previously applied build tag '%s'.");
		langStrings.setProperty("InvalidProject", "Could not set the project to '%s'.");
		langStrings.setProperty("InvalidPromotionState", "Could not set the promotion state to '%s'.");
		langStrings.setProperty("InvalidTimeStamp", "Could not identify date time stamps.");
		langStrings.setProperty("NoChanges", "Could not identify changes between previously tagged state.");
		langStrings.setProperty("NoViewContext", "Could not set the view context for view '%s'.");
		langStrings.setProperty("TagError", "Could not apply build tag '%s' to view.");
		langStrings.setProperty("VersionDiffError", "Could not diff versions of file '%s'.");
		langStrings.setProperty("NoKey", "Error translating key '%s'.");
		langStrings.setProperty("InvalidFormat", "Error setting data for message.");
		langStrings.setProperty("UsingDefaultKeys", "No language pack found, loading default english translations.");

	}

}
