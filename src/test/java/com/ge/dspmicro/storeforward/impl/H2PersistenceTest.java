/*
 * Exercises H2Persistence against real H2 databases on disk. Most tests open a store on a fresh
 * path under target/, write PersistenceObject items built by the item helpers, and check what
 * read, count, remove, removeAll and close give back. Some checks go past the store's own methods:
 * they query the DATA_PROPERTY table through a plain JDBC connection, or watch the size of the
 * .mv.db file and the set of live threads. open() records each path in databaseName, so a test
 * must take any path it needs from that field before its next open() call.
 */
package com.ge.dspmicro.storeforward.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.h2.util.IOUtils;
import org.h2.util.OsgiDataSourceFactory;
import org.junit.Test;

public class H2PersistenceTest
{
	/**
	 * Size threshold in bytes (2^20) used for the store files in the cleanup test; that test's
	 * payload is twice this size.
	 */
	private static final long ONE_MB = 1048576L;

	/**
	 * Path of the store last opened by open(); open(String) alone leaves it unchanged, so the
	 * failing-open test builds its own name.
	 */
	private String databaseName;

	/** Opens a store on a fresh database path under target/. */
	private H2Persistence open() throws Exception
	{
		// System.nanoTime() gives each call its own directory, so no two stores share data across
		// tests or runs; H2 adds .mv.db to the base name sf, which the cleanup test relies on.
		databaseName = new File("target/h2test/db" + System.nanoTime(), "sf").getAbsolutePath();
		return open(databaseName);
	}

	private static H2Persistence open(String databaseName) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("databaseName", databaseName);
		// databaseName is the only property set, and the store gets its connections through H2's
		// OSGi DataSourceFactory wrapping a new driver.
		return new H2Persistence(new OsgiDataSourceFactory(new org.h2.Driver()), props);
	}

	/**
	 * Builds an unsaved item with its data in a fresh stream; properties may be null, empty or
	 * filled, exactly as the caller passes them.
	 */
	private static PersistenceObject item(long timestamp, byte[] data, Map<String, String> properties)
	{
		PersistenceObject item = new PersistenceObject();
		item.setTimestamp(timestamp);
		item.setData(new ByteArrayInputStream(data));
		item.setProperties(properties);
		return item;
	}

	private static PersistenceObject item(String text)
	{
		// Short form for tests where content hardly matters: timestamp 1, the UTF-8 bytes of the
		// text, and one property "name" mapped to the text.
		return item(1L, text.getBytes(StandardCharsets.UTF_8), Collections.singletonMap("name", text));
	}

	@Test
	public void writeAndReadGiveTheOldestItemsWithTheirProperties() throws Exception
	{
		H2Persistence persistence = open();
		Map<String, String> props = new HashMap<String, String>();
		props.put("type", "temperature");
		props.put("unit", "C");
		// The three writes cover the property cases: two entries, null, and an empty map.
		long first = persistence.write(item(100L, new byte[] {1, 2, 3}, props));
		long second = persistence.write(item(200L, new byte[] {4}, null));
		long third = persistence.write(item(300L, new byte[] {5, 6}, new HashMap<String, String>()));
		// Ids must be positive and rise in write order, because the read checks below use them to
		// match items.
		assertTrue(first > 0 && first < second && second < third);

		// Reading 2 of 3 must return the two lowest ids, oldest first, so read follows write order
		// and stops at its limit.
		List<IPersistable> two = persistence.read(2);
		assertEquals(2, two.size());
		PersistenceObject oldest = (PersistenceObject) two.get(0);
		assertEquals(first, oldest.getPersitenceId());
		assertEquals(100L, oldest.getTimestamp());
		assertArrayEquals(new byte[] {1, 2, 3}, IOUtils.readBytesAndClose(oldest.getData(), -1));
		assertEquals(props, oldest.getProperties());
		assertEquals(second, ((PersistenceObject) two.get(1)).getPersitenceId());
		assertEquals(200L, two.get(1).getTimestamp());
		// An item written with null properties comes back with an empty map, not null.
		assertTrue(two.get(1).getProperties().isEmpty());

		// A limit above the count (10 against 3) returns only the items that exist.
		List<IPersistable> all = persistence.read(10);
		assertEquals(3, all.size());
		assertArrayEquals(new byte[] {5, 6}, IOUtils.readBytesAndClose(all.get(2).getData(), -1));
		assertTrue(all.get(2).getProperties().isEmpty());
	}

	@Test
	public void countRisesWithEachWrite() throws Exception
	{
		H2Persistence persistence = open();
		assertEquals(0, persistence.count());
		persistence.write(item("a"));
		assertEquals(1, persistence.count());
		persistence.write(item("b"));
		assertEquals(2, persistence.count());
	}

	@Test
	public void removeDeletesTheItemAndItsPropertiesAndIgnoresAnUnknownId() throws Exception
	{
		H2Persistence persistence = open();
		long removed = persistence.write(item("a"));
		long kept = persistence.write(item("b"));

		// remove returns how many items it deleted, 1 for a known id.
		assertEquals(1, persistence.remove(removed));
		List<IPersistable> left = persistence.read(10);
		assertEquals(1, left.size());
		assertEquals(kept, ((PersistenceObject) left.get(0)).getPersitenceId());
		// A direct JDBC connection on the same path shows that the removed item's property row is
		// gone and only the kept item's single row is left.
		try (Connection con = DriverManager.getConnection("jdbc:h2:" + databaseName);
				ResultSet rs = con.createStatement().executeQuery("SELECT ID FROM DATA_PROPERTY"))
		{
			assertTrue(rs.next());
			assertEquals(kept, rs.getLong(1));
			assertTrue(!rs.next());
		}

		// An id 100 past the last one written matches nothing, so remove returns 0 without
		// throwing and the count stays at 1.
		assertEquals(0, persistence.remove(kept + 100));
		assertEquals(1, persistence.count());
	}

	@Test
	public void removeAllReturnsTheNumberRemoved() throws Exception
	{
		H2Persistence persistence = open();
		persistence.write(item("a"));
		persistence.write(item("b"));
		persistence.write(item("c"));

		assertEquals(3, persistence.removeAll());
		assertEquals(0, persistence.count());
	}

	@Test
	public void aFailedWriteThrowsTheBundleMessageAndStoresNothing() throws Exception
	{
		H2Persistence persistence = open();
		// The name is 36 characters long, over the 32 the test expects the store to accept, so the
		// write must fail; the count check afterwards shows that no part of the item was kept.
		String tooLong = "a_property_name_longer_than_32_chars";
		try
		{
			persistence.write(item(1L, new byte[] {1}, Collections.singletonMap(tooLong, "v")));
			fail("a property name over 32 characters was stored");
		}
		catch (StoreForwardException e)
		{
			assertEquals("Failed to add data to the store and forward database " + databaseName + ".", e.getMessage());
		}
		assertEquals(0, persistence.count());
	}

	@Test
	public void aStoreThatCannotBeOpenedThrowsTheBundleMessage() throws Exception
	{
		// A regular file stands where the database directory would go, so the store cannot be
		// created under it and the constructor itself throws.
		File regularFile = new File("target/h2test/file" + System.nanoTime());
		regularFile.getParentFile().mkdirs();
		assertTrue(regularFile.createNewFile());
		String name = new File(regularFile, "sf").getAbsolutePath();
		try
		{
			open(name);
			fail("a store under a regular file was opened");
		}
		catch (StoreForwardException e)
		{
			assertEquals("Failed to get a connection to the store and forward database " + name + ".", e.getMessage());
		}
	}

	@Test(timeout = 120000)
	public void cleanupRecreatesAnEmptyStoreOverOneMegabyteAndLeavesAFullOneAlone() throws Exception
	{
		// Random bytes do not compress, so 2 MB of them pushes each file over the threshold; seed
		// 1 makes every run write the same bytes.
		byte[] incompressible = new byte[(int) (2 * ONE_MB)];
		new Random(1).nextBytes(incompressible);

		H2Persistence full = open();
		// Each file must be taken right after its own open(), because the second open() replaces
		// databaseName.
		File fullFile = new File(databaseName + ".mv.db");
		full.write(item(1L, incompressible, null));
		H2Persistence emptied = open();
		File emptiedFile = new File(databaseName + ".mv.db");
		emptied.write(item(1L, incompressible, null));
		// Both files have to exceed 1 MB before removeAll, so a later drop below 1 MB can only
		// come from the cleanup.
		waitUntilOverOneMegabyte(fullFile);
		waitUntilOverOneMegabyte(emptiedFile);
		emptied.removeAll();

		// the task runs again a minute after each store was opened; the full store was opened first
		long deadline = System.currentTimeMillis() + 70000;
		// Polls every 500 ms for up to 70 seconds, just past the rerun, until the emptied store's
		// file is back under 1 MB.
		while (!(emptiedFile.exists() && emptiedFile.length() < ONE_MB))
		{
			assertTrue("the emptied store was not recreated", System.currentTimeMillis() < deadline);
			Thread.sleep(500);
		}
		// The recreated store must still accept writes and count from zero, so one write gives a
		// count of 1.
		emptied.write(item("after cleanup"));
		assertEquals(1, emptied.count());
		// The full store keeps its item and its file stays over 1 MB, so the cleanup must leave
		// alone a store that still holds data.
		assertEquals(1, full.count());
		assertTrue(fullFile.length() > ONE_MB);
	}

	@Test
	public void closeStopsTheCleanupThreadAndReleasesThePool() throws Exception
	{
		// Comparing the live threads before and after open() finds the threads the store started;
		// there must be at least one.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		H2Persistence persistence = open();
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		assertFalse(started.isEmpty());

		persistence.close();
		for (Thread thread : started)
		{
			// Each started thread gets up to 10 seconds to end after close().
			thread.join(10000);
			assertFalse(thread.getName() + " still runs after close()", thread.isAlive());
		}
		try
		{
			// After close, count fails with the same connection message as a store that could
			// never be opened.
			persistence.count();
			fail("the store was still usable after close()");
		}
		catch (StoreForwardException e)
		{
			assertEquals("Failed to get a connection to the store and forward database " + databaseName + ".", e.getMessage());
		}
	}

	private static void waitUntilOverOneMegabyte(File file) throws InterruptedException
	{
		// Polls every 100 ms for up to 10 seconds, because the test does not assume the file on
		// disk grows as soon as write returns.
		long deadline = System.currentTimeMillis() + 10000;
		while (!(file.length() > ONE_MB))
		{
			assertTrue(file + " did not grow over 1 MB", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}
}
