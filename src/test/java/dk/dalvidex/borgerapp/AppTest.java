/*
 * Base of the Robolectric tests. Before each test it starts a new ApiServer on port 8089 and
 * clears two process-wide statics, so one test's request queue or update flag can't leak into the
 * next; after each test it stops the server. waitFor lets a test block until an answer from a
 * background thread has reached the main looper.
 */
package dk.dalvidex.borgerapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.dalvidex.borgerapp.network.NetworkChecker;
import dk.dalvidex.network.RequestQueueProvider;
import server.ApiServer;

/** Runs each test against the server stand-in on the port R.string.api_url_base_prod names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		// start() returns the server itself, so a new running instance is kept for each test.
		server = new ApiServer(8089, new File(ApiServer.DEFAULT_DATA_DIR)).start();
		// The request queue and the server check's answer are process-wide statics.
		Field queue = RequestQueueProvider.class.getDeclaredField("instance");
		queue.setAccessible(true);
		// The field is static, hence the null target; the next request then builds a new queue.
		queue.set(null, null);
		// Otherwise a force-update answer left by an earlier test would change the launch flow.
		NetworkChecker.forceUpdate = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (requests answer on background threads). */
	public static void waitFor(BooleanSupplier condition) {
		// Gives up after 15 seconds of wall time with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Runs the callbacks that background threads have posted to the main looper; the sleep
			// gives those threads time to post.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
