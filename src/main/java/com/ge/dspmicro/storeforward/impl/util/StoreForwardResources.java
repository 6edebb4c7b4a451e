package com.ge.dspmicro.storeforward.impl.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives the store and forward messages from the bundle messages.properties beside this class.
 */
public class StoreForwardResources
{
	private static final StoreForwardResources INSTANCE = new StoreForwardResources();

	/**
	 * Loaded once for the default locale when the class initializes; a missing bundle makes that
	 * initialization fail.
	 */
	private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.storeforward.impl.util.messages");

	/**
	 * @return the one instance
	 */
	public static StoreForwardResources getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @param key the message key
	 * @param args the values for {0}, {1} and so on in the message
	 * @return the message text with the values filled in
	 */
	public String getString(String key, Object... args)
	{
		// MessageFormat treats a single quote as an escape, so a literal quote in a message must
		// be doubled.
		return MessageFormat.format(bundle.getString(key), args);
	}
}
