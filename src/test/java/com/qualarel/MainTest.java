/*
 * Runs Main against StandIn's feed: each test builds the activity, waits for the three-stock
 * table, then types a code and checks the chart, the menu and live redraws. content() returns
 * whatever setContentView last set, either the input layout or a myViewo.
 */
package com.qualarel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher against the stand-in's real feed: table, choosing a stock, charts, live ticks, settings. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private Main activity;

	@Before
	public void setUp() throws Exception {
		globals.clientSkt = null; // an older connection stops at its next byte, before it can take the table request
		Thread.sleep(20);
		// Clearing RDate and raising StockNum makes the wait below prove that a fresh table
		// arrived for this activity.
		globals.RDate = 0;
		globals.StockNum = globals.MaxStockNum;
		Arrays.fill(globals.StockCodeS, null);
		globals.tkid = globals.fkid = -1;
		globals.sReq = 0;
		globals.tkin = globals.fkin = 0;
		StandIn.start();
		activity = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue("table", StandIn.waitFor(() -> globals.StockNum == 3 && globals.StockCodeS[2] != null, 10));
	}

	private View content() {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private View choose(String code) {
		EditText e = activity.findViewById(R.id.EditTextI1);
		e.setText(code);
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return content();
	}

	@Test
	public void aCodeFromTheTableShowsItsIntradayChartAnUnknownOneAToast() throws Exception {
		assertFalse(choose("9999") instanceof myViewo);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.contains("9999"));
		assertNotNull(activity.findViewById(R.id.EditTextI1));
		// An unknown code leaves no stock chosen.
		assertEquals(-1, globals.tkid);

		View v = choose("2330");
		assertTrue(v instanceof myViewo);
		assertEquals(0, globals.tkid);
		assertEquals(0, globals.fkid);
		assertTrue("ticks", StandIn.waitFor(() -> globals.tkin >= 20, 10));
		// The header's close text follows the live deal, so the wait repeats until both agree.
		assertTrue(StandIn.waitFor(() -> StandIn.texts(v).contains(" 收:" + ShowText.GetP73(globals.deal[0])), 10));
		assertTrue(globals.ktin > 0);
		List<String> t = StandIn.texts(v);
		assertEquals("2330", t.get(0).trim());
		assertEquals("台積電", t.get(1).trim());
	}

	@Test
	public void theMenuShowsTheDayChartSettingsAndTheCodeInput() throws Exception {
		// Threads that appear while the chart opens belong to the chart; after menu item 7
		// switches to the day chart, they must all end.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		choose("2330");
		Set<Thread> redraw = new HashSet<>(Thread.getAllStackTraces().keySet());
		redraw.removeAll(before);
		assertFalse(redraw.isEmpty());
		shadowOf(activity).clickMenuItem(7);
		View v = content();
		assertTrue("the replaced chart stops redrawing", StandIn.waitFor(() -> redraw.stream().noneMatch(Thread::isAlive), 3));
		assertTrue("K rows", StandIn.waitFor(() -> globals.fkin == 37 && globals.deal[0] > 0, 10));
		// 37 day rows up to 2026-12-15, then today's quote as a new bar
		assertTrue(StandIn.waitFor(() -> StandIn.texts(v).contains("日線") && globals.ktin == 38
				&& globals.kdat[37][6] == 20261216 && globals.kdat[37][4] == globals.deal[0], 10));
		// Item 11 starts Setup1, and item 10 puts the code input back.
		shadowOf(activity).clickMenuItem(11);
		assertEquals(Setup1.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(10);
		assertNotNull(activity.findViewById(R.id.EditTextI1));
	}

	@Test
	public void liveTicksReachTheRedrawnChart() throws Exception {
		View v = choose("2330");
		assertTrue(StandIn.waitFor(() -> globals.tkin >= 20, 10));
		int n = globals.tkin, last = globals.tick[n - 1][0];
		assertTrue("live tick", StandIn.waitFor(() -> globals.tkin > n, 10));
		// The flag is cleared only after the new tick, so only a redraw that follows it counts.
		shadowOf(v).clearWasInvalidated();
		assertTrue("redraw", StandIn.waitFor(() -> shadowOf(v).wasInvalidated(), 3));
		// the newest tick's minute bar closes at its price and holds the minute's volume
		assertTrue(StandIn.waitFor(() -> {
			StandIn.texts(v);
			int[] t = globals.tick[globals.tkin - 1];
			int vol = 0;
			// The expected volume sums every tick that shares the newest tick's hhmm.
			for (int i = 0; i < globals.tkin; i++) if (globals.tick[i][0] / 100 == t[0] / 100) vol += globals.tick[i][4];
			// m is the minute after the tick, because minute bars are labelled by their end. A
			// tick at 9:32:15 gives m = 573, kdat row 573 - 571 = 2 and label 933, since the first
			// bar, 9:31, is minute 571.
			int m = t[0] / 10000 * 60 + t[0] / 100 % 100 + 1;
			int[] k = globals.kdat[m - 571];
			return t[0] > last && k[0] == m / 60 * 100 + m % 60 && k[4] == t[3] && k[5] == vol;
		}, 5));
	}
}
