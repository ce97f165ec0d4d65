package com.brinonix.services.common.text;

import com.brinonix.services.common.dbo.MessageDBO;

/**
 * Renders a message as text.
 */
public interface Localizer {

	/**
	 * @return the text of the message, or null when this localizer has none for its key
	 */
	String render(MessageDBO msg);

	/**
	 * Renders without a catalogue: the key followed by its arguments.
	 */
	public static class Generic implements Localizer {

		public static final Generic INSTANCE = new Generic();

		public String render(MessageDBO msg) {
			StringBuilder sb = new StringBuilder(String.valueOf(msg.getMessageKey()));
			String[] args = msg.getArgs();
			for (int i = 0; args != null && i < args.length; i++) {
				sb.append(i == 0 ? ": " : ", ").append(args[i]);
			}
			return sb.toString();
		}
	}
}
