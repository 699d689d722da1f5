package com.qualarel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Test helper: the quote server's stand-in (stubs/), started in-process once, and waiting on the feed. */
class StandIn {

	/** Starts stubs/QuoteServer.java on 127.0.0.1:20002 unless it already listens there. */
	static void start() throws Exception {
		try (Socket s = new Socket("127.0.0.1", 20002)) {
			return;
		} catch (java.io.IOException e) {
			// not listening yet
		}
		Class.forName("QuoteServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {"stubs/quotes.txt"});
	}

	/** Polls cond for up to the given seconds, idling the main looper between polls. */
	static boolean waitFor(BooleanSupplier cond, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return cond.getAsBoolean();
	}
}
