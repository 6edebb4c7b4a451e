/*
 * Command-line demonstration of H2Persistence. run writes each text as an item carrying the
 * current time and its argument index as a property, then reads everything back, removes the first
 * item and then the rest, and prints each result. main turns a usage error into exit status 2, and
 * a StoreForwardException into its message and status 1.
 */
package example;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.storeforward.impl.H2Persistence;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.h2.util.IOUtils;
import org.h2.util.OsgiDataSourceFactory;

/**
 * An example caller of H2Persistence: stores each text as one item, reads them back and removes them.
 * Usage: StoreForwardExample &lt;databaseName&gt; &lt;text&gt;...
 */
public class StoreForwardExample
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: StoreForwardExample <databaseName> <text>...");
			System.exit(2);
		}
		int status = 0;
		try
		{
			run(args);
		}
		catch (StoreForwardException e)
		{
			System.err.println(e.getMessage());
			status = 1;
		}
		// a failure leaves the store open, and its cleanup thread with it, so the JVM is ended here
		System.exit(status);
	}

	private static void run(String[] args) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("databaseName", args[0]);
		H2Persistence persistence = new H2Persistence(new OsgiDataSourceFactory(new org.h2.Driver()), props);

		// Keeps the id from the first write (i == 1) so remove can later be shown on an item known
		// to exist.
		long firstId = 0;
		for (int i = 1; i < args.length; i++)
		{
			PersistenceObject item = new PersistenceObject();
			item.setTimestamp(System.currentTimeMillis());
			item.setData(new ByteArrayInputStream(args[i].getBytes(StandardCharsets.UTF_8)));
			item.setProperties(Collections.singletonMap("index", String.valueOf(i)));
			long id = persistence.write(item);
			if (i == 1)
			{
				firstId = id;
			}
			System.out.println("written id " + id);
		}
		int count = persistence.count();
		System.out.println("count " + count);

		// Using the current count as the limit returns every stored item, not only the ones just
		// written.
		List<IPersistable> items = persistence.read(count);
		for (IPersistable item : items)
		{
			// Each data stream is read fully, closed, and decoded as UTF-8 to match how the text
			// was encoded.
			System.out.println("item id " + ((PersistenceObject) item).getPersitenceId() + " timestamp " + item.getTimestamp()
					+ " data \"" + new String(IOUtils.readBytesAndClose(item.getData(), -1), StandardCharsets.UTF_8) + "\" properties " + item.getProperties());
		}

		// Java evaluates string concatenation left to right, so each printed count follows the
		// call just before it; removeAll then reports how many items were left.
		System.out.println("remove(" + firstId + ") returned " + persistence.remove(firstId) + ", count " + persistence.count());
		System.out.println("removeAll() returned " + persistence.removeAll() + ", count " + persistence.count());
		persistence.close();
	}
}
