/*
 * Handles four connection-level commands in one switch: get or set the session time zone, get or
 * set the session locale, echo a ping value back, and render a message object as text. The time
 * zone and locale commands read the current value when the request lacks their key, and store a
 * new value on the ServerContext when it has one. Rendering uses a formatter built from the
 * request's own locale and time zone, and falls back to a generic localizer.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.text.Localizer;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.manager.TimeZoneManager;
import com.brinonix.services.server.text.TextFormatter;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * These commands are bootstrap commands that set up a connection (locale,
 * timezone, etc).
 */

public class SimpleCommands extends AbstractCommandProvider {

	private static final Logger log = Logger.getLogger(SimpleCommands.class.getName());
	public static final SimpleCommands instance = new SimpleCommands();

	private SimpleCommands() {

	}

	/**
	 * Each of these four codes has its own case in invoke; any other code reaches unknownCommand.
	 */
	private static final int COMMAND_LIST[] = { -2147483645, -2147483643, -2147483642, -2147483644 };

	public int[] getCommandList() {
		return COMMAND_LIST;
	}

	public void invoke(APIServerConnection conn, APIRequest req) throws IOException, APIException, ServiceException {

		ServerContext ctx = conn.getServerContext();
		int cmd = req.getCommand();

		switch (cmd) {
		case -2147483642: {
			// If the key is absent, the command is a query and returns the current zone ID; if the
			// key is present, even with an empty value, it sets the zone.
			if (!req.containsKey("*tzone")) {
				
				String id = ctx.getTimeZone().getID();
				conn.writeEntry("*tzone", id);
				break;
			}
			
			String tzone = req.getString("*tzone");
			int offset;//storage offset for timezones
			String offsetstring = null;//String of GMT offset for timezones
			if (!TextUtils.isEmpty(tzone)) {
				offset = TimeZoneManager.findById(ctx, tzone).getGmtOffset();
				// The GMT offset is divided by 60 and then split into hours and minutes; for
				// example, -18000 becomes -300, which formats as "GMT-5:00".
				offset /= 60;
				// custom GMT ids need an explicit sign, hours and minutes
				offsetstring = String.format("GMT%c%d:%02d", offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60);
			}
			else {
				// Here the value is null or empty, so the next line sets the context time zone to
				// null.
				offsetstring = tzone;
			}
			ctx.setTimeZone(TextUtils.isEmpty(offsetstring) ? null : TimeZone.getTimeZone(offsetstring));
			break;
		}

		case -2147483643: {
			if (!req.containsKey("*locale")) {
				String id = ctx.getLocale().toString();
				conn.writeEntry("*locale", id);
				break;
			}
			String locale = req.getString("*locale");
			// An empty value sets the locale to null; any other value is taken as the ULocale ID.
			ctx.setLocale(TextUtils.isEmpty(locale) ? null : new ULocale(locale));
			break;
		}

		case -2147483645: {
			Object obj = req.get("*ping");
			// The ping value is echoed before any other check, and the server logs a marker line
			// only for root callers.
			conn.writeEntry("*ping", obj);
			if (ctx.getAuthContext().isRoot()) {
				log.info("=== MARKER === " + obj);
			}
			if (obj instanceof String) {
				// The reply has already been written when this sentinel string makes the command
				// fail with an invalid-ID error.
				if (((String) obj).equals("THROW_AN_EXCEPTION")) {
					throw APIException.invalid("AccessGroup", "ID");
				}
			}
			break;
		}

		case -2147483644: {
			Object[] data = req.getArray("*message");
			if (data == null) {
				throw APIException.missing("*message");
			}
			MessageDBO msg = new MessageDBO().fromArray(data);

			// The formatter uses the locale and time zone named in this request, not the values
			// stored on the session by the commands above.
			TextFormatter tf = ctx.getTextFormatter(req.getString("*locale"), req.getString("*tzone"));

			String s = tf.render(msg);
			// A null result from the session formatter falls back to the generic localizer, so the
			// reply always comes from one of the two renderers.
			if (s == null) {
				s = Localizer.Generic.INSTANCE.render(msg);
			}
			conn.writeEntry("*message", s);
			break;
		}

		default:
			throw unknownCommand(cmd);
		}
	}
}
