package com.lorvotix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.lorvotix.model.LorvotixError;
import com.lorvotix.model.Profile;
import com.lorvotix.stub.LorvotixServer;

import java.lang.reflect.Field;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server replacement in-process, on the port the settings name, with a new Lorvotix.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
	protected LorvotixServer server;
	protected Lorvotix lorvotix;

	@Before
	public void startServer() throws Exception {
		Field instance = Lorvotix.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		lorvotix = Lorvotix.getInstance(RuntimeEnvironment.getApplication());
		server = new LorvotixServer(new URL(lorvotix.getConfiguration().getServerURL()).getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The logged-in user's profile, as the server has it now.
	 */
	protected Profile profile() throws Exception {
		Result<Profile> result = new Result<Profile>();
		lorvotix.getProfile(new Handler(Looper.getMainLooper()), result);
		return result.get().value;
	}

	/**
	 * Idles the main looper until the condition holds, for ten seconds at most.
	 */
	public static void waitFor(Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.holds() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.holds());
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Keeps what a call answered; get() waits for it.
	 */
	public static class Result<T extends RemoteObject> implements AsyncResult<T> {
		public T value;
		public LorvotixError error;
		private boolean done;

		public void getResult(T result) {
			value = result;
			done = true;
		}

		public void getError(LorvotixError e) {
			error = e;
			done = true;
		}

		public Result<T> get() throws Exception {
			waitFor(() -> done);
			return this;
		}
	}
}
