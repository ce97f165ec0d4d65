/*
 * A process-wide cache of message formats by language and key, loaded from the database on the
 * first lookup or by an explicit refresh. refresh reads the language list, then each language's
 * key/format pairs, into a new map. It publishes that map with one assignment, so readers see
 * either the old map or the complete new one. lookup walks from a specific locale tag to broader
 * ones.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.server.Main;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.text.TextFormatter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class StringManager
{
  private static final String STRING_LANGS = "string.langs";
  private static final String STRING_FIND_LANG = "string.find.lang";

  private static final Logger log = Logger.getLogger(StringManager.class.getName());

  /**
   * Null until the first successful refresh; after that it is replaced as a whole, never changed
   * in place.
   */
  private static volatile Map<String, FormatCache> map = null;
  
  public static void refresh() throws ServiceException
  {
    List<String> langs = new ArrayList<String>();
    Map<String, FormatCache> map = new HashMap<String, FormatCache>();
    ServerContext ctx = Main.getServerContext();
    // Locks the shared server context so that use of its single DBConnection is serialized with
    // other code holding the same lock.
    synchronized(ctx)
    {
      DBConnection dbc = ctx.getDBConnection();
      // Gather all language keys required by the catalog
      PreparedStatement ps = dbc.prepare(STRING_LANGS);
      try
      {
        ResultSet rs = dbc.query(ps);
        while (dbc.next(rs))
          langs.add(dbc.getString(rs, 1));
      }
      finally
      {
        dbc.close(ps);
      }
      // Now build up the actual map of strings and formats
      log.info("Initializing string catalog ...");
      // One statement serves every language, with parameter 1 rebound on each pass.
      ps = dbc.prepare(STRING_FIND_LANG);
      try
      {
        for (String lang : langs)
        {
          log.config("String catalog loaded: " + lang);
          FormatCache cache = new FormatCache();
          dbc.setString(ps, 1, lang);
          ResultSet rs = dbc.query(ps);
          while (dbc.next(rs))
            cache.put(dbc.getString(rs, 1), dbc.getString(rs, 2));
          map.put(lang, cache);
        }
      }
      finally
      {
        dbc.close(ps);
      }
    }
    // Assigned only after every language has loaded; if a query throws, the previous map stays in
    // place.
    StringManager.map = map;
  }
  
  /**
   * Returns null if the load fails; the map is then still null, so the next call tries again. Also
   * returns null when no tag level has the key.
   */
  public static String lookup(String lang, String key)
  {
    if (map == null)
      try
      {
        refresh();
      }
      catch (ServiceException se)
      {
        return null;
      }
    String format = null;
    FormatCache cache = map.get(lang);
    // Fall back to less specific locales (e.g. "en_US" -> "en") until the key is found
    while (cache == null || (format = cache.get(key)) == null)
    {
      int pos = lang.lastIndexOf('_');
      if (pos < 0)
        return null;
      else
        lang = lang.substring(0, pos);
      cache = map.get(lang);
    }
    return format;
  }

  /**
   * Wraps the key and arguments in an AUDIT-severity message and returns the context formatter's
   * rendering of it.
   */
  public static String translate(ServerContext ctx, String key, String... args) throws ServiceException
  {
    MessageDBO msg = new MessageDBO(MessageDBO.Severity.AUDIT, key, args);
    TextFormatter tf = ctx.getTextFormatter();
    return tf.render(msg);
  }
  
  /**
   * Maps message keys to format strings for a single language.
   */
  static class FormatCache extends HashMap<String, String>{private static final long serialVersionUID=-394047634998696756L;}
}
