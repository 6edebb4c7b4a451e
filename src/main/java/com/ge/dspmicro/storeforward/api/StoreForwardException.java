package com.ge.dspmicro.storeforward.api;

/**
 * Thrown when the store and forward persistence fails. The message comes from the project's
 * message bundle.
 */
public class StoreForwardException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public StoreForwardException(String message)
	{
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public StoreForwardException(String message, Throwable cause)
	{
		// The cause keeps the underlying failure while the message stays the bundle text.
		super(message, cause);
	}
}
