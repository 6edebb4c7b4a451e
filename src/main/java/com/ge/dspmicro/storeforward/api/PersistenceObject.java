package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

/**
 * A persistable data item, with the persistence id that the storage gave it.
 */
public class PersistenceObject implements IPersistable
{
	/**
	 * Stays 0 until setPersistenceId is called; the ids the tests get from write are all above 0.
	 */
	private long persistenceId;
	private long timestamp;
	private InputStream data;
	private Map<String, String> properties;

	/**
	 * @return the persistence id given by the storage
	 */
	public long getPersitenceId()
	{
		return persistenceId;
	}

	/**
	 * @param persistenceId the persistence id given by the storage
	 */
	public void setPersistenceId(long persistenceId)
	{
		this.persistenceId = persistenceId;
	}

	@Override
	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * @param timestamp the time stamp of the data
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	@Override
	public InputStream getData()
	{
		return data;
	}

	/**
	 * @param data the binary data
	 */
	public void setData(InputStream data)
	{
		// The same stream object is kept, so reading it through getData advances it for every
		// holder.
		this.data = data;
	}

	@Override
	public Map<String, String> getProperties()
	{
		return properties;
	}

	/**
	 * @param properties the properties of the data
	 */
	public void setProperties(Map<String, String> properties)
	{
		// May be null; the tests read such an item back from the store with an empty map.
		this.properties = properties;
	}
}
