/*
 * Opens Setup1 with preset globals and checks its fields, its save and cancel buttons, its clock
 * thread and the clock text it draws on each handler message. Saving writes to the "info"
 * preferences that Main reads at start.
 */
package com.qualarel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings job: Setup1 as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class Setup1Test {

	private ActivityController<Setup1> controller;
	private Setup1 activity;

	@Before
	public void setUp() {
		globals.Ips = "127.0.0.1";
		globals.IdPws = "PW1";
		globals.Mac = "ACC9";
		// The socket is made but not started, so its message stays the connecting text naming the
		// address, and nothing touches the network.
		globals.clientSkt = new ClientSocket(globals.Ips, 20002);
		controller = Robolectric.buildActivity(Setup1.class).setup();
		activity = controller.get();
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; this is the same file Main opens.
		return activity.getSharedPreferences("info", 0);
	}

	@Test
	public void showsTheSettingsAndTheConnection() {
		assertEquals("PW1", ((EditText) activity.findViewById(R.id.EditText02)).getText().toString());
		assertEquals("ACC9", ((EditText) activity.findViewById(R.id.EditText03)).getText().toString());
		assertEquals(globals.clientSkt.getMessage(), ((TextView) activity.findViewById(R.id.TextView04)).getText().toString());
		assertTrue(globals.clientSkt.getMessage().contains("127.0.0.1"));
	}

	@Test
	public void saveStoresTheTrimmedUpperCasedPasswordTheAccountAndCloses() {
		((EditText) activity.findViewById(R.id.EditText02)).setText("  abc123x ");
		((EditText) activity.findViewById(R.id.EditText03)).setText(" ACC10 ");
		Button save = activity.findViewById(R.id.Button01);
		assertEquals("儲存", save.getText().toString());
		save.performClick();
		assertEquals("ABC123X", prefs().getString("PASSWORD", null));
		// The address is not edited here, so the saved value comes from globals.Ips.
		assertEquals("127.0.0.1", prefs().getString("IPNAME", null));
		assertEquals("ACC10", prefs().getString("MAC", null));
		assertEquals("ACC10", globals.Mac);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelClosesWithoutStoring() {
		((EditText) activity.findViewById(R.id.EditText02)).setText("other");
		((Button) activity.findViewById(R.id.Button02)).performClick();
		assertTrue(activity.isFinishing());
		// Robolectric starts each test with empty preferences, so any key here would have come
		// from this click.
		assertFalse(prefs().contains("PASSWORD"));
	}

	@Test
	public void closingStopsTheClock() throws Exception {
		// The threads that appear during setup belong to the second activity's clock; destroying
		// that activity must end them all.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<Setup1> second = Robolectric.buildActivity(Setup1.class).setup();
		Set<Thread> clock = new HashSet<>(Thread.getAllStackTraces().keySet());
		clock.removeAll(before);
		assertFalse(clock.isEmpty());
		second.pause().stop().destroy();
		assertTrue(StandIn.waitFor(() -> clock.stream().noneMatch(Thread::isAlive), 3));
	}

	private void tick() {
		// Idling the main looper runs the queued message before the assertions read the clock.
		activity.mHandler.sendMessage(activity.mHandler.obtainMessage());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void clockTickShowsTheTimeColouredByTradingState() {
		TextView clock = activity.findViewById(R.id.TextView05);
		globals.Hour = 9; globals.Min = 5; globals.Sec = 3;
		globals.InTrade = '1';
		tick();
		// The time is zero-padded; trading state '1' draws it red and '2' draws it green.
		assertEquals("09:05:03", clock.getText().toString());
		assertEquals(Color.RED, clock.getCurrentTextColor());
		globals.InTrade = '2';
		tick();
		assertEquals(Color.GREEN, clock.getCurrentTextColor());
	}
}
