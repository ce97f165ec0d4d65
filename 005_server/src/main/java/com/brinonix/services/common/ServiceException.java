package com.brinonix.services.common;

import com.brinonix.services.common.dbo.MessageDBO;

/**
 * A failure that carries a message of the catalogue: its key and its arguments.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final MessageDBO message;

	public ServiceException(String id) {
		this(id, (String[]) null, null);
	}

	public ServiceException(String id, Throwable cause) {
		this(id, (String[]) null, cause);
	}

	public ServiceException(String id, String arg, Throwable cause) {
		this(id, new String[] { arg }, cause);
	}

	public ServiceException(String id, String[] args, Throwable cause) {
		this(new MessageDBO(MessageDBO.Severity.ERROR, id, args == null ? MessageDBO.EMPTY : args), cause);
	}

	public ServiceException(MessageDBO msg, Throwable cause) {
		super(msg.getMessageKey(), cause);
		this.message = msg;
	}

	/**
	 * @return the message of this failure, never null
	 */
	public MessageDBO getMessageObject() {
		return message;
	}

	@Override
	public String getLocalizedMessage() {
		String text = message.translate();
		return text != null ? text : super.getLocalizedMessage();
	}

	/**
	 * Carries a ServiceException where no checked exception may pass, e.g. out of a static
	 * initializer.
	 */
	public static class WrappedServiceException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public WrappedServiceException(ServiceException cause) {
			super(cause);
		}

		public ServiceException unwrap() {
			return (ServiceException) getCause();
		}
	}
}
