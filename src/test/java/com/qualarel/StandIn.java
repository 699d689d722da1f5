package com.qualarel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the quote server's stand-in (stubs/), started in-process once, waiting on the feed, and the texts a view draws. */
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

	/** Lays the view out at 480x800, draws it and returns the texts it drew, in order. */
	static List<String> texts(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		List<String> texts = new ArrayList<>();
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String s, float x, float y, Paint p) {
				texts.add(s);
			}
		});
		return texts;
	}
}
