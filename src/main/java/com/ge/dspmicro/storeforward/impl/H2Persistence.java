/*
 * Stores timestamped binary payloads with string properties in an embedded H2 database, using a
 * DATA_MAIN table for the payloads and a DATA_PROPERTY table whose rows point back to them by ID.
 * The constructor builds a connection pool, creates both tables and starts a cleanup task that
 * repeats every minute. Each data operation takes a connection from getConnection, which raises
 * conNum, runs as a single manual transaction, and lowers conNum after closing the connection in
 * its finally block. The cleanup task holds the instance lock and, when no connection is out, the
 * table is empty and the file exceeds 1 MiB, deletes and recreates the database files. close stops
 * the task and disposes the pool.
 */
package com.ge.dspmicro.storeforward.impl;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.storeforward.impl.util.StoreForwardResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.DeleteDbFiles;
import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an helper class that does all the database connection work
 * for the store and forward persistence.
 */
public class H2Persistence
{
	static Logger _logger = LoggerFactory.getLogger(H2Persistence.class);
	static StoreForwardResources _resources = StoreForwardResources.getInstance();

	/**
	 * ID is generated by H2 and grows with each insert, which gives read its oldest-first order
	 * and becomes the key every property row refers to.
	 */
	private static String SQL_CREATE_MAIN_TABLE = "CREATE TABLE IF NOT EXISTS DATA_MAIN (ID bigint auto_increment, TIME_STAMP long not null, VALUE blob not null, primary key(ID))";
	/**
	 * Because of the foreign key, property rows must be inserted after their main row and deleted
	 * before it. A name over 32 characters or a value over 128 makes the insert fail, which rolls
	 * back the whole write.
	 */
	private static String SQL_CREATE_PROPERTY_TABLE = "CREATE TABLE IF NOT EXISTS DATA_PROPERTY (ID bigint not null, PROPERTY_NAME varchar(32) not null, PROPERTY_VALUE varchar(128) not null, PROP_ID bigint auto_increment, primary key(PROP_ID), FOREIGN KEY(ID) REFERENCES DATA_MAIN(ID))";
	private static String SQL_INSERT_MAIN_TABLE = "INSERT INTO DATA_MAIN (TIME_STAMP, VALUE) values (? , ?)";
	private static String SQL_INSERT_PROPERTY_TABLE = "INSERT INTO DATA_PROPERTY (ID, PROPERTY_NAME, PROPERTY_VALUE) values (?, ?, ?)";
	private static String SQL_SELECT_MAIN_TABLE = "SELECT * FROM DATA_MAIN order by ID ASC limit ?";
	private static String SQL_SELECT_PROPERTY_TABLE = "SELECT * FROM DATA_PROPERTY where ID = ?";
	private static String SQL_DELETE_MAIN_TABLE = "DELETE FROM DATA_MAIN where ID = ?";
	private static String SQL_DELETE_PROPERTY_TABLE = "DELETE FROM DATA_PROPERTY where ID = ?";
	private static String SQL_DELETE_ALL_MAIN_TABLE = "DELETE FROM DATA_MAIN";
	private static String SQL_DELETE_ALL_PROPERTY_TABLE = "DELETE FROM DATA_PROPERTY";
	private static String SQL_COUNT_ITEMS_MAIN_TABLE = "SELECT COUNT(*) AS ROWCOUNT FROM DATA_MAIN";

	/**
	 * The raw database name from the properties, possibly followed by ';'-separated H2 options. It
	 * is used in messages and by cleanup to locate the database file.
	 */
	protected String databaseName;
	/**
	 * Number of connections currently handed out and not yet closed; the cleanup task acts only
	 * when this is zero.
	 */
	protected AtomicInteger conNum = new AtomicInteger(0);
	protected JdbcDataSource ds;
	JdbcConnectionPool pooledConnection;
	/**
	 * Field initializers run before the constructor body, so construction always takes the pooled
	 * branch; ds is used only when this is false.
	 */
	boolean connPooled = true;
	
	/**
	 * Construct a H2Persistence object.
	 * @param dataSourceFactoryService the data source factory service
	 * @param props the database connection properties
	 * @throws SQLException if we fail to create connection pool data source for the database
	 */
	public H2Persistence(DataSourceFactory dataSourceFactoryService, Properties props) throws SQLException
	{
		
		if (connPooled)
		{
			// The pool wraps the pool data source that the OSGi factory builds from props; the
			// cleanup task rebuilds it the same way after deleting the files.
			pooledConnection = JdbcConnectionPool.create(dataSourceFactoryService.createConnectionPoolDataSource(props));
		}
		else
		{
			ds = new JdbcDataSource();
			ds.setUrl("jdbc:h2:" + props.getProperty("databaseName"));
			ds.setUser(props.getProperty("user"));
			ds.setPassword(props.getProperty("password"));
		}
		databaseName = props.getProperty("databaseName");
		// The tables must exist before the cleanup task's first run, which starts immediately
		// because the initial delay is 0.
		createDatabase();
		// scheduler is set by its field initializer even though it is declared further down, so it
		// is ready here; its single thread then repeats the task every minute.
		scheduler.scheduleAtFixedRate(new CleanupThread(dataSourceFactoryService, props), 0, 1, TimeUnit.MINUTES);
	}


	/**
	 * Utility method to return a database connection for the H2 database
	 * 
	 * @return connection
	 */
	protected synchronized Connection getConnection()
	{
		// Every connection handed out here raises conNum. Each caller lowers it in its finally
		// block just after close(), which keeps the count the cleanup task relies on accurate.
		return AccessController.doPrivileged(new PrivilegedAction<Connection>()
		{

			// Runs with this class's own permissions when a security manager is active.
			public Connection run()
			{
				try
				{
					Connection conn;
					if (connPooled)
					{
						conn = pooledConnection.getConnection();
					}
					else
					{
						conn = ds.getConnection();
					}

					// The count rises only after a connection was actually obtained, so a failed
					// get leaves it unchanged, and callers, whose con stays null, skip the
					// matching decrement.
					conNum.incrementAndGet();
					return conn;
				}
				catch (Exception e)
				{
					String msg = _resources.getString("StoreForwardImpl.failed.to.get.database.connection", databaseName);
					_logger.error(msg, e);
					// run declares no checked exceptions, so StoreForwardException is unchecked
					// and passes straight through every caller's catch (SQLException).
					throw new StoreForwardException(msg, e);
				}
			}
		});
	}

	/**
	 * Persist new data, including the time stamp, data, and all the properties
	 * associated with the data, and return the positive persistence id of the
	 * persisted data
	 * 
	 * @param data
	 *            the persistable data
	 * 
	 * @return the generated persistence id
	 */
	public long write(IPersistable data)
	{
		Connection con = null;
		PreparedStatement stmtMain = null;
		PreparedStatement stmtProperties = null;
		ResultSet generatedKeys = null;
		try
		{
			con = getConnection();
			// Manual commit keeps the main row and its properties in one transaction, so either
			// all of them are stored or none.
			con.setAutoCommit(false);

			// add the main record and return the generated id in order to add
			// properties of the data
			stmtMain = con.prepareStatement(SQL_INSERT_MAIN_TABLE,
					Statement.RETURN_GENERATED_KEYS);
			stmtMain.setLong(1, data.getTimestamp());
			stmtMain.setBinaryStream(2, data.getData());
			stmtMain.executeUpdate();
			stmtMain.clearParameters();
			// RETURN_GENERATED_KEYS makes the auto-increment ID available here, and that ID is
			// written into every property row.
			generatedKeys = stmtMain.getGeneratedKeys();

			long persistenceId = 0;
			if (generatedKeys.next())
			{
				// Populate the output generated key
				persistenceId = generatedKeys.getLong(1);
			}
			else
			{
				// The exception thrown next is unchecked and is not handled by the SQLException
				// catch below, so the rollback happens here; the finally block still closes
				// resources and lowers conNum.
				con.rollback();
				String msg = _resources.getString("StoreForwardImpl.failed.to.retrieve.persistence.id", databaseName);
				_logger.error(msg);
				throw new StoreForwardException(msg);
			}

			// add the properties
			stmtProperties = con.prepareStatement(SQL_INSERT_PROPERTY_TABLE);
			// Null or empty properties skip the batch; the statement is still prepared above and
			// closed in finally.
			if (data.getProperties() != null)
			{
				if (!data.getProperties().keySet().isEmpty())
				{
					// Example: properties {a=1, b=2} with generated ID 7 queue the rows (7,a,1)
					// and (7,b,2), which one executeBatch sends.
					for (String key : data.getProperties().keySet())
					{
						stmtProperties.setLong(1, persistenceId);
						stmtProperties.setString(2, key);
						stmtProperties.setString(3, data.getProperties()
								.get(key));
						stmtProperties.addBatch();
					}
					stmtProperties.executeBatch();
					stmtProperties.clearBatch();
					stmtProperties.clearParameters();
				}
			}

			con.commit();
			return persistenceId;
		}
		catch (SQLException e)
		{
			try
			{
				if (con != null)
				{
					// Undoes a main row already inserted, so no item is left without its
					// properties. A failing rollback is only logged, so the original error is
					// still the one thrown next.
					con.rollback();
				}
			}
			catch (SQLException e1)
			{
				failedWriteDataError(e1, false);
			}
			
			// Passing true makes this throw, so write never returns normally after an SQL error.
			failedWriteDataError(e, true);
		}
		finally
		{
			if (generatedKeys != null)
			{
				try
				{
					generatedKeys.close();
				}
				catch (SQLException e)
				{
					failedWriteDataError(e, false);
				}
			}
			if (stmtMain != null)
			{
				try
				{
					stmtMain.close();
				}
				catch (SQLException e)
				{
					failedWriteDataError(e, false);
				}
			}
			if (stmtProperties != null)
			{
				try
				{
					stmtProperties.close();
				}
				catch (SQLException e)
				{
					failedWriteDataError(e, false);
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					failedWriteDataError(e, false);
				}
				// Runs even when close failed, which keeps conNum in step with the increment in
				// getConnection.
				conNum.decrementAndGet();
			}
		}
		return -1;
	}

	/**
	 * Count the number of items in persistence storage
	 * 
	 * @return the number of items
	 */
	public int count()
	{
		Connection con = null;
		Statement stmtCount = null;
		ResultSet mainResultSet = null;
		int count = 0;
		try
		{
			con = getConnection();
			con.setAutoCommit(false);

			// count the main records
			stmtCount = con.createStatement();
			mainResultSet = stmtCount.executeQuery(SQL_COUNT_ITEMS_MAIN_TABLE);
			// COUNT(*) always yields exactly one row, so the result of next() needs no check.
			mainResultSet.next();
			count = mainResultSet.getInt("ROWCOUNT");
			// Nothing was changed; the commit only ends the transaction opened by turning
			// auto-commit off.
			con.commit();
		}
		catch (SQLException e)
		{
			try
			{
				if (con != null)
				{
					con.rollback();
				}
			}
			catch (SQLException e1)
			{
				failedReadDataError(e1, false);
			}
			
			failedReadDataError(e, true);
		}
		finally
		{
			if (stmtCount != null)
			{
				try
				{
					stmtCount.close();
				}
				catch (SQLException e)
				{
					failedReadDataError(e, false);
				}
			}
			if (mainResultSet != null)
			{
				try
				{
					mainResultSet.close();
				}
				catch (SQLException e)
				{
					failedReadDataError(e, false);
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					failedReadDataError(e, false);
				}
				conNum.decrementAndGet();
			}
		}
		return count;
	}

	/**
	 * Read specified number of persisted items from database.
	 * Retrieve the specified number of the oldest data, ordered by persistence id.
	 * 
	 * @param count
	 *            the number of items to read
	 * @return the list of items retrieved
	 */
	public List<IPersistable> read(int count)
	{
		Connection con = null;
		PreparedStatement stmtMain = null;
		PreparedStatement stmtProperties = null;
		ResultSet mainResultSet = null;
		ResultSet propertyResultSet = null;
		List<IPersistable> data = new ArrayList<IPersistable>();
		try
		{
			con = getConnection();
			con.setAutoCommit(false);

			// get the list of main records
			stmtMain = con.prepareStatement(SQL_SELECT_MAIN_TABLE);
			stmtProperties = con.prepareStatement(SQL_SELECT_PROPERTY_TABLE);
			// Example: count 3 on a table holding IDs 4, 5, 9 and 12 returns the items 4, 5 and 9,
			// in that order.
			stmtMain.setInt(1, count);
			mainResultSet = stmtMain.executeQuery();
			stmtMain.clearParameters();
			while (mainResultSet.next())
			{
				PersistenceObject persistenceObj = new PersistenceObject();
				// Column positions follow the DATA_MAIN definition: 1 is ID, 2 is TIME_STAMP and 3
				// is VALUE.
				persistenceObj.setPersistenceId(mainResultSet.getLong(1));
				persistenceObj.setTimestamp(mainResultSet.getLong(2));
							
		        // The blob is copied into memory in 10240-byte chunks, so the returned stream
		        // stays readable after the result set and connection are closed.
		        byte[] buf = new byte[10240];
		        int bytesRead = 0;
		        ByteArrayOutputStream bao = new ByteArrayOutputStream();
		        InputStream inputStream = mainResultSet.getBinaryStream(3);
		        try {
					while((bytesRead = inputStream.read(buf))!= -1)
					{
						bao.write(buf, 0, bytesRead);
					}
					persistenceObj.setData(new ByteArrayInputStream(bao.toByteArray()));
				} catch (IOException e) {
					String msg = _resources.getString("StoreForwardImpl.failed.to.read.blob.data", databaseName);
		            _logger.error(msg);
		            if (con != null)
		            {
		            	// An SQLException from this rollback goes to the outer catch. Otherwise
		            	// the unchecked exception ends read without returning any items.
		            	con.rollback();
		            }
		            throw new StoreForwardException(msg);
				}
		        finally {
		        	if (inputStream != null)
		        	{
		        		try {
			        		inputStream.close();
			        		bao.close();
						} catch (IOException e1) {
							// ignore
						}
		        	}
		        }
		        

				// get properties for that data
				stmtProperties.setLong(1, persistenceObj.getPersitenceId());
				// Under the JDBC contract, running the statement again closes the previous item's
				// property result set, so only the last one is left for finally to close.
				propertyResultSet = stmtProperties.executeQuery();
				stmtProperties.clearParameters();
				Map<String, String> props = new HashMap<String, String>();
				while (propertyResultSet.next())
				{
					// Columns 2 and 3 are PROPERTY_NAME and PROPERTY_VALUE. An item with no
					// property rows gets an empty map, and a repeated name keeps the last value
					// read.
					props.put(propertyResultSet.getString(2),
							propertyResultSet.getString(3));
				}
				persistenceObj.setProperties(props);

				data.add(persistenceObj);
			}
			con.commit();
		}
		catch (SQLException e)
		{
			try
			{
				if (con != null)
				{
					con.rollback();
				}
			}
			catch (SQLException e1)
			{
				failedReadDataError(e1, false);
			}
			
			// Passing true makes this throw, so read returns a list only when every step
			// succeeded.
			failedReadDataError(e, true);
		}
		finally
		{
			if (mainResultSet != null)
			{
				try
				{
					mainResultSet.close();
				}
				catch (SQLException e)
				{
					failedReadDataError(e, false);
				}
			}
			if (propertyResultSet != null)
			{
				try
				{
					propertyResultSet.close();
				}
				catch (SQLException e)
				{
					failedReadDataError(e, false);
				}
			}
			if (stmtMain != null)
			{
				try
				{
					stmtMain.close();
				}
				catch (SQLException e)
				{
					failedReadDataError(e, false);
				}
			}
			if (stmtProperties != null)
			{
				try
				{
					stmtProperties.close();
				}
				catch (SQLException e)
				{
					failedReadDataError(e, false);
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					failedReadDataError(e, false);
				}
				conNum.decrementAndGet();
			}
		}
		return data;
	}

	/**
	 * Remove the item with the specified persistence id.
	 * 
	 * @param persistenceId
	 *            the unique persistence id of data to be deleted
	 * 
	 * @return the number of rows deleted
	 */
	public int remove(long persistenceId)
	{
		Connection con = null;
		PreparedStatement stmtMain = null;
		PreparedStatement stmtProperties = null;
		try
		{
			con = getConnection();
			con.setAutoCommit(false);
			// Property rows are deleted first because their foreign key references the main row;
			// deleting the main row first would break that constraint.
			stmtProperties = con.prepareStatement(SQL_DELETE_PROPERTY_TABLE);
			stmtProperties.setLong(1, persistenceId);
			stmtProperties.executeUpdate();
			stmtMain = con.prepareStatement(SQL_DELETE_MAIN_TABLE);
			stmtMain.setLong(1, persistenceId);
			// ID is the primary key, so rows is 1 when the item existed and 0 for an unknown id.
			// Property rows are not part of this count.
			int rows = stmtMain.executeUpdate();
			con.commit();
			return rows;
		}
		catch (SQLException e)
		{
			try
			{
				if (con != null)
				{
					con.rollback();
				}
			}
			catch (SQLException e1)
			{
				failedRemoveDataError(persistenceId, e1, false);
			}
			failedRemoveDataError(persistenceId, e, true);
		}
		finally
		{
			if (stmtMain != null)
			{
				try
				{
					stmtMain.close();
				}
				catch (SQLException e)
				{
					failedRemoveDataError(persistenceId, e, false);
				}
			}
			if (stmtProperties != null)
			{
				try
				{
					stmtProperties.close();
				}
				catch (SQLException e)
				{
					failedRemoveDataError(persistenceId, e, false);
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					failedRemoveDataError(persistenceId, e, false);
				}
				conNum.decrementAndGet();
			}
		}
		return 0;
	}

	/**
	 * Remove all the items in the database.
	 * 
	 * @return the number of items removed
	 */
	public int removeAll()
	{
		Connection con = null;
		PreparedStatement stmtMain = null;
		PreparedStatement stmtProperties = null;
		try
		{
			con = getConnection();
			con.setAutoCommit(false);
			// The same foreign-key order as in remove: all property rows go before the main rows.
			stmtProperties = con.prepareStatement(SQL_DELETE_ALL_PROPERTY_TABLE);
			stmtProperties.executeUpdate();
			stmtMain = con.prepareStatement(SQL_DELETE_ALL_MAIN_TABLE);
			// The returned count covers main rows only, that is, stored items and not their
			// properties.
			int rows = stmtMain.executeUpdate();
			con.commit();
			return rows;
		}
		catch (SQLException e)
		{
			try
			{
				if (con != null)
				{
					con.rollback();
				}
			}
			catch (SQLException e1)
			{
				failedRemoveAllDataError(e1, false);
			}
			failedRemoveAllDataError(e, true);
		}
		finally
		{
			if (stmtMain != null)
			{
				try
				{
					stmtMain.close();
				}
				catch (SQLException e)
				{
					failedRemoveAllDataError(e, false);
				}
			}
			if (stmtProperties != null)
			{
				try
				{
					stmtProperties.close();
				}
				catch (SQLException e)
				{
					failedRemoveAllDataError(e, false);
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					failedRemoveAllDataError(e, false);
				}
				conNum.decrementAndGet();
			}
		}
		return 0;
	}

	/**
	 * Create both tables required for the persistence
	 */
	protected void createDatabase()
	{
		Connection con = null;
		Statement statement = null;
		try
		{
			con = getConnection();
			con.setAutoCommit(false);
			statement = con.createStatement();
			// IF NOT EXISTS makes both statements repeatable on an existing database. The main
			// table comes first because the property table's foreign key references it.
			statement.execute(SQL_CREATE_MAIN_TABLE);
			statement.execute(SQL_CREATE_PROPERTY_TABLE);
			con.commit();
		}
		catch (SQLException ex)
		{
			try
			{
				if (con != null)
				{
					con.rollback();
				}
			}
			catch (SQLException e1)
			{
				failedCreateDbError(e1, false);
			}
			failedCreateDbError(ex, true);
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (SQLException e)
				{
					failedCreateDbError(e, false);
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					failedCreateDbError(e, false);
				}
				conNum.decrementAndGet();
			}
		}
	}
	
	/**
	 * Each of these helpers always logs. The flag is false for secondary failures during rollback
	 * or close, so they don't replace the original error and the remaining resources still get
	 * closed. It is true for the primary error, which is then thrown unchecked.
	 */
	private void failedCreateDbError(SQLException e, boolean needThrowException)
	{
		String msg = _resources.getString("StoreForwardImpl.failed.to.create.database", databaseName);
		_logger.error(msg, e);
		if (needThrowException)
		{
			throw new StoreForwardException(msg, e);
		}
	}
	
	private void failedWriteDataError(SQLException e, boolean needThrowException)
	{
		String msg = _resources.getString("StoreForwardImpl.failed.to.add.data", databaseName);
		_logger.error(msg, e);
		if (needThrowException)
		{
			throw new StoreForwardException(msg, e);
		}
	}
	
	private void failedReadDataError(SQLException e, boolean needThrowException)
	{
		String msg = _resources.getString("StoreForwardImpl.failed.to.read.data", databaseName);
		_logger.error(msg, e);
		if (needThrowException)
		{
			throw new StoreForwardException(msg, e);
		}
	}
	
	private void failedRemoveDataError(long persistenceId, SQLException e, boolean needThrowException)
	{
		// The message also carries the id of the item that could not be removed.
		String msg = _resources.getString("StoreForwardImpl.failed.to.remove.data", persistenceId, databaseName);
		_logger.error(msg, e);
		if (needThrowException)
		{
			throw new StoreForwardException(msg, e);
		}
	}
	
	private void failedRemoveAllDataError(SQLException e, boolean needThrowException)
	{
		String msg = _resources.getString("StoreForwardImpl.failed.to.remove.all.data", databaseName);
		_logger.error(msg, e);
		if (needThrowException)
		{
			throw new StoreForwardException(msg, e);
		}
	}

	/**
	 * A single thread, so runs of the cleanup task never overlap.
	 */
	private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

	/**
	 * Stop the cleanup task and release the connection pool, when the store is no longer used.
	 * It holds the cleanup task's lock, so a running cleanup finishes first.
	 */
	public synchronized void close()
	{
		scheduler.shutdown();
		if (connPooled)
		{
			pooledConnection.dispose();
		}
	}
	
	/**
	 * When file size goes beyond 1MB and data table has no data, remove the file and create a new one
	 */
	private class CleanupThread extends Thread {
 
		/**
		 * Kept so the pool can be rebuilt with the same settings after the database files are
		 * deleted.
		 */
		private DataSourceFactory dataSourceFactoryService;
		private Properties props;
		
		public CleanupThread(DataSourceFactory dataSourceFactoryService, Properties props)
		{
			this.dataSourceFactoryService = dataSourceFactoryService;
			this.props = props;
		}
		
		@Override
	    public void run() {
			// Holding the instance lock blocks getConnection and close for the whole run, so no
			// new connection can appear between the conNum check and the deletion. count and
			// createDatabase take the same lock again, which Java allows because the lock is
			// reentrant.
			synchronized (H2Persistence.this) {
				try
				{
					// A connection that is still out means an operation is in progress, so this
					// run is skipped.
					if (conNum.get() == 0)
					{
						int dataCount = count();
						if (dataCount == 0)
						{
							// Example: a name such as 'dir/store;OPT=1' gives the file
							// 'dir/store.mv.db'.
							int pos = databaseName.indexOf(';');
							// strip connection options, if any, from the database name
							String dbFile = pos >= 0 ? databaseName.substring(0, pos) : databaseName;
							File file = new File(dbFile+".mv.db");
							if (file.exists())
							{
								long fileSize = file.length();
								// 1048576 bytes is 1024 x 1024, or 1 MiB; a larger file that holds
								// no items is rebuilt to reclaim its space.
								if (fileSize > 1048576L)
								{
									if (connPooled)
									{
										// The pool is disposed before the deletion so that it
										// keeps no connection open to the files being removed.
										pooledConnection.dispose();
									}
									// Splits at the last separator, so the name needs at least
									// one: 'dir/store' gives directory 'dir' and database 'store'.
									pos = dbFile.lastIndexOf(File.separatorChar);
									String dir = dbFile.substring(0, pos);
									String db = dbFile.substring(pos+1);
									DeleteDbFiles.execute(dir, db, false);
									if (connPooled)
									{
										// A fresh pool and new empty tables restore the state the
										// constructor set up.
										pooledConnection = JdbcConnectionPool.create(dataSourceFactoryService.createConnectionPoolDataSource(props));
									}
									createDatabase();
									_logger.info(_resources.getString("CleanupThread.database.recreated", fileSize, databaseName));
								}
								else
								{
									if (_logger.isDebugEnabled())
									{
										_logger.debug("Database file size " + fileSize + " less than 1MB. Clean up skipped.");
									}
								}
							}
							else
							{
								_logger.error(_resources.getString("CleanupThread.database.file.not.found", databaseName));
							}
						}
						else
						{
							if (_logger.isDebugEnabled())
							{
								_logger.debug("There are some data in the database. Clean up skipped. DB file:" + databaseName);
							}
						}
					}
					else
					{
						if (_logger.isDebugEnabled())
						{
							_logger.debug("Connection count is not zero. Clean up skipped. DB file:" + databaseName);
						}
					}
				}
				catch (Exception ex)
				{
					// Every failure is logged and swallowed here, because an exception escaping
					// run would make the scheduler cancel all later runs.
					_logger.error(_resources.getString("CleanupThread.failed.to.clean.up.database", databaseName), ex);
				}
	        }
		}
	}
}
