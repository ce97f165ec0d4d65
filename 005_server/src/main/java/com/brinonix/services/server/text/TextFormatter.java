package com.brinonix.services.server.text;

import java.text.Format;

import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.text.Localizer;
import com.brinonix.services.server.manager.StringManager;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

/**
 * Renders messages through the string catalogue (StringManager) in one locale and time zone. A
 * catalogue format is a MessageFormat pattern over the message's arguments; an argument whose bit
 * is set in the indirection mask is itself a key, rendered first.
 */
public class TextFormatter implements Localizer {

	private final ULocale locale;
	private final TimeZone tzone;

	public TextFormatter(ULocale locale, TimeZone tzone) {
		this.locale = locale;
		this.tzone = tzone;
	}

	public ULocale getLocale() {
		return locale;
	}

	public TimeZone getTimeZone() {
		return tzone;
	}

	/**
	 * @return the text, or null when the catalogue has no format for the key
	 */
	public String render(MessageDBO msg) {
		String format = StringManager.lookup(locale.getName(), msg.getMessageKey());
		if (format == null) {
			return null;
		}
		String[] args = msg.getArgs();
		Object[] values = new Object[args == null ? 0 : args.length];
		for (int i = 0; i < values.length; i++) {
			String text = null;
			if (i < 32 && (msg.getIndirectionMask() & (1 << i)) != 0 && args[i] != null) {
				text = StringManager.lookup(locale.getName(), args[i]);
			}
			values[i] = (text != null) ? text : args[i];
		}
		try {
			MessageFormat mf = new MessageFormat(format, locale);
			for (Format f : mf.getFormats()) {
				if (f instanceof DateFormat) {
					((DateFormat) f).setTimeZone(tzone);
				}
			}
			return mf.format(values);
		} catch (IllegalArgumentException e) {
			return format;
		}
	}
}
