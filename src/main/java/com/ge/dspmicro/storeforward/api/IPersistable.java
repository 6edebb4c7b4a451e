package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

/**
 * A data item that the store and forward persistence keeps: a time stamp, a binary blob and
 * string properties.
 */
public interface IPersistable
{
	/**
	 * @return the time stamp of the data
	 */
	long getTimestamp();

	/**
	 * @return the binary data
	 */
	InputStream getData();

	/**
	 * @return the properties of the data, may be null or empty
	 */
	Map<String, String> getProperties();
}
